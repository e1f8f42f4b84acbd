/*
 * Bridge handler that returns the cached SDK configuration for the page's merchant_id and app_id
 * as a JSON object in a success reply; absent ids are looked up as empty strings.
 */
package com.ss.android.dypay.webview.bridge

import android.app.Activity
import com.ss.android.dypay.base.config.SdkConfigManager
import com.ss.android.dypay.miniapplog.util.AppUtils
import com.ss.android.dypay.webview.JsCallback
import com.ss.android.dypay.webview.JsHandler
import org.json.JSONObject

class LoadSettings : JsHandler() {
    override fun handle(context: Activity?, data: JSONObject, listener: JsCallback) {
        val appId = data.optString("app_id")
        val merchantId = data.optString("merchant_id")
        val json = SdkConfigManager.instance.getCachedConfigJson(merchantId, appId)
        try {
            // An empty cache entry is still a success, with code 0 and no data; only text that
            // fails to parse as JSON yields a failure.
            if (json.isNotEmpty()) {
                AppUtils.sendSuccess(listener, data = JSONObject(json))
            } else {
                listener.onJsSuccess("settings is empty", 0, null)
            }
        } catch (e: Exception) {
            listener.onJsFailure("data parse error", 0, null)
        }
    }

}
