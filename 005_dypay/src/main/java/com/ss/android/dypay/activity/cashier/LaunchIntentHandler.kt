/*
 * Forwards a launch result Intent unchanged to the flow's onActivityPayResult.
 */
package com.ss.android.dypay.activity.cashier

import android.content.Intent

internal class LaunchIntentHandler(private val flow: PayFlowPresenter) : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        flow.onActivityPayResult(intent)
    }
}
