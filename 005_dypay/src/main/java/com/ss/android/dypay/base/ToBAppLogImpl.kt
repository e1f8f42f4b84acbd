/*
 * Adapts the AppLog library to the LogService interface. initMiniAppLog sets AppLog up with a
 * fixed config and aligns its stored user unique id with the prefixed device id. onEventV3 and
 * flush then go through that same AppLog instance. Init, event and flush calls run inside
 * runCatching, so their failures are swallowed silently.
 */
package com.ss.android.dypay.base

import android.content.Context
import android.text.TextUtils
import com.ss.android.dypay.miniapplog.AppLog
import com.ss.android.dypay.miniapplog.AppLogConfig
import org.json.JSONObject

class ToBAppLogImpl : LogService {
    override fun initMiniAppLog(context: Context?) {
        runCatching {
            val config = AppLogConfig(
                "1792",
                "outer_pay"
            ).apply {
                appId = 101000990
            }
            // The config is built before this check; a null context exits without initialising
            // AppLog.
            context?: return@runCatching
            AppLog.init(context, config)
            val deviceId = DeviceInfo.instance.getPrefixedDeviceId()
            AppLog.getDispatcher()?.run {
                val uuid: String? = collector.userUniqueId
                // Returns early only when both ids are empty, or when the device id is non-empty
                // and already equals the stored one; every other case reaches the update below.
                if (!TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(uuid)) {
                    if (TextUtils.isEmpty(deviceId) || TextUtils.equals(deviceId, uuid)) {
                        return@run
                    }
                }
                // The id is written to the collector's shared preferences only when updateValue
                // returns true.
                if (collector.updateValue("user_unique_id", deviceId)) {
                    collector.storage.sharedPreferences.edit().putString("user_unique_id", deviceId).apply()
                }
            }
        }
    }

    override fun onEventV3(event: String, params: JSONObject) {
        runCatching {
            AppLog.onEvent(event, params)
        }
    }
    fun getDeviceId(): String {
        return AppLog.getCollector()?.let { it.deviceIdProvider.deviceId } ?: ""
    }



    override fun flush() {
        runCatching {
            AppLog.getDispatcher()?.flush(null,true)
        }

    }

}
