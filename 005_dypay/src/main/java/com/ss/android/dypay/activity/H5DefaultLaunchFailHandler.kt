/*
 * Sends an exception event with the failure message when the default H5 launch fails.
 */
package com.ss.android.dypay.activity

import com.ss.android.dypay.base.event.EventLogger

internal object H5DefaultLaunchFailHandler : (String) -> Unit {
    override fun invoke(failMsg: String) {
        EventLogger.instance.sendExceptionEvent("start_activity_exception: $failMsg with h5 intent by default")
    }
}
