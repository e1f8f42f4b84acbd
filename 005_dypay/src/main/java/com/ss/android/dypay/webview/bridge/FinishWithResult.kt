/*
 * Bridge handler that closes the host activity and hands the page's code and msg back to the
 * activity's caller as RESULT_OK extras.
 */
package com.ss.android.dypay.webview.bridge

import android.app.Activity
import android.content.Intent
import com.ss.android.dypay.miniapplog.util.AppUtils
import com.ss.android.dypay.webview.JsCallback
import com.ss.android.dypay.webview.JsHandler
import org.json.JSONObject

class FinishWithResult : JsHandler() {

    override fun handle(context: Activity?, data: JSONObject, listener: JsCallback) {
        if (context == null) {
            AppUtils.sendFailed(listener, "context is null")
            return
        }
        // The page is answered before the activity finishes; a missing code defaults to 1 and a
        // missing msg becomes an empty string.
        AppUtils.sendSuccess(listener)
        val code = data.optInt("code", 1)
        val msg = data.optString("msg")
        val intent = Intent()
        intent.putExtra("code", code)
        intent.putExtra("msg", msg)
        context.setResult(Activity.RESULT_OK, intent)
        context.finish()
    }

}
