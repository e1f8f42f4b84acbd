/*
 * Loads the open-event tracking configuration from the SDK settings store under one fixed key and
 * parses it into OpenEventConfig, whose fields map to JSON keys by their serialized names.
 */
package com.bytedance.sdk.open.aweme.adapter.openevent.tracker

import com.bytedance.sdk.open.aweme.adapter.openevent.OpenTrackerConfig
import com.bytedance.sdk.open.aweme.commonbase.settings.OpenSettingsManager
import com.google.gson.annotations.SerializedName
import kotlin.jvm.JvmStatic

object OpenTrackerSettings {

    // Reads the event config from settings, falling back to the defaults.
    @JvmStatic
    fun getOpenEventConfig(): OpenEventConfig {
        // The trailing elvis covers a null result from the settings lookup, so callers never get
        // null.
        return OpenSettingsManager.inst().getValueDefault(
            "open_sdk_default_event_config",
            OpenEventConfig::class.java,
            OpenEventConfig()
        ) ?: OpenEventConfig()
    }

    class OpenEventConfig {
        /**
         * The fallback OpenEventConfig() instances get these initial values: open 1, an empty
         * blacklist and a default OpenTrackerConfig.
         */
        @SerializedName("open")
        val open: Int = 1

        @SerializedName("event_black_list")
        val eventBlackList: List<String> = emptyList()

        @SerializedName("config")
        val config: OpenTrackerConfig = OpenTrackerConfig()
    }
}
