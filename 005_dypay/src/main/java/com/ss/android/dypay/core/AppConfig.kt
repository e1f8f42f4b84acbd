/*
 * One process-wide object holds the merchant's app id, the session values and the callbacks of the
 * current payment; aid only reads appId, so it is null until appId is set.
 */
package com.ss.android.dypay.core

import com.ss.android.dypay.api.IDyPayEventCallback
import com.ss.android.dypay.api.IDyPayResultCallback

/**
 * Process-wide SDK settings and the callbacks of the current payment.
 */
object AppConfig {
    var appId: String? = null

    /** The merchant's app id, reported as aid in every event. */
    val aid: String?
        get() = appId

    var eventCallback: IDyPayEventCallback? = null

    var resultCallback: IDyPayResultCallback? = null

    var sessionId: String = ""

    var sessionData: Any? = null
}
