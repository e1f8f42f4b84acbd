/*
 * An empty interface with no methods, usable only as a type tag.
 */
package com.bytedance.sdk.open.aweme.adapter.openevent;

public interface OpenEventMarker {}
