/*
 * Bridge handler that opens a page-supplied URL through a browsable ACTION_VIEW intent. On MIUI,
 * market details links are replaced by the cached DeepLinkPrefetcher.marketDyScheme. When nothing
 * is cached, it starts a prefetch and fails, as OpenAppMarket does. openUri sends the success or
 * failure reply for every other path.
 */
package com.ss.android.dypay.webview.bridge

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.ss.android.dypay.miniapplog.util.AppUtils
import com.ss.android.dypay.utils.BrandDetector
import com.ss.android.dypay.utils.DeepLinkPrefetcher
import com.ss.android.dypay.webview.JsCallback
import com.ss.android.dypay.webview.JsHandler
import org.json.JSONObject

class OpenUrl : JsHandler() {

    override fun handle(context: Activity?, data: JSONObject, listener: JsCallback) {
        if (context == null) {
            AppUtils.sendFailed(listener, "context is null")
            return
        }
        val url = data.optString("url")
        // Detect MIUI once by probing for its build class
        if (!BrandDetector.miuiChecked) {
            // A missing class throws, leaving isMiui as it was while the probe is still marked
            // done.
            try {
                val clz = Class.forName("miui.os.Build")
                BrandDetector.isMiui = clz.name.isNotEmpty()
            } catch (e: Exception) {
            }
            BrandDetector.miuiChecked = true
        }
        if (BrandDetector.isMiui && url.startsWith("market://details")) {
            val manager = DeepLinkPrefetcher.instance
            if (DeepLinkPrefetcher.marketDyScheme.isEmpty()) {
                manager.prefetchDeepLink(context, true)
                AppUtils.sendFailed(listener, "open app market failed")
            } else {
                openUri(context, DeepLinkPrefetcher.marketDyScheme, listener)
            }
        } else {
            openUri(context, url, listener)
        }
    }

    fun openUri(context: Activity, url: String, listener: JsCallback) {
        try {
            val intent = Intent()
            intent.data = Uri.parse(url)
            intent.action = Intent.ACTION_VIEW
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            // With component and selector cleared, the target is resolved only from the data, the
            // action and the browsable category.
            intent.component = null
            intent.selector = null
            context.startActivity(intent)
            AppUtils.sendSuccess(listener)
        } catch (e: Exception) {
            // Any exception, such as no activity able to handle the URI, is returned as its full
            // stack trace text.
            AppUtils.sendFailed(listener, android.util.Log.getStackTraceString(e))
        }
    }

}
