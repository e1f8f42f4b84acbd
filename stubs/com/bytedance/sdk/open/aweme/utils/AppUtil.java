// Stand-in for the Douyin open SDK core (not served): whether a package is installed, and whether
// one of its activities is exported and the app declares an open API version (the application
// meta-data API_VERSION_KEY, a number) of at least the one asked for.
package com.bytedance.sdk.open.aweme.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AppUtil {
    public static final String API_VERSION_KEY = "open_sdk_api_version";

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isAppSupportAPI(Context context, String packageName, String activityClass, int minVersion) {
        PackageManager manager = context.getPackageManager();
        try {
            ActivityInfo activity = manager.getActivityInfo(new ComponentName(packageName, activityClass), 0);
            ApplicationInfo app = manager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return activity.exported && app.metaData != null && app.metaData.getInt(API_VERSION_KEY) >= minVersion;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
