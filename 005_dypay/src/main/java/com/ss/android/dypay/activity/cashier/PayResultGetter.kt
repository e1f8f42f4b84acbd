package com.ss.android.dypay.activity.cashier

internal class PayResultGetter(
    private val flow: PayFlowPresenter
) : () -> Boolean {
    /**
     * Returns isCreditScene, read on every call.
     */
    override fun invoke(): Boolean = PayFlowPresenter.isCreditScene(flow)
}
