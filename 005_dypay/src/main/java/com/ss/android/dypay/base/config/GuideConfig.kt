/*
 * Turns an optional JSON string into a GuideConfig, keeping the built-in default for each field
 * that is missing, blank or invalid, and for the whole object when the text is null, empty or not
 * JSON. Numeric fields may arrive either as JSON numbers or as numeric strings.
 */
package com.ss.android.dypay.base.config

import org.json.JSONException
import org.json.JSONObject

/**
 * 引导配置
 */
class GuideConfig(
    /** 引导策略 */
    val strategy: Int = STRATEGY_DEFAULT,
    /** 首次展示延迟：ms */
    val firstGuideDelayMs: Long = 0,
    /** 展示间隔：秒（默认 1 天） */
    val guideIntervalSeconds: Long = 86400,
    /** 支付引导标题 */
    val payTitle: String = "请确认打开抖音完成支付",
    /** 支付引导描述 */
    val payDesc: String = "抖音支付，过亿人都在用",
    /** 签约引导标题 */
    val signTitle: String = "请确认打开抖音完成签约",
    /** 签约引导描述 */
    val signDesc: String = ""
) {

    companion object {
        const val STRATEGY_DEFAULT = 0

        const val STRATEGY_DISABLED = 1

        const val STRATEGY_FULL_GUIDE = 2

        const val STRATEGY_IN_APP_GUIDE = 3

        private const val CONFIG_STRATEGY = "strategy"

        fun parse(json: String?): GuideConfig {
            if (json.isNullOrEmpty()) {
                return GuideConfig()
            }
            return try {
                val obj = JSONObject(json)
                GuideConfig(
                    strategy = parseStrategy(obj),
                    firstGuideDelayMs = parseFirstGuideDelay(obj),
                    guideIntervalSeconds = parseGuideInterval(obj),
                    payTitle = optStringOr(obj, "pay_title", "请确认打开抖音完成支付"),
                    payDesc = optStringOr(obj, "pay_desc", "抖音支付，过亿人都在用"),
                    signTitle = optStringOr(obj, "sign_title", "请确认打开抖音完成签约"),
                    signDesc = optStringOr(obj, "sign_desc", "")
                )
            } catch (e: JSONException) {
                GuideConfig()
            }
        }

        fun parseStrategy(data: JSONObject): Int {
            // Reading through optString accepts both 2 and "2"; any other value, such as 7 or
            // "abc", falls back to STRATEGY_DEFAULT.
            return data.optString(CONFIG_STRATEGY).toIntOrNull()?.let {
                when (it) {
                    STRATEGY_DISABLED, STRATEGY_FULL_GUIDE, STRATEGY_IN_APP_GUIDE -> it
                    else -> STRATEGY_DEFAULT
                }
            } ?: STRATEGY_DEFAULT
        }

        fun parseFirstGuideDelay(data: JSONObject): Long {
            val strVal = data.optString("first_guide_delay_ms")
            // A numeric string like "1500" parses directly; otherwise optLong is tried, so a
            // missing key gives 0 and a fraction like 1.5 is cut to 1.
            return strVal.toLongOrNull() ?: data.optLong("first_guide_delay_ms", 0)
        }

        fun parseGuideInterval(data: JSONObject): Long {
            val strVal = data.optString("guide_interval_seconds")
            // Same lookup as the first-show delay, but a missing value falls back to 86400
            // seconds.
            return strVal.toLongOrNull() ?: data.optLong("guide_interval_seconds", 86400)
        }

        fun optStringOr(data: JSONObject, key: String, defaultVal: String): String {
            // The value is trimmed, so a blank or missing value yields defaultVal.
            val value = data.optString(key).trim()
            return if (value.isNotEmpty()) value else defaultVal
        }
    }
}
