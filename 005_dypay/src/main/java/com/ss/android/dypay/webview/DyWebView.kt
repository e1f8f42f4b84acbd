package com.ss.android.dypay.webview

import android.content.Context
import android.webkit.WebView

/**
 * The WebView that DyJsWebView holds.
 */
class DyWebView(context: Context) : WebView(context)
