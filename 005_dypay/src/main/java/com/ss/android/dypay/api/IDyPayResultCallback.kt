/*
 * Being a fun interface, it can be implemented by a lambda over the result map.
 */
package com.ss.android.dypay.api

/**
 * Receives the pay result: resultCode, errorMsg and extraParams, all as strings.
 */
fun interface IDyPayResultCallback {
    fun onResult(result: Map<String, String>)
}
