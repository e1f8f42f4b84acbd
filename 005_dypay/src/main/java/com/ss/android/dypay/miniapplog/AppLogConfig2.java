package com.ss.android.dypay.miniapplog;

/**
 * Second config wrapper for the mini app log.
 */
public class AppLogConfig2 {

    public static class Builder {

        public String appKey;

        public String appName;

        public String[] tags;

        public String version;

        public String[] events;

        public static String getAppKey(Builder builder) {
            return builder.appKey;
        }

        public static String getAppName(Builder builder) {
            return builder.appName;
        }

        public static String[] getTags(Builder builder) {
            return builder.tags;
        }

        public static String[] getEvents(Builder builder) {
            return builder.events;
        }

        public static String getVersion(Builder builder) {
            return builder.version;
        }

    }

    public final String appKey;

    public final String[] tags;

    public final String[] events;

    public final String version;

    /**
     * Fields are read through the Builder's static accessors. appName is read but not kept. The
     * arrays are stored as given.
     */
    public AppLogConfig2(Builder builder) {
        appKey = Builder.getAppKey(builder);
        Builder.getAppName(builder);
        tags = Builder.getTags(builder);
        events = Builder.getEvents(builder);
        version = Builder.getVersion(builder);
    }

}
