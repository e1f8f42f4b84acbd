/*
 * Wraps a DyWebView in a FrameLayout and forwards settings, clients, URL loading, progress and URL
 * lookups to it. The inner view is created and added in init. Its WebSettings are applied each
 * time this view is attached to a window, so any earlier values for those same settings are
 * replaced on attach. Headers stored through setHeaderParams are sent with every later loadUrl
 * call.
 */
package com.ss.android.dypay.webview

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

class DyJsWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    fun getSettings(): WebSettings {
        return webView.settings
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        getSettings().javaScriptEnabled = true
        getSettings().defaultTextEncodingName = "UTF-8"
        getSettings().allowFileAccess = false
        getSettings().allowContentAccess = false
        getSettings().domStorageEnabled = true
        getSettings().cacheMode = WebSettings.LOAD_DEFAULT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getSettings().mediaPlaybackRequiresUserGesture = false // 设置多媒体播放是否需要用户手动操作，false为不需要
        }
        getSettings().savePassword = false
        getSettings().allowFileAccess = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getSettings().allowFileAccessFromFileURLs = false
            getSettings().allowUniversalAccessFromFileURLs = false
        }
        // Older WebViews can expose these JavaScript interfaces on their own. Removing them by
        // name leaves only the interfaces the app adds.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.removeJavascriptInterface("searchBoxJavaBridge_")
            webView.removeJavascriptInterface("accessibility")
            webView.removeJavascriptInterface("accessibilityTraversal")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // MIXED_CONTENT_NEVER_ALLOW stops a secure page from loading insecure subresources.
            getSettings().mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        webView.isVerticalScrollBarEnabled = true
    }

    fun getProgress(): Int {
        return webView.progress
    }

    fun getUrl(): String {
        // Returns an empty string instead of null before any page has loaded.
        return webView.url ?: ""
    }

    private var headers: Map<String, String>? = null

    fun setHeaderParams(headers: Map<String, String>?) {
        // A null map is ignored, so once headers are set they cannot be cleared through this
        // method.
        if (headers != null) {
            this.headers = headers
        }
    }

    fun setWebViewClient(webViewClient: WebViewClient) {
        webView.webViewClient = webViewClient
    }

    fun setWebChromeClient(webChromeClient: WebChromeClient) {
        webView.webChromeClient = webChromeClient
    }

    fun loadUrl(url: String?) {
        // Null or empty URLs are ignored without loading anything.
        if (url.isNullOrEmpty()) {
            return
        }
        val params = headers
        if (params != null) {
            webView.loadUrl(url, params)
        } else {
            webView.loadUrl(url)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        addView(webView)
    }

    val webView: WebView

    init {
        webView = DyWebView(context)
        initWebView()
    }
}
