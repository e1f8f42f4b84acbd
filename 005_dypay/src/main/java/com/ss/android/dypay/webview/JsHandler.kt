/*
 * Subclasses run one bridge method with the call's JSON params and reply through listener.
 */
package com.ss.android.dypay.webview

import android.app.Activity
import org.json.JSONObject

/**
 * One JS bridge method; JsBridge creates a new handler for each call.
 */
abstract class JsHandler {
    abstract fun handle(context: Activity?, data: JSONObject, listener: JsCallback)
}
