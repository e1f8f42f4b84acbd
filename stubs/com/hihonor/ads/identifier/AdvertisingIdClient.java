// Stand-in for Honor's advertising-id client (a device service, not served): this machine has no
// such service, so it reports no id unless a run or a test sets deviceInfo.
package com.hihonor.ads.identifier;

import android.content.Context;

public final class AdvertisingIdClient {
    /** What the device's service would answer; null where there is none. */
    public static volatile Info deviceInfo;

    private AdvertisingIdClient() {}

    public static boolean isAdvertisingIdAvailable(Context context) {
        return deviceInfo != null;
    }

    public static Info getAdvertisingIdInfo(Context context) {
        return deviceInfo;
    }

    public static final class Info {
        public final String id;
        public final boolean isLimit;

        public Info(String id, boolean isLimit) {
            this.id = id;
            this.isLimit = isLimit;
        }
    }
}
