/*
 * Each appId gets its own preferences file, named from the appId plus a _dy_open_event suffix;
 * only a read is offered here.
 */
package com.bytedance.sdk.open.aweme.adapter.openevent

import android.content.Context

/**
 * The last send interval of one appId, kept in SharedPreferences; 0 (the worker then uses its
 * default interval) until one is stored.
 */
class IntervalStore(context: Context, appId: String) {
    private val prefs = context.getSharedPreferences("${appId}_dy_open_event", Context.MODE_PRIVATE)

    fun lastInterval(): Long = prefs.getLong("last_interval", 0L)
}
