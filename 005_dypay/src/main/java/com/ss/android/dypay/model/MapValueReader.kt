/*
 * Reads a value by key from a string map, yielding an empty string when the key is absent.
 */
package com.ss.android.dypay.model

/**
 * 支付 Map（String 字段）的字段读取器（缺失返回空串）。
 */
class MapValueReader(private val values: Map<String, String>) : (String) -> String {
    override operator fun invoke(key: String): String = values[key] ?: ""
}
