/*
 * Bridge handler that sets or clears FLAG_SECURE on the host window, based on the page's enable
 * value, which defaults to true. The window change runs on the UI thread through
 * FullscreenRunnable. The success reply is sent from that runnable after the flag changes.
 */
package com.ss.android.dypay.webview.bridge

import android.app.Activity
import android.view.WindowManager
import com.ss.android.dypay.miniapplog.util.AppUtils
import com.ss.android.dypay.webview.JsCallback
import com.ss.android.dypay.webview.JsHandler
import org.json.JSONObject

class SetFullscreen : JsHandler() {

    internal class FullscreenRunnable(
        private val enable: Boolean,
        private val activity: Activity,
        private val listener: JsCallback
    ) : Runnable {
        override fun run() {
            // An enable value of true clears FLAG_SECURE and false adds it. A null window skips
            // the change but still replies success.
            if (enable) {
                activity.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            } else {
                activity.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
            AppUtils.sendSuccess(listener)
        }
    }

    override fun handle(context: Activity?, data: JSONObject, listener: JsCallback) {
        val enable = data.optBoolean("enable", true)
        if (context != null) {
            context.runOnUiThread(FullscreenRunnable(enable, context, listener))
        } else {
            AppUtils.sendFailed(listener, "context is null")
        }
    }

}
