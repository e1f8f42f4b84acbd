/*
 * Builds the parameter map handed to the payment entry screen, including a JSON risk block stored
 * under "sdk_ext". buildParams gathers the device id, a timestamp, the package name and the app
 * label, then signs them with an MD5 over their concatenation. It then takes one of two paths. In
 * SDK mode it starts a fresh map with mchid, a token from buildTokenParam and fixed version
 * fields, then adds the whitelisted keys through copyParams. Otherwise it copies params as they
 * are. Both paths then write the same four keys last, so those keys always win over incoming
 * values.
 */
package com.ss.android.dypay.core

import android.app.Activity
import android.content.pm.PackageManager
import com.ss.android.dypay.base.DeviceInfo
import com.ss.android.dypay.miniapplog.util.AppUtils
import com.ss.android.dypay.utils.Md5Utils
import org.json.JSONObject

/**
 * @description: 参数构建器，组装支付所需参数与风控信息
 */
internal class ParamsBuilder(
    private val activity: Activity?,
    private val params: Map<String, String>?,
    private val isSdkMode: Boolean
) {

    /**
     * Used as the transform in copyParams, so pass-through values keep their original text.
     */
    private object IdentityMapper : (String) -> String {
        override fun invoke(value: String): String = value
    }

    /**
     * 生成支付参数及风控字段，返回至支付入口使用
     */
    fun buildParams(): Map<String, String> {
        val deviceId = DeviceInfo.instance.deviceId
        val didInit = DeviceInfo.instance.deviceId
        // Keeps the first 13 characters, so an id of 20 characters gives its first 13. Any id
        // shorter than 13 gives an empty string.
        val didInitTime = if (didInit.length >= 13) didInit.substring(0, 13) else ""
        val timestamp = System.currentTimeMillis().toString()
        val packageName = activity?.packageName ?: ""
        // A null activity, a null package manager or any lookup exception all give an empty label
        // rather than failing the build.
        val appName = activity?.let { activityRef ->
            try {
                val packageManager = activityRef.packageManager ?: return@let ""
                packageManager.getApplicationLabel(
                    packageManager.getApplicationInfo(activityRef.packageName ?: "", PackageManager.GET_META_DATA)
                )?.toString() ?: ""
            } catch (_: Exception) { "" }
        } ?: ""
        // The fields are joined in a fixed order with no separators before hashing, so changing
        // the order or any value changes the sign.
        val sign = Md5Utils.md5(
            deviceId + didInitTime + timestamp + packageName + appName + "RISK_INFO_SALT_PLACEHOLDER"
        )
        // Each put has its own try, so one failing field does not drop the rest; the object is
        // turned into a string at once for sdk_ext.
        val riskInfoJson = JSONObject().apply {
            try {
                put("caller_info", JSONObject().apply {
                    try {
                        put("outer_did", deviceId)
                    } catch (_: Exception) {}
                    try {
                        put("outer_did_init_time", didInitTime)
                    } catch (_: Exception) {}
                    try {
                        put("timestamp", timestamp)
                    } catch (_: Exception) {}
                    try {
                        put("package_name", packageName)
                    } catch (_: Exception) {}
                    try {
                        put("app_name", appName)
                    } catch (_: Exception) {}
                    try {
                        put("sign", sign)
                    } catch (_: Exception) {}
                })
            } catch (_: Exception) {}
        }.toString()

        // SDK 模式：仅透传指定字段，并补充 token 等参数
        val paramsMap: MutableMap<String, String> = if (isSdkMode) {
            mutableMapOf<String, String>().apply {
                // mchid is only written when params exists, and it is empty when partnerid is
                // absent.
                params?.let { put("mchid", it["partnerid"] ?: "") }
                put("token", buildTokenParam())
                put("pay_source", "outer_bdpay")
                put("dypay_version", "5")
                put("version", "5")
                // None of the pass-through keys match the fixed keys written above, so this only
                // adds whitelisted entries that are present in params.
                copyParams(
                    target = this,
                    includedKeys = passThroughKeys,
                    transform = IdentityMapper
                )
            }
        } else {
            // 非 SDK 模式：沿用原始 params
            params?.toMutableMap() ?: mutableMapOf()
        }

        // These writes run after either branch, so in non-SDK mode they replace any same-named
        // keys that came in with params.
        paramsMap["pkgName"] = activity?.packageName ?: ""
        paramsMap["appName"] = activity?.let { activityRef ->
            try {
                val packageManager = activityRef.packageManager ?: return@let ""
                packageManager.getApplicationLabel(
                    packageManager.getApplicationInfo(activityRef.packageName ?: "", PackageManager.GET_META_DATA)
                )?.toString() ?: ""
            } catch (_: Exception) { "" }
        } ?: ""
        paramsMap["appId"] = AppConfig.appId ?: ""
        paramsMap["sdk_ext"] = riskInfoJson
        return paramsMap
    }

    /**
     * 将入参连同 outer_did 序列化为 token 参数。
     */
    fun buildTokenParam(): String {
        // Works on a copy of params with outer_did added or replaced, so the caller's map is left
        // unchanged; null params give an empty string.
        return params?.toMutableMap()?.apply {
            put("outer_did", DeviceInfo.instance.deviceId)
        }?.let { AppUtils.mapToJson(it) }?.toString() ?: ""
    }


    /**
     * A null includedKeys lets every key through; skipKeys is checked afterwards, so a key in both
     * sets is skipped. Matching target entries are overwritten, and null params copy nothing.
     */
    fun copyParams(
        target: MutableMap<String, String>,
        includedKeys: Set<String>? = null,
        skipKeys: Set<String> = emptySet(),
        transform: (String) -> String
    ) {
        params?.forEach { entry ->
            if (includedKeys != null && entry.key !in includedKeys) return@forEach
            if (entry.key in skipKeys) return@forEach
            target[entry.key] = transform(entry.value)
        }
    }

    companion object {
        // SDK 模式下原样透传的参数字段
        val passThroughKeys = setOf(
            "appid",
            "partnerid",
            "prepayid",
            "package",
            "pre_entrustweb_id",
            "payscore_apply_token",
            "evoke_url"
        )
    }
}
