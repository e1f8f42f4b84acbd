package com.ss.android.dypay.base.config

import org.json.JSONObject

class GuideConfig2(
    val guideEnabled: Boolean = true,
    val recordEnabled: Boolean = false,
    val enableOptCall: String = "1",
    val autoDismiss: Boolean = true,
    val heartBeatEnabled: Boolean = true,
    val floatingEnabled: Boolean = true,
    top_floating: Boolean = false,
    top_loading: Boolean = false,
    val heartBeatInterval: String = "",
    val heartBeatDuration: String = "",
    val backgroundEnabled: Boolean = true,
    val reportEnabled: Boolean = false,
    val invokeOrder: String = "",
    val loadingEnabled: Boolean = false,
    val loadingStyleType: String = "0",
    val guideOverlayConfig: GuideConfig = GuideConfig(),
    val unexpectedPageConfig: PageClassifier = PageClassifier(),
    val forceGuide: Boolean? = null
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
