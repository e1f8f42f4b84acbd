/*
 * Supplies a device id that is read from private preferences on first use, generated and saved if
 * absent, and cached in a static field; a prefixed form is cached the same way.
 */
package com.ss.android.dypay.base;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

import org.jetbrains.annotations.NotNull;

/**
 * Device information.
 */
public final class DeviceInfo {

    public static String did = "";

    public static String awmeDid = "";

    public static final DeviceInfo instance = new DeviceInfo();

    @NotNull
    public String getDeviceId() {
        SharedPreferences sp = null;
        if (did.length() == 0) {
            Context context = ContextHolder.contextRef != null ?
                    ContextHolder.contextRef.get() : null;
            sp = context != null
                    ? context.getSharedPreferences("dy_pay_device_info", Context.MODE_PRIVATE)
                    : null;
            // A missing context or preferences object gives null here, which becomes an empty
            // string so the generation step below runs.
            did = sp != null ? sp.getString("device_id", "") : null;
            if (did == null) {
                did = "";
            }
        }
        if (did.length() == 0) {
            // The id is the current time in milliseconds followed by a random number from 0 to
            // 9999; for example, time 1234 and random 56 give 123456.
            did = System.currentTimeMillis() + "" + new SecureRandom().nextInt(10000);
            // With no context, sp stays null and the new id lives only in memory for this process.
            SharedPreferences.Editor edit = sp != null ? sp.edit() : null;
            if (edit != null) {
                edit.putString("device_id", did);
            }
            if (edit != null) {
                edit.apply();
            }
        }
        return did;
    }

    @NotNull
    public String getPrefixedDeviceId() {
        if (awmeDid.length() == 0) {
            // Built once from the device id with the 14_ prefix.
            awmeDid = "14_" + getDeviceId();
        }
        return awmeDid;
    }

}
