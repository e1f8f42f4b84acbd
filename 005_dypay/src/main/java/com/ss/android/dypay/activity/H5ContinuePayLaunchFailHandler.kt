/*
 * Sends an exception event, with the failure message, when an H5 launch during continue pay fails.
 */
package com.ss.android.dypay.activity

import com.ss.android.dypay.base.event.EventLogger

/**
 * 继续支付时 H5 拉起失败的异常上报
 */
internal object H5ContinuePayLaunchFailHandler : (String) -> Unit {
    override fun invoke(failMsg: String) {
        EventLogger.instance.sendExceptionEvent("start_activity_exception: $failMsg with h5 intent by continue pay")
    }
}
