/*
 * A plain holder whose two maps stay mutable, so entries can be added after construction; current
 * is a single shared slot per process, replaced rather than stacked.
 */
package com.ss.android.dypay.base

/**
 * The context of one order, merged into every event while it is current.
 *
 * @param params the merchant's own parameters
 * @param extraParams fields the SDK adds (package, app name, launch details)
 */
class CommonParams(
    val sessionId: String,
    val merchantId: String,
    val appId: String,
    val cjSource: String,
    val clientBaseTime: Long,
    val params: MutableMap<String, String>,
    val extraParams: MutableMap<String, Any?>
) {
    companion object {
        /** The order being paid; the last one started. */
        var current: CommonParams? = null
    }
}
