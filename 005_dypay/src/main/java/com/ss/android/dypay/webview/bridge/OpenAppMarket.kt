/*
 * Bridge handler that tries to open an app store page and reports to the page whether it opened.
 * On MIUI it uses the scheme cached in DeepLinkPrefetcher.marketDyScheme; elsewhere it uses a
 * fixed market details URI. The MIUI result is kept in shared BrandDetector state, so once any
 * handler has probed, later calls reuse the stored flag.
 */
package com.ss.android.dypay.webview.bridge

import android.app.Activity
import com.ss.android.dypay.miniapplog.util.AppUtils
import com.ss.android.dypay.utils.BrandDetector
import com.ss.android.dypay.utils.DeepLinkPrefetcher
import com.ss.android.dypay.webview.JsCallback
import com.ss.android.dypay.webview.JsHandler
import org.json.JSONObject

class OpenAppMarket : JsHandler() {

    override fun handle(context: Activity?, data: JSONObject, listener: JsCallback) {
        if (context == null) {
            AppUtils.sendFailed(listener, "context is null")
            return
        }
        val manager = DeepLinkPrefetcher.instance
        // Detect MIUI once by probing for its build class
        if (!BrandDetector.miuiChecked) {
            // A missing class makes Class.forName throw, which leaves isMiui unchanged while the
            // probe is still marked done.
            try {
                val clz = Class.forName("miui.os.Build")
                BrandDetector.isMiui = clz.name.isNotEmpty()
            } catch (e: Exception) {
            }
            BrandDetector.miuiChecked = true
        }
        val opened = if (BrandDetector.isMiui) {
            // With no cached scheme, a prefetch is started and this call reports failure without
            // waiting for it.
            if (DeepLinkPrefetcher.marketDyScheme.isEmpty()) {
                manager.prefetchDeepLink(context, true)
                false
            } else {
                manager.tryOpenUrl(context, DeepLinkPrefetcher.marketDyScheme)
            }
        } else {
            manager.tryOpenUrl(context,"market://details?id=com.ss.android.ugc.aweme")
        }
        if (opened) {
            AppUtils.sendSuccess(listener)
        } else {
            AppUtils.sendFailed(listener, "open app market failed")
        }
    }

}
