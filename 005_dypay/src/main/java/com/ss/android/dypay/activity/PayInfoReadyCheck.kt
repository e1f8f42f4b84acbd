package com.ss.android.dypay.activity

import com.ss.android.dypay.base.CommonParams
import com.ss.android.dypay.base.config.SdkConfigManager

/**
 * Returns true when there are no current params, no config for them, or forceGuide is true. It
 * returns false only when a config exists and forceGuide is false or null.
 */
internal object PayInfoReadyCheck : () -> Boolean {
    override fun invoke(): Boolean {
        val config = CommonParams.current
        val settingsConfig = config?.let { SdkConfigManager.instance.getConfig(it.partnerId, it.appId) }
        return config == null || settingsConfig == null || settingsConfig.settings.forceGuide == true
    }
}
