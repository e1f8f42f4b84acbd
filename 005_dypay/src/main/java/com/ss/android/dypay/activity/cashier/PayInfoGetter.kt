/*
 * Returns the flow's current config settings, or null when no config is available.
 */
package com.ss.android.dypay.activity.cashier

import com.ss.android.dypay.base.config.OptSettings

internal class PayInfoGetter(private val flow: PayFlowPresenter) : () -> OptSettings? {
    override fun invoke(): OptSettings? {
        return flow.payModel.getConfig()?.settings
    }
}
