/*
 * Holds the mini app log's settings, taken either from a Builder through its static accessors or
 * from an app key alone. The final fields are fixed at construction; appId is the one mutable
 * field and stays 0 until assigned.
 */
package com.ss.android.dypay.miniapplog;

/**
 * Config of the mini app log.
 */
public class AppLogConfig {

    public static class Builder {

        public String appKey;

        public String appName;

        public String[] tags;

        public String version;

        public String[] events;

        /**
         * Each accessor reads its field directly, so a null builder makes the Builder constructor
         * fail with NullPointerException at the first one, getAppKey.
         */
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

    /** The app id the log is reported under. */
    public int appId;

    /**
     * Fields are read through the Builder's static accessors. appName is read but not kept. The
     * arrays are stored as given.
     */
    public AppLogConfig(Builder builder) {
        appKey = Builder.getAppKey(builder);
        Builder.getAppName(builder);
        tags = Builder.getTags(builder);
        events = Builder.getEvents(builder);
        version = Builder.getVersion(builder);
    }

    /**
     * Like the Builder form, appName is not kept.
     */
    public AppLogConfig(String appKey, String appName) {
        this.appKey = appKey;
        // This form leaves tags, events and version null, so readers of those fields must allow
        // for null.
        tags = null;
        events = null;
        version = null;
    }

}
