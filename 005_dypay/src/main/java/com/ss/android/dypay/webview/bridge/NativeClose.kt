/*
 * Bridge handler that calls onPageReady on a host activity implementing WebViewListener and then
 * replies success; any other host gets a can not handle failure.
 */
package com.ss.android.dypay.webview.bridge

import android.app.Activity
import com.ss.android.dypay.miniapplog.util.AppUtils
import com.ss.android.dypay.webview.JsCallback
import com.ss.android.dypay.webview.JsHandler
import com.ss.android.dypay.webview.WebViewListener
import org.json.JSONObject

class NativeClose : JsHandler() {

    override fun handle(context: Activity?, data: JSONObject, listener: JsCallback) {
        if (context == null) {
            AppUtils.sendFailed(listener, "context is null")
            return
        }
        // A null context has already been rejected, so this check only separates the two kinds of
        // host.
        if (context is WebViewListener) {
            context.onPageReady()
            AppUtils.sendSuccess(listener)
        } else{
            listener.onJsFailure("can not handle", 0, null)
        }
    }

}
