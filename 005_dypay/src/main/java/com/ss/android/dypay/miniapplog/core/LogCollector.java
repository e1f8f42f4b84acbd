/*
 * Builds the upload header once, in the constructor, from the log config, build properties, the
 * ROM version, a cdid and the stored user id, then guards it with the instance lock.
 * getUserUniqueId and updateValue read and change that header in memory, and getHeader hands out a
 * JSON object with a device id added from the DeviceIdSource. The storage and device id source
 * created here are exposed for other code to use.
 */
package com.ss.android.dypay.miniapplog.core;

import android.app.Application;
import android.os.Build;

import com.ss.android.dypay.miniapplog.device.CdidProvider;
import com.ss.android.dypay.miniapplog.storage.PrefsStore;
import com.ss.android.dypay.miniapplog.util.AppUtils;
import com.ss.android.dypay.miniapplog.util.DeviceIdProvider;
import com.ss.android.dypay.miniapplog.util.DeviceIdSource;
import com.ss.android.dypay.utils.RomDetector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the header that goes with every upload: app, device, ROM and user ids.
 */
public class LogCollector {

    private final PrefsStore storage;

    private final DeviceIdSource deviceIdProvider;

    private final JSONObject header = new JSONObject();

    public LogCollector(Application application, AppConfig config) {
        storage = new PrefsStore(application, config.getPrefsConfig().getSpName());
        deviceIdProvider = new DeviceIdProvider(application, config);
        // A JSONException stops the remaining puts, so every key after the failing one is missing
        // from the header; the constructor still completes.
        try {
            header.put("aid", config.logConfig.appId);
            header.put("app_key", config.logConfig.appKey);
            header.put("package", application.getPackageName());
            header.put("os", "Android");
            header.put("os_version", Build.VERSION.RELEASE);
            header.put("device_model", Build.MODEL);
            header.put("device_brand", Build.BRAND);
            header.put("rom_version", RomDetector.INSTANCE.getRomDisplayVersion());
            header.put("cdid", CdidProvider.provider.provide(new Object[]{storage.getSharedPreferences()}));
            // The stored user id, or "" when none is stored; updateValue only changes the
            // in-memory header and writes nothing back.
            header.put("user_unique_id", storage.getSharedPreferences().getString("user_unique_id", ""));
        } catch (JSONException ignored) {
        }
    }

    public synchronized String getUserUniqueId() {
        return header.optString("user_unique_id");
    }

    /**
     * Sets a header value; false when it was already the same.
     */
    public synchronized boolean updateValue(String key, String value) {
        if (AppUtils.isSameOrBothEmpty(header.optString(key), value)) {
            return false;
        }
        try {
            header.put(key, value);
        } catch (JSONException e) {
            // A failed put also returns false, so false means either unchanged or not written.
            return false;
        }
        return true;
    }

    public PrefsStore getStorage() {
        return storage;
    }

    public DeviceIdSource getDeviceIdProvider() {
        return deviceIdProvider;
    }

    /**
     * A copy of the header with the device id.
     */
    public synchronized JSONObject getHeader() {
        JSONObject copy = AppUtils.copyJsonFields(new JSONObject(), header);
        try {
            copy.put("device_id", deviceIdProvider.getDeviceId());
        } catch (JSONException ignored) {
        }
        return copy;
    }
}
