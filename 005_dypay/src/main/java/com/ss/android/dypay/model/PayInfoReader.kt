/*
 * Reads a value by key from a JSONObject through optString, so a missing key yields an empty
 * string rather than throwing.
 */
package com.ss.android.dypay.model

import org.json.JSONObject

/**
 * 支付参数（JSONObject）字段读取器（缺失返回空串）。
 */
class PayInfoReader(private val payInfo: JSONObject) : (String) -> String {
    override operator fun invoke(key: String): String = payInfo.optString(key)
}
