// Stand-in for Huawei's advertising-id client (a device service, not served): this machine has no
// such service, so it reports no id unless a run or a test sets deviceInfo.
package com.huawei.hms.ads.identifier;

import android.content.Context;

public final class AdvertisingIdClient {
    /** What the device's service would answer; null where there is none. */
    public static volatile Info deviceInfo;

    private AdvertisingIdClient() {}

    public static boolean isAdvertisingIdAvailable(Context context) {
        return deviceInfo != null;
    }

    /**
     * Returns deviceInfo without asking any device service, so it never blocks or throws, unlike
     * the HMS client, which throws IOException.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return deviceInfo;
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
