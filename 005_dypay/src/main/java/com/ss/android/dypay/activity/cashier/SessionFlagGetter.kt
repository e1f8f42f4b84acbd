/*
 * Reads the flow's startSuccess flag fresh on each call.
 */
package com.ss.android.dypay.activity.cashier

internal class SessionFlagGetter(private val flow: PayFlowPresenter) : () -> Boolean {
    override fun invoke(): Boolean = flow.startSuccess
}
