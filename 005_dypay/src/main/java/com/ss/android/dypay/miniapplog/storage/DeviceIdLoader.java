/*
 * Reads "device_id" through the sink and, when it is null or empty, saves a new random UUID under
 * that key, so later loads give the same id while the sink keeps it.
 */
package com.ss.android.dypay.miniapplog.storage;

import android.text.TextUtils;

import java.util.UUID;

/**
 * Loads the device id from the store, or makes a new one and saves it there.
 */
public class DeviceIdLoader {

    private final KeyValueSink sink;

    public DeviceIdLoader(KeyValueSink sink) {
        this.sink = sink;
    }

    public String load() {
        String id = sink.read("device_id");
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            sink.save("device_id", id);
        }
        return id;
    }
}
