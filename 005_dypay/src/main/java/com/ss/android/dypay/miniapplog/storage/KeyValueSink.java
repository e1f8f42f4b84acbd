/*
 * Subclasses must implement save and may override read; with the base read, which always returns
 * null, getValue always goes to the loader.
 */
package com.ss.android.dypay.miniapplog.storage;

import android.text.TextUtils;

/**
 * A key-value store.
 */
public abstract class KeyValueSink {

    public abstract void save(String key, String value);

    /**
     * The stored value, or null when there is none or the store cannot read.
     */
    public String read(String key) {
        return null;
    }

    /**
     * The stored value, else the loader's, else defaultValue.
     */
    public String getValue(String key, String defaultValue, DeviceIdLoader loader) {
        String value = read(key);
        if (TextUtils.isEmpty(value)) {
            value = loader.load();
        }
        // For example, an empty stored value and an empty loader result give defaultValue.
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }
}
