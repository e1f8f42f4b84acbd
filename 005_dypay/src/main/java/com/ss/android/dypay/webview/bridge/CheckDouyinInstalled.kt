/*
 * Bridge handler that lets page script ask whether a target app is available. When it is, the page
 * gets a success reply and the host activity finishes with a RESULT_OK intent carrying code 101.
 * Otherwise the page gets a success reply with a not-installed message and code 2, and the
 * activity stays open.
 */
package com.ss.android.dypay.webview.bridge

import android.app.Activity
import android.content.Intent
import com.ss.android.dypay.miniapplog.util.AppUtils
import com.ss.android.dypay.utils.AppAvailabilityChecker
import com.ss.android.dypay.utils.AppAvailabilityChecker.AwemeAvailability
import com.ss.android.dypay.webview.JsCallback
import com.ss.android.dypay.webview.JsHandler
import org.json.JSONObject

class CheckDouyinInstalled : JsHandler() {

    override fun handle(context: Activity?, data: JSONObject, listener: JsCallback) {
        if (context == null) {
            AppUtils.sendFailed(listener, "context is null")
            return
        }
        // Any availability value other than UNAVAILABLE counts as present.
        if (AppAvailabilityChecker.instance
                .getAvailableApp(context, "123") != AwemeAvailability.UNAVAILABLE
        ) {
            AppUtils.sendSuccess(listener)
            val intent = Intent()
            intent.putExtra("code", 101)
            context.setResult(Activity.RESULT_OK, intent)
            context.finish()
        } else {
            AppUtils.sendSuccess(listener, "dou yin not installed", 2)
        }
    }
}
