/*
 * Returns the config's unexpectedPageConfig, or a new default PageClassifier when the config or
 * settings are missing.
 */
package com.ss.android.dypay.activity.cashier

import com.ss.android.dypay.base.config.PageClassifier

internal class PayExtraInfoGetter(private val flow: PayFlowPresenter) : () -> PageClassifier {
    override fun invoke(): PageClassifier {
        return flow.payModel.getConfig()?.settings?.unexpectedPageConfig ?: PageClassifier()
    }
}
