/*
 * Being a fun interface, it can be implemented by a lambda.
 */
package com.ss.android.dypay.api

import org.json.JSONObject

/**
 * Receives every event the SDK reports, with its name and fields.
 */
fun interface IDyPayEventCallback {
    fun onEvent(eventName: String, params: JSONObject)
}
