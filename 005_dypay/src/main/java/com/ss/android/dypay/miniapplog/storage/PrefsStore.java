/*
 * Keeps string values in two private SharedPreferences files and picks the file by key:
 * "device_id" goes to the file the caller names, and every other key goes to a fixed openudid
 * file. save and read route the same way, so a value is read back from the file it was written to.
 */
package com.ss.android.dypay.miniapplog.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * KV store saved in {@link android.content.SharedPreferences}.
 */
public class PrefsStore extends KeyValueSink {


    public final SharedPreferences openUdidPrefs;
    public final SharedPreferences prefs;

    public PrefsStore(Context context, String spName) {
        if (context != null) {
            openUdidPrefs = context.getSharedPreferences("mini_applog_snssdk_openudid", Context.MODE_PRIVATE);
            prefs = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        } else {
            throw new IllegalArgumentException("context can't be null");
        }
    }

    @Override
    public void save(String key, String value) {
        // A null or empty value returns before any write, so save can never clear a stored key.
        if (TextUtils.isEmpty(value)) {
            return;
        }
        // the device id goes to the named store, everything else to the openudid store
        SharedPreferences sharedPreferences = "device_id".equals(key) ? prefs : openUdidPrefs;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    @Override
    public String read(String key) {
        // A key that was never saved yields null.
        return ("device_id".equals(key) ? prefs : openUdidPrefs).getString(key, null);
    }

    public SharedPreferences getSharedPreferences() {
        return prefs;
    }

}
