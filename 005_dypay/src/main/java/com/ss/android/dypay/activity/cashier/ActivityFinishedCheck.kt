/*
 * True when the host activity is finishing or the flow's start already succeeded.
 */
package com.ss.android.dypay.activity.cashier

internal class ActivityFinishedCheck(private val flow: PayFlowPresenter) : () -> Boolean {
    override fun invoke(): Boolean {
        return flow.payView.getHostActivity().isFinishing || flow.startSuccess
    }
}
