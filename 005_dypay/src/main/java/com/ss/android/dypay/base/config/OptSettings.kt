/*
 * Carries the switches that tune the payment flow, each with a default that applies when no value
 * is given. Several switches are strings rather than Booleans: isOptCallEnabled checks
 * enableOptCall against a fixed set of codes, and readBoolean turns a JSON key into a Boolean or
 * falls back to the caller's default.
 */
package com.ss.android.dypay.base.config

import org.json.JSONObject

/**
 * Defaults lean toward the enabled path, e.g. useExplicitIntent and tryContinuePay start true;
 * enableH5VideoCapturePermissionDialog is nullable, so null stays distinct from an explicit false.
 */
class OptSettings(
    val useExplicitIntent: Boolean = true,
    val disableBackPressed: Boolean = false,
    val enableOptCall: String = "1",
    val tryContinuePay: Boolean = true,
    val startActivityContinuePay: Boolean = true,
    val enableNoResultRetry: Boolean = true,
    activityMonitor: Boolean = false,
    enableFailCheck: Boolean = false,
    val heartBeatInterval: String = "",
    val heartBeatDuration: String = "",
    val useVersionControl: Boolean = true,
    val applogRealTimeReport: Boolean = false,
    val invokeOrder: String = "",
    val enableInstallingCheck: Boolean = false,
    val loadingStyleType: String = "0",
    val guideOverlayConfig: GuideConfig = GuideConfig(),
    val unexpectedPageConfig: PageClassifier = PageClassifier(),
    val enableH5VideoCapturePermissionDialog: Boolean? = null
) {
    /**
     * Only "1", "2" and "3" count as enabled; any other value, including an empty string, disables
     * it.
     */
    val isOptCallEnabled: Boolean
        get() = enableOptCall in arrayOf("1", "2", "3")

    companion object {
        // 字段存在时以 "1" 表示 true，缺失时返回 default
        fun readBoolean(json: JSONObject, key: String, default: Boolean): Boolean {
            // A key that is present with any other value, such as "true" or "0", gives false
            // rather than the default.
            return if (json.has(key)) json.optString(key) == "1" else default
        }
    }
}
