/*
 * Ties the application to its log config and names the preference file that LogCollector's
 * PrefsStore opens; uploadUrl is shared by all instances and read again at each send.
 */
package com.ss.android.dypay.miniapplog.core;

import android.app.Application;

import com.ss.android.dypay.miniapplog.AppLogConfig;

/**
 * Settings of the mini app log: the application, its config, the preference file and the upload
 * address.
 */
public class AppConfig {

    /** Where events are posted; a run or a test may point it elsewhere. */
    public static volatile String uploadUrl = "https://applog.example/app_log";

    public final Application application;

    public final AppLogConfig logConfig;

    private final PrefsConfig prefsConfig;

    public AppConfig(Application application, AppLogConfig logConfig) {
        this.application = application;
        this.logConfig = logConfig;
        // The name is "mini_applog_" plus appKey, e.g. "k1" gives "mini_applog_k1"; a null appKey
        // gives "mini_applog_null", and a null logConfig throws here.
        this.prefsConfig = new PrefsConfig("mini_applog_" + logConfig.appKey);
    }

    public PrefsConfig getPrefsConfig() {
        return prefsConfig;
    }

    public static class PrefsConfig {

        private final String spName;

        public PrefsConfig(String spName) {
            this.spName = spName;
        }

        public String getSpName() {
            return spName;
        }
    }
}
