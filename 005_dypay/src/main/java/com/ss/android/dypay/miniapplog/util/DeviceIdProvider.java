/*
 * Returns the device id and keeps it in a static field shared by every instance. On a miss it asks
 * a PrefsStore-backed sink through getValue with a DeviceIdLoader, then caches whatever comes
 * back.
 */
package com.ss.android.dypay.miniapplog.util;

import android.content.Context;
import android.text.TextUtils;

import com.ss.android.dypay.miniapplog.core.AppConfig;
import com.ss.android.dypay.miniapplog.storage.DeviceIdLoader;
import com.ss.android.dypay.miniapplog.storage.KeyValueSink;
import com.ss.android.dypay.miniapplog.storage.PrefsStore;

/**
 * provide method to get deviceId
 */
public class DeviceIdProvider implements DeviceIdSource {

    public final Context context;
    public  static String cachedChannel;
    public static String cachedAppName;
    /**
     * volatile makes the cached id visible across threads, but there is no lock, so concurrent
     * first calls may each run the load.
     */
    public  static volatile String cachedDeviceId;
    public KeyValueSink idSource;

    public DeviceIdProvider(Context context, AppConfig appConfig) {
        this.context = context.getApplicationContext();
        this.idSource = new PrefsStore(this.context, appConfig.getPrefsConfig().getSpName());
    }

    @Override
    public String getDeviceId() {
        // A null or empty cached value counts as a miss, so an empty load result is tried again on
        // the next call.
        if (!TextUtils.isEmpty(cachedDeviceId)) {
            return cachedDeviceId;
        }
        KeyValueSink source = this.idSource;
        cachedDeviceId = source.getValue("", "", new DeviceIdLoader(source));
        return cachedDeviceId;
    }
}
