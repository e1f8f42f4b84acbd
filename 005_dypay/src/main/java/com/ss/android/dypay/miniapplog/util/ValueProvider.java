/*
 * Produces a value from an untyped argument array; LogCollector passes one SharedPreferences.
 */
package com.ss.android.dypay.miniapplog.util;

public interface ValueProvider<T> {

    T provide(Object[] data);
}
