/*
 * Turns a settings JSON object into typed configuration. The parser reads the top-level timeouts
 * and three optional nested blocks at once, while the raw opt_settings object is kept and only
 * turned into OptSettings on first access through the lazy property. Missing keys fall back to
 * per-field defaults instead of failing, and a null input yields no config at all. buildCacheKey
 * flattens opt_settings into a key_value#key_value string, using the parsed guide overlay fields
 * in place of the raw guide string and leaving out the page config, then stores the result on the
 * instance.
 */
package com.ss.android.dypay.base.config

import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the fields parsed up front plus the raw opt_settings object, which stays private and is
 * read only by lazySettings and buildCacheKey.
 */
class SettingsConfig(
    val settingsCacheTimeout: Int,
    val localCacheTimeout: Int,
    val loginOpt: Int,
    val interceptConfig: ConfigTimeout?,
    val loadingStyleConfig: LoadingStyleConfig?,
    val appUninstallConfig: AppUninstallConfig?,
    private val optSettings: JSONObject?
) {
    class SettingsConfigParser {
        /**
         * Returns null only for a null input; otherwise it returns a config, with each nested
         * block that is missing or not an object left null.
         */
        fun parse(json: JSONObject?): SettingsConfig? {
            if (json == null) return null

            // Both timeouts default to 3600 (60 * 60) when the key is missing or not convertible
            // to an int, and loginOpt defaults to 1.
            val settingsCacheTimeout = json.optInt("settings_cache_timeout", 60 * 60)
            val localCacheTimeout = json.optInt("local_cache_timeout", 60 * 60)
            val loginOpt = json.optInt("login_opt", 1)

            val interceptConfigJson = json.optJSONObject("intercept_conf")
            val interceptConf: ConfigTimeout? = if (interceptConfigJson != null) {
                try {
                    // optInt with no fallback yields 0 when duplicated_order_time is missing, so
                    // an empty intercept_conf object still gives ConfigTimeout(0).
                    val duplicatedOrderTime = interceptConfigJson.optInt("duplicated_order_time")
                    ConfigTimeout(duplicatedOrderTime)
                } catch (e: JSONException) {
                    null
                }
            } else {
                null
            }

            val loadingStyleConfigJson = json.optJSONObject("sdk_loading_style")
            val loadingStyleConfig: LoadingStyleConfig? = if (loadingStyleConfigJson != null) {
                try {
                    // Absent fields become 0 for the timeout and empty strings for the URLs and
                    // titles, so the block is built whenever the object exists.
                    val loadingTimeout = loadingStyleConfigJson.optLong("loading_timeout")
                    val loadingIconUrl = loadingStyleConfigJson.optString("loading_icon_url")
                    val loadingIconGifUrl = loadingStyleConfigJson.optString("loading_icon_gif_url")
                    val loadingMainTitle = loadingStyleConfigJson.optString("loading_main_title")
                    val loadingSubTitle = loadingStyleConfigJson.optString("loading_sub_title")
                    LoadingStyleConfig(loadingTimeout, loadingIconUrl, loadingIconGifUrl, loadingMainTitle, loadingSubTitle)
                } catch (e: JSONException) {
                    null
                }
            } else {
                null
            }

            val appUninstallConfigJson = json.optJSONObject("app_uninstalled_handle")
            val appUninstallConfig: AppUninstallConfig? = if (appUninstallConfigJson != null) {
                try {
                    // need_handle falls back to NEED_HANDLE_DEFAULT (1) when it is missing.
                    val needHandle = appUninstallConfigJson.optInt("need_handle", AppUninstallConfig.NEED_HANDLE_DEFAULT)
                    val h5FallbackUrl = appUninstallConfigJson.optString("h5_fallback_url")
                    AppUninstallConfig(needHandle, h5FallbackUrl)
                } catch (e: JSONException) {
                    null
                }
            } else {
                null
            }

            // This is kept as raw JSON, and its parsing is deferred to lazySettings.
            val optSettings = json.optJSONObject("opt_settings")

            return SettingsConfig(settingsCacheTimeout, localCacheTimeout, loginOpt, interceptConf, loadingStyleConfig, appUninstallConfig, optSettings)
        }
    }

    /**
     * Parsed only once, on the first read of settings. A JSONException anywhere discards every
     * parsed field and gives all-default OptSettings.
     */
    val lazySettings: Lazy<OptSettings> = lazy {
        val _optSettings = optSettings
        if (_optSettings != null) OptSettings.run {
            try {
                val uesExplicitIntent = readBoolean(_optSettings, "ues_explicit_intent", true)
                val disableBackPressed = readBoolean(_optSettings, "disable_back_pressed", false)
                // The value stays a string, and the "1" fallback applies only when the key is
                // absent, not when it is present with another value.
                val enableOptCall = if (_optSettings.has("enable_opt_call")) {
                    _optSettings.optString("enable_opt_call")
                } else {
                    "1"
                }
                val tryContinuePay = readBoolean(_optSettings, "try_continue_pay", true)
                val startActivityContinuePay = readBoolean(_optSettings, "start_activity_continue_pay", true)
                val enableNoResultRetry = readBoolean(_optSettings, "enable_no_result_retry", true)
                val activityMonitor = readBoolean(_optSettings, "enable_activity_monitor", false)
                val enableFailCheck = readBoolean(_optSettings, "enable_fail_check", false)
                // Interval, duration and invoke order stay raw strings and are empty when the key
                // is missing.
                val heartBeatInterval = _optSettings.optString("heart_beat_interval")
                val heartBeatDuration = _optSettings.optString("heart_beat_duration")
                val useVersionControl = readBoolean(_optSettings, "use_version_control", true)
                val applogRealTimeReport = readBoolean(_optSettings, "applog_real_time_report", false)
                val invokeOrder = _optSettings.optString("invoke_order")
                val enableInstallingCheck = readBoolean(_optSettings, "enable_installing_check", false)
                val loadingStyleType = if (_optSettings.has("loading_style_type")) {
                    _optSettings.optString("loading_style_type")
                } else {
                    "0"
                }
                val guideOverlayConfig = GuideConfig.parse(_optSettings.optString("guide_overlay_config"))
                val unexpectedPageConfigString = _optSettings.optString("unexpected_page_config")
                // unexpected_page_config is itself a JSON string parsed here. An empty string,
                // malformed JSON or an empty rule list all yield a default PageClassifier, and
                // this inner catch keeps the other fields instead of resetting everything.
                val pageClassifier = if (unexpectedPageConfigString != null && unexpectedPageConfigString.isNotEmpty()) {
                    try {
                        val unexpectedPageConfig = JSONObject(unexpectedPageConfigString)
                        val unexpectedPageMatchers = PageClassifier.parsePageRules(unexpectedPageConfig.optJSONArray("page_rules"))
                        if (unexpectedPageMatchers.isNotEmpty()) {
                            PageClassifier(unexpectedPageMatchers)
                        } else {
                            PageClassifier()
                        }
                    } catch (e: JSONException) {
                        PageClassifier()
                    }
                } else {
                    PageClassifier()
                }
                // This is a three-state value: null when the key is absent, true only for the
                // exact string "1", and false for any other value.
                val enableH5VideoCapturePermissionDialog = if (_optSettings.has("enable_h5_video_capture_permission_dialog")) {
                    "1" == _optSettings.optString("enable_h5_video_capture_permission_dialog")
                } else {
                    null
                }

                OptSettings(
                    uesExplicitIntent,
                    disableBackPressed,
                    enableOptCall,
                    tryContinuePay,
                    startActivityContinuePay,
                    enableNoResultRetry,
                    activityMonitor,
                    enableFailCheck,
                    heartBeatInterval,
                    heartBeatDuration,
                    useVersionControl,
                    applogRealTimeReport,
                    invokeOrder,
                    enableInstallingCheck,
                    loadingStyleType,
                    guideOverlayConfig,
                    pageClassifier,
                    enableH5VideoCapturePermissionDialog)
            } catch (e: JSONException) {
                OptSettings()
            }
        } else {
            OptSettings()
        }
    }

    /**
     * Stores the result of buildCacheKey and stays null until the first call.
     */
    private var cachedKey: String? = null

    companion object {
        /**
         * The parser holds no state, so this one shared instance can serve every parse call.
         */
        val factory = SettingsConfigParser()
    }

    /**
     * Each read goes through lazySettings, so the first read pays the parsing cost and later reads
     * reuse the same object.
     */
    val settings: OptSettings
        get() = lazySettings.value

    /**
     * Builds a string of key_value pairs joined by '#', in the order keys() returns them. For
     * example, opt_settings {"a":1,"b":"x"} first gives "a_1#b_x#", and dropping the trailing '#'
     * leaves "a_1#b_x".
     */
    fun buildCacheKey(): String {
        // The key is built once and reused afterwards
        cachedKey?.let { return it }

        val jsonSettings = optSettings
        // Reading settings here forces the lazy parse, which the guide overlay branch needs.
        val settings = this.settings
        val stringBuilder = StringBuilder()
        val keysIterator = jsonSettings?.keys()
        if (jsonSettings != null && keysIterator != null) {
            for (key in keysIterator) {
                when (key) {
                    "unexpected_page_config" -> {
                        continue
                    }
                    "guide_overlay_config" -> {
                        // The raw guide string is replaced by its three parsed values, so
                        // differently formatted strings that parse to the same values give the
                        // same key.
                        val guideConfig = settings.guideOverlayConfig
                        stringBuilder.apply {
                            val strategy = guideConfig.strategy
                            append("guide_overlay_strategy")
                                .append("_")
                                .append(strategy)
                                .append("#")
                            val firstGuideDelayMs = guideConfig.firstGuideDelayMs
                            append("guide_overlay_first_guide_delay_ms")
                                .append("_")
                                .append(firstGuideDelayMs)
                                .append("#")
                            val guideIntervalSeconds = guideConfig.guideIntervalSeconds
                            append("guide_overlay_interval_seconds")
                                .append("_")
                                .append(guideIntervalSeconds)
                                .append("#")
                        }
                        continue
                    }
                }

                // Every other key uses the string form of its raw JSON value, so nested objects
                // and arrays appear as their JSON text.
                val value = jsonSettings.opt(key)
                stringBuilder.append(key).append("_").append(value).append("#")
            }
        }
        // This drops the final '#'. With no opt_settings or no keys the builder is empty, and the
        // key is the empty string.
        if (stringBuilder.isNotEmpty()) {
            stringBuilder.deleteCharAt(stringBuilder.length - 1)
        }
        val cachedKey = stringBuilder.toString()
        this.cachedKey = cachedKey
        return cachedKey
    }
}
