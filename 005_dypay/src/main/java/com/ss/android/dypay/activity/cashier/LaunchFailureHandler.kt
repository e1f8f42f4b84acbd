package com.ss.android.dypay.activity.cashier

import com.ss.android.dypay.R
import com.ss.android.dypay.activity.cashier.PayInfoManagerImpl.LaunchMode
import com.ss.android.dypay.api.DyPayConstant
import com.ss.android.dypay.base.event.EventLogger
import com.ss.android.dypay.route.DeepLinkRouter

internal class LaunchFailureHandler(
    private val flow: PayFlowPresenter,
    private val launchMode: LaunchMode
) : DeepLinkRouter.RouteCallback {

    override fun onSuccess() {
        PayFlowPresenter.onStartActivitySuccess(flow, launchMode)
    }

    override fun onError(failMsg: String) {
        EventLogger.instance.sendExceptionEvent("start_activity_exception_second_launch: $failMsg")
        val settings = flow.payModel.getConfig()?.settings

        // Without settings, or with startActivityContinuePay on, payment continues. Otherwise the flow ends
        // with code "2" and the system error text.
        if (settings == null || settings.startActivityContinuePay) {
            flow.continuePay()
        } else {
            flow.deliverResult(DyPayConstant.RESULT_CODE_FAILED.toString(), flow.payView.getHostActivity().getString(R.string.dypay_system_error))
        }
    }

    /**
     * Nothing happens when the launch attempt ends.
     */
    override fun onFinish() {}

}
