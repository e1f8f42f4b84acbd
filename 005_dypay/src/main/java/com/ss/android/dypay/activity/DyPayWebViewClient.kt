/*
 * Records each WebView load stage on the host DyPayH5Activity through recordStage and otherwise
 * keeps the default WebViewClient behaviour. When a page finishes, the loading indicator is hidden
 * if progress is past 80. The first finish reports load_finished once, guarded by the activity's
 * loadFinishedReported flag. On a load error the indicator is hidden too, and an exception event
 * is sent unless pageReady is set.
 */
package com.ss.android.dypay.activity

import android.graphics.Bitmap
import android.os.Build
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.ss.android.dypay.base.event.EventLogger

/**
 * H5 页面加载状态回调
 */
class DyPayWebViewClient(private val activity: DyPayH5Activity) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, bitmap: Bitmap?) {
        DyPayH5Activity.recordStage(activity, "page_started")
        super.onPageStarted(view, url, bitmap)
    }

    override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
        DyPayH5Activity.recordStage(activity, "intercept_request")
        return super.shouldInterceptRequest(view, url)
    }

    /**
     * Both shouldInterceptRequest overloads record the same stage and keep the default response.
     */
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        DyPayH5Activity.recordStage(activity, "intercept_request")
        return super.shouldInterceptRequest(view, request)
    }

    override fun onPageCommitVisible(view: WebView?, url: String?) {
        DyPayH5Activity.recordStage(activity, "commit_visible")
        super.onPageCommitVisible(view, url)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        DyPayH5Activity.recordStage(activity, "page_finished")
        super.onPageFinished(view, url)
        // webView is force-unwrapped, so this assumes the activity's webView is set; progress of
        // 80 or below leaves the loading view showing.
        if (activity.webView!!.getProgress() > 80) {
            activity.loadingView?.visibility = View.GONE
            activity.rotateAnimator?.cancel()
        }

        // The loadFinishedReported check means load_finished is reported only the first time, even when
        // several pages finish.
        if (!activity.loadFinishedReported) {
            activity.loadFinishedReported = true
            DyPayH5Activity.reportEvent(activity, "load_finished", "webview_page_load_finished")
        }

    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        activity.loadingView?.visibility = View.GONE
        activity.rotateAnimator?.cancel()
        if (activity.pageReady) {
            return
        }
        // The description is read only on Android 6.0 and later; earlier versions log an empty
        // one.
        val description = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            "${error?.description}"
        } else {
            ""
        }
        EventLogger.instance.sendExceptionEvent("DyPayH5Activity_onReceivedError, $description")
    }
}
