/*
 * Bridge handler that shows or hides the host's title bar through WebViewListener, using
 * need_show, which defaults to false, so a missing value hides the bar.
 */
package com.ss.android.dypay.webview.bridge

import android.app.Activity
import com.ss.android.dypay.miniapplog.util.AppUtils
import com.ss.android.dypay.webview.JsCallback
import com.ss.android.dypay.webview.JsHandler
import com.ss.android.dypay.webview.WebViewListener
import org.json.JSONObject

class SetTitleBarVisible : JsHandler() {

    override fun handle(context: Activity?, data: JSONObject, listener: JsCallback) {
        val needShow = data.optBoolean("need_show", false)
        // A null context fails this check, so it gets the can not handle reply rather than a
        // context is null reply.
        if (context is WebViewListener) {
            context.setTitleBarVisible(needShow)
            AppUtils.sendSuccess(listener)
        } else {
            listener.onJsFailure("can not handle", 0, null)
        }
    }

}
