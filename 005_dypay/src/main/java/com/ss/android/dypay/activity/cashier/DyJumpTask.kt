/*
 * Opens the scheme URL as a deep link from the host activity of the presenter's view, passing the
 * presenter's app status, and turns the router's callback into the cashier's final result. Success
 * logs the out-to-in event and delivers the success code with its string. An error logs the
 * failure message and delivers the failed code.
 */
package com.ss.android.dypay.activity.cashier

import com.ss.android.dypay.R
import com.ss.android.dypay.api.DyPayConstant
import com.ss.android.dypay.base.event.EventLogger
import com.ss.android.dypay.route.DeepLinkRouter
import org.json.JSONObject

/**
 * Opens the scheme URL and finishes the cashier flow with the outcome.
 */
class DyJumpTask(val cashier: PayFlowPresenter, val schemeUrl: String) : Runnable {
    override fun run() {
        // 尝试深度链接
        DeepLinkRouter.instance.openDeepLink(
            cashier.payView.getHostActivity(), schemeUrl,
            cashier.resolveAppStatus(), object : DeepLinkRouter.RouteCallback {
                override fun onSuccess() {
                    EventLogger.instance
                        .sendEvent("out_wallet_cashier_out_to_in", JSONObject())
                    cashier.deliverResult(
                        DyPayConstant.RESULT_CODE_SUCCESS.toString(),
                        cashier.payView.getHostActivity().getString(R.string.dypay_goto_dy_success)
                    )
                }

                // Nothing is delivered here; only onSuccess and onError end the flow with a
                // result.
                override fun onFinish() {
                }

                override fun onError(failMsg: String) {
                    EventLogger.instance.sendExceptionEvent(failMsg)

                    cashier.deliverResult(
                        DyPayConstant.RESULT_CODE_FAILED.toString(),
                        cashier.payView.getHostActivity().getString(R.string.dypay_goto_dy_fail)
                    )
                }
            })
    }
}
