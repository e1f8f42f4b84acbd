/*
 * Passes a loaded config source and its app-uninstall settings to onAwemeUninstalled, then stops
 * the flow's loading timer; a null loadingController skips the stop.
 */
package com.ss.android.dypay.activity.cashier

import com.ss.android.dypay.activity.cashier.PayInfoManagerImpl.ConfigSource
import com.ss.android.dypay.base.config.AppUninstallConfig

internal class ConfigSourceLoadedHandler(private val flow: PayFlowPresenter) : (ConfigSource, AppUninstallConfig?) -> Unit {
    override fun invoke(configSource: ConfigSource, appUninstallConfig: AppUninstallConfig?) {
        PayFlowPresenter.onAwemeUninstalled(flow, configSource, appUninstallConfig)
        flow.loadingController?.stopTimer()
    }
}
