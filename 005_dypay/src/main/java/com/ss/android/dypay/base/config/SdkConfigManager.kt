/*
 * Fetches per-merchant SDK settings from a remote service, keeps them in SharedPreferences and an
 * in-memory map, and reports the outcome to callers. requestConfig may answer at once from a fresh
 * stored copy. Otherwise it merges identical requests under one key, builds a signed device
 * payload and posts it on a new thread. SdkConfigCallback writes the reply into preferences and
 * configCache, then notifyCallbacks runs every callback waiting on that key. getConfig reads the
 * map first and falls back to the stored JSON.
 */
package com.ss.android.dypay.base.config

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Point
import android.os.Build
import com.ss.android.dypay.base.ContextHolder
import com.ss.android.dypay.base.DeviceInfo
import com.ss.android.dypay.base.event.EventLogger
import com.ss.android.dypay.base.callback.HttpPostTask
import com.ss.android.dypay.base.callback.ResultCallback
import com.ss.android.dypay.utils.BrandDetector
import com.ss.android.dypay.utils.Md5Utils
import com.ss.android.dypay.utils.RomDetector
import org.json.JSONException
import org.json.JSONObject

/**
 * SDK 配置管理器
 */
internal object SdkConfigManager {
    val instance get() = this

    /** The settings service; a run or a test may point it elsewhere. */
    var settingsUrl = "https://cashier.pay.example/pay/cashdesk_conf/v1/open_sdk_conf_query"

    /**
     * Keyed by merchantId + appId. A null entry is re-read from preferences on each getConfig
     * call, because only a non-null hit skips loading.
     */
    private val configCache = mutableMapOf<String, SettingsConfig?>()
    private var preferences: SharedPreferences? = null

    /**
     * Callbacks waiting on an in-flight request, keyed by taskKey; every access is inside
     * synchronized(this).
     */
    private val pendingCallbacks = mutableMapOf<String, MutableList<(Boolean) -> Unit>>()

    var useVersionControl: Boolean = true

    /**
     * Reads whichever cached config was inserted first; false when the map is empty or that entry
     * is null.
     */
    fun isInstallingCheckEnabled(): Boolean = configCache.values.firstOrNull()?.settings?.enableInstallingCheck ?: false

    fun requestConfig(context: Context, reqParams: RequestParams, checkFresh: Boolean, callback: ((Boolean) -> Unit)?) {
        if (checkFresh) {
            val lastUpdateTime = getPrefs()?.getLong(reqParams.merchantId + reqParams.appId + LAST_UPDATE_TIME_KEY, 0L) ?: 0L
            val lastSdkVersion = getPrefs()?.getString(reqParams.merchantId + reqParams.appId + LAST_SDK_VERSION_KEY, "") ?: ""
            val config = getConfig(reqParams.merchantId, reqParams.appId)
            val timeoutMs = (config?.settingsCacheTimeout ?: 3600) * 1000L
            val now = System.currentTimeMillis()
            // Skips the network only when the stored version matches the current one and the copy
            // is younger than settingsCacheTimeout seconds (3600 by default). Example: updated 600
            // s ago with the default gives 600000 < 3600000 ms, so the callback gets true at once.
            if (lastSdkVersion == "1.1.0.9" && now - lastUpdateTime < timeoutMs) {
                callback?.invoke(true)
                return
            }
        }

        // A null scene becomes empty, so m1/a1/p1 with no scene gives "m1_a1_p1_".
        val taskKey = "${reqParams.merchantId}_${reqParams.appId}_${reqParams.prepayId}_${reqParams.scene ?: ""}"

        // 同一请求进行中时只追加回调，不重复发起
        synchronized(this) {
            // A later caller with the same key only adds its callback and returns; the first
            // caller creates the list and goes on to send the request.
            val existing = pendingCallbacks[taskKey]
            if (existing != null) {
                callback?.let { existing.add(it) }
                return
            }
            pendingCallbacks[taskKey] = mutableListOf<(Boolean) -> Unit>().apply {
                callback?.let { add(it) }
            }
        }

        val timestamp = System.currentTimeMillis() / 1000
        // Signed over merchantId followed by the timestamp in seconds, e.g. "m1" at 1000 s signs
        // "m11000".
        val sign = Md5Utils.md5(reqParams.merchantId + timestamp + "")
        val data = JSONObject()

        val deviceInfo = JSONObject()
        // A JSONException stops filling device fields at that point, but the partial object is
        // still sent.
        try {
            deviceInfo.put("platform", "android")
            val brandDetector = BrandDetector
            deviceInfo.put("device_type", Build.MODEL ?: "")
            deviceInfo.put("os_version", Build.VERSION.SDK_INT.toString())
            deviceInfo.put("brand", Build.BRAND ?: "")

            val resources = context.resources
            // Sent as width x height in pixels, e.g. "1080x2400", or "0x0" when resources are
            // null.
            val resolution = if (resources != null) {
                val metrics = resources.displayMetrics
                Point(metrics.widthPixels, metrics.heightPixels)
            } else {
                Point(0, 0)
            }
            deviceInfo.put("resolution", "${resolution.x}x${resolution.y}")
            deviceInfo.put("device_id", DeviceInfo.instance.deviceId)

            // The ROM version is chosen by brand: Honor first, then OPPO or OnePlus. Other brands
            // and null results send an empty value.
            val romSystemVersion: String? = when {
                brandDetector.isHonor() -> brandDetector.getMagicOsVersion()
                brandDetector.isBrand("oppo") || brandDetector.isOnePlus() -> brandDetector.getOppoRomVersion()
                else -> ""
            }
            deviceInfo.put("", romSystemVersion ?: "")
            deviceInfo.put("rom_version", RomDetector.getRomDisplayVersion())
        } catch (e: JSONException) {
            // ignore
        }
        data.put("device_info", deviceInfo)
        data.put("merchant_id", reqParams.merchantId)
        data.put("app_id", reqParams.appId)

        // The package name comes from the held context, not the context argument, and is empty
        // once that reference is cleared.
        val ctx = ContextHolder.contextRef?.get()
        val packageName = ctx?.packageName ?: ""
        data.put("package_name", packageName)
        data.put("sdk_version", "1.1.0.9")
        data.put("timestamp", timestamp.toString())
        data.put("sign", sign)
        data.put("prepayid", reqParams.prepayId)
        reqParams.scene?.let { data.put("scene", it) }

        val startTime = System.currentTimeMillis()
        val postTask = HttpPostTask(
            settingsUrl,
            null,
            data.toString(),
            SdkConfigCallback(reqParams, taskKey, startTime)
        )
        // requestConfig returns without waiting for the reply.
        Thread(postTask).start()
    }

    /**
     * On a miss, falls back to the JSON stored under merchantId + appId + INFO_KEY; empty or
     * malformed JSON caches null.
     */
    fun getConfig(merchantId: String, appId: String): SettingsConfig? {
        val key = merchantId + appId
        var config = configCache[key]
        if (config == null) {
            val infoJson = getCachedConfigJson(merchantId, appId)
            var obj: JSONObject? = null
            try {
                if (infoJson.isNotEmpty()) {
                    obj = JSONObject(infoJson)
                }
            } catch (e: JSONException) {
                // ignore
            }
            config = if (obj != null) SettingsConfig.factory.parse(obj) else null
            configCache[key] = config
        }
        return config
    }

    fun getCachedConfigJson(merchantId: String, appId: String): String {
        return getPrefs()?.getString(merchantId + appId + INFO_KEY, "") ?: ""
    }

    fun notifyCallbacks(taskKey: String, result: Boolean) {
        // The list is removed under the lock and run outside it, so callers arriving after removal
        // start a new request. A throwing callback does not stop the rest.
        val callbacks = synchronized(this) {
            pendingCallbacks.remove(taskKey)?.toList()
        }
        callbacks?.forEach {
            try {
                it(result)
            } catch (e: Exception) {
            }
        }
    }

    private class SdkConfigCallback(
        private val reqParams: RequestParams,
        private val taskKey: String,
        private val startTime: Long
    ) : ResultCallback {

        override fun onSuccess(response: String) {
            val merchantId = reqParams.merchantId
            val appId = reqParams.appId
            // Stays true for any reply that parses as JSON, whichever branch runs; only an
            // exception while parsing or storing makes it false.
            var success = true
            try {
                val obj = JSONObject(response)
                val code = obj.optString("")
                if (code == "") {
                    // The update time and version written here are what the checkFresh path in
                    // requestConfig compares against.
                    getPrefs()?.edit()?.putLong(merchantId + appId + LAST_UPDATE_TIME_KEY, System.currentTimeMillis())?.apply()
                    getPrefs()?.edit()?.putString(merchantId + appId + LAST_SDK_VERSION_KEY, "1.1.0.9")?.apply()

                    val data = obj.optJSONObject("sdk_conf_data")
                    if (data != null) {
                        // The raw sdk_conf_data is stored so getConfig can rebuild the config once
                        // the in-memory map is empty.
                        getPrefs()?.edit()?.putString(merchantId + appId + INFO_KEY, data.toString())?.apply()
                        val config = SettingsConfig.factory.parse(data)
                        configCache[merchantId + appId] = config
                        useVersionControl = config?.settings?.useVersionControl ?: true
                    }
                }
            } catch (e: Exception) {
                // A reply that is not JSON counts as a failed request.
                success = false
            }

            notifyCallbacks(taskKey, success)

            val extra = JSONObject()
            try {
                extra.put("net_duration", System.currentTimeMillis() - startTime)
            } catch (e: Exception) {
            }
            try {
                extra.put("is_success", if (success) "1" else "0")
            } catch (e: Exception) {
            }
            EventLogger.sendProcessEvent("", "", extParams = extra)
        }

        override fun onError(msg: String) {
            notifyCallbacks(taskKey, false)
            val extra = JSONObject()
            try {
                extra.put("net_duration", System.currentTimeMillis() - startTime)
            } catch (e: Exception) {
            }
            try {
                extra.put("is_success", "0")
            } catch (e: Exception) {
            }
            EventLogger.sendProcessEvent("", "", extParams = extra)
        }
    }

    private const val INFO_KEY = "sdk_conf_info"
    private const val LAST_UPDATE_TIME_KEY = "last_update_time"
    private const val LAST_SDK_VERSION_KEY = "last_sdk_version"

    /**
     * Created lazily from the held context. While that context is absent this returns null,
     * callers' ?. chains skip their reads and writes, and the next call tries again.
     */
    fun getPrefs(): SharedPreferences? {
        if (preferences == null) {
            val context = ContextHolder.contextRef?.get()
            preferences = context?.getSharedPreferences("dy_pay_settings", Context.MODE_PRIVATE)
        }
        return preferences
    }
}
