// Stand-in for the uni-app host's permission helper (the host is not served): it asks Android
// for the permissions and keeps no record of denials.
package io.dcloud.common.adapter.util;

import android.app.Activity;

import java.util.concurrent.atomic.AtomicInteger;

public final class PermissionUtil {
    private static final AtomicInteger REQUEST_CODE = new AtomicInteger(1000);

    private PermissionUtil() {}

    public interface Request {
        void onGranted(String permission);

        void onDenied(String permission);
    }

    public static int getRequestCode() {
        return REQUEST_CODE.incrementAndGet();
    }

    public static void requestSystemPermissions(Activity activity, String[] permissions, int requestCode,
            Request request) {
        // The request is never called here, unlike the host's helper, which reports each result to
        // it.
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean checkPermissionDenied(Activity activity, String permission) {
        return false;
    }
}
