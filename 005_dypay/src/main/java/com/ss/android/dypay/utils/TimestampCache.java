/*
 * A single shared instance plus a static, thread-safe map from string keys to long values.
 */
package com.ss.android.dypay.utils;

import java.util.concurrent.ConcurrentHashMap;

public final class TimestampCache {
    public static final TimestampCache INSTANCE = new TimestampCache();
    public static final ConcurrentHashMap<String,Long> cache = new ConcurrentHashMap<>();

}
