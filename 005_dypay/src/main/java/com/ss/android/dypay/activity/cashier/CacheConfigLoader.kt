/*
 * Applies the cached config's app-uninstall settings, possibly null, to the flow as the CACHE
 * source, then stops the loading timer.
 */
package com.ss.android.dypay.activity.cashier

import com.ss.android.dypay.activity.cashier.PayInfoManagerImpl.ConfigSource

internal class CacheConfigLoader(private val flow: PayFlowPresenter) : () -> Unit {
    override fun invoke() {
        val config = flow.payModel.getConfig()
        PayFlowPresenter.onAwemeUninstalled(flow, ConfigSource.CACHE, config?.appUninstallConfig)
        flow.loadingController?.stopTimer()
    }
}
