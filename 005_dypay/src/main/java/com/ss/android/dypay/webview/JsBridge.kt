/*
 * Receives calls from page JavaScript through jsbCall and parses a JSON envelope with method,
 * params and callback_id. It runs the JsHandler class mapped to that method name, creating a fresh
 * handler by reflection for each call. The handler gets the activity if it is still alive, the
 * parsed params and a JsCallback. Replies go to the page through listener.sendMessageToJs as JSON
 * with code, msg, timestamp, response_id and params. Handler results go through sendResponse,
 * while parse errors and unmapped methods use sendErrorResponse with code 0.
 */
package com.ss.android.dypay.webview

import android.app.Activity
import android.util.Log
import android.webkit.JavascriptInterface
import com.ss.android.dypay.webview.bridge.CheckDouyinInstalled
import com.ss.android.dypay.webview.bridge.FinishWithResult
import com.ss.android.dypay.webview.bridge.LoadSettings
import com.ss.android.dypay.webview.bridge.NativeClose
import com.ss.android.dypay.webview.bridge.OpenAppMarket
import com.ss.android.dypay.webview.bridge.OpenUrl
import com.ss.android.dypay.webview.bridge.SetFullscreen
import com.ss.android.dypay.webview.bridge.SetNativeCloseDisabled
import com.ss.android.dypay.webview.bridge.SetTitleBarVisible
import org.json.JSONException
import org.json.JSONObject
import java.lang.ref.WeakReference

class JsBridge(activity: Activity,
               private val listener: WebViewListener) {
    private val activityRef: WeakReference<Activity> = WeakReference(activity)

    /**
     * The outer code 1 marks a delivered reply, and the handler's own code, msg and data sit
     * nested in params. For example, a handler failing with code 2 gives an outer code of 1 and
     * params.code 2.
     */
    private fun sendResponse(code: Int, msg: String, data: JSONObject, responseId: String) {
        var params = JSONObject()
        try {
            params.put("code", code)
        } catch (ex: Exception) {
        }
        try {
            params.put("msg", msg)
        } catch (ex: Exception) {
        }
        try {
            params.put("data", data)
        } catch (ex: Exception) {
        }
        var result = JSONObject()
        try {
            result.put("code", 1)
            result.put("msg", "success")
            result.put("timestamp", System.currentTimeMillis())
            result.put("response_id", responseId)
            result.put("params", params)
        } catch (e: JSONException) {
        }
        listener.sendMessageToJs(result.toString())
    }

    /**
     * The WebView calls this from page scripts on a background thread rather than the main thread.
     * Any exception from parsing, reflection or the handler becomes an error reply carrying the
     * stack trace and an empty response_id.
     */
    @JavascriptInterface
    fun jsbCall(params: String) {
        try {
            val data = JSONObject(params)
            val jsbMethod = data.optString("method")
            val jsbParams = data.optString("params")
            val callbackId = data.optString("callback_id")
            invokeMethod(jsbMethod, jsbParams, callbackId)
        } catch (e: Throwable) {
            val errorMsg = Log.getStackTraceString(e)
            sendErrorResponse(errorMsg, JSONObject(), "")
        }
    }

    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
    fun invokeMethod(jsbMethod: String, params: String, callbackId: String) {

        // Success and failure build the same reply, so only the handler's code tells them apart on
        // the page.
        val jsCallback: JsCallback = object : JsCallback {
            override fun onJsFailure(msg: String, code: Int, data: JSONObject?) {
                sendResponse(code, msg, data ?: JSONObject(), callbackId)
            }

            override fun onJsSuccess(msg: String, code: Int, data: JSONObject?) {
                sendResponse(code, msg, data ?: JSONObject(), callbackId)
            }
        }

        // Empty params become an empty object, and non-JSON params throw a JSONException back to
        // jsbCall.
        val json = if (params.isEmpty()) JSONObject() else JSONObject(params)
        // newInstance requires each mapped class to have an accessible no-argument constructor. An
        // unmapped method name falls through to the run branch.
        handlers[jsbMethod]?.newInstance()?.let {
            it.handle(activityRef.get(), json, jsCallback)
        }
                ?: run {
                    sendErrorResponse("", JSONObject(), callbackId)
                }
    }

    /**
     * Replies with outer code 0, the message as msg and the given object as params.
     */
    private fun sendErrorResponse(errorMsg: String, result: JSONObject, callbackId: String) {
        val response = JSONObject()
        try {
            response.put("code", 0)
            response.put("msg", errorMsg)
            response.put("timestamp", System.currentTimeMillis())
            response.put("response_id", callbackId)
            response.put("params", result)

        } catch (ex: JSONException) {
        }
        listener.sendMessageToJs(response.toString())
    }

    /**
     * Maps each page-side method name to the handler class instantiated for it.
     */
    private val handlers: Map<String, Class<out JsHandler>> = mapOf(
            ("closeCallback" to FinishWithResult::class.java),
            ("continuePay" to CheckDouyinInstalled::class.java),
            ("downloadDouyin" to OpenAppMarket::class.java),
            ("openAppSchema" to OpenUrl::class.java),
            ("setContainer" to SetNativeCloseDisabled::class.java),
            ("setScreenShotEnable" to SetFullscreen::class.java),
            ("setPageReady" to NativeClose::class.java),
            ("getSettings" to LoadSettings::class.java),
            ("showNav" to SetTitleBarVisible::class.java)
    )
}
