package com.ss.android.dypay.activity.cashier

import com.ss.android.dypay.base.config.GuideConfig2

internal class PayInfoGetter(private val flow: PayFlowPresenter) : () -> GuideConfig2? {
    /**
     * Returns null when no config is available.
     */
    override fun invoke(): GuideConfig2? {
        return flow.payModel.getPayChannel()?.settings
    }
}
