/*
 * Supplies an id stored in the given preferences under cdid, creating and saving a random UUID the
 * first time none is stored.
 */
package com.ss.android.dypay.miniapplog.device;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

import com.ss.android.dypay.miniapplog.util.ValueProvider;

/**
 * Custom id provider.
 */
public final class CdidProvider {

    public static ValueProvider<String> provider = new ValueProvider<String>() {

        @Override
        public String provide(Object[] data) {
            // Expects the first element to be a SharedPreferences; apply saves asynchronously, so
            // a new id is returned before it reaches disk.
            SharedPreferences preferences = (SharedPreferences) data[0];
            String result = preferences.getString("cdid", "");
            if (TextUtils.isEmpty(result)) {
                result = UUID.randomUUID().toString();
                preferences.edit().putString("cdid", result).apply();
            }
            return result;
        }

    };

}
