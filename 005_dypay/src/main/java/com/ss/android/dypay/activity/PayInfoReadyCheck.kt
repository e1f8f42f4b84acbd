package com.ss.android.dypay.activity

import com.ss.android.dypay.base.CommonParams
import com.ss.android.dypay.base.config.SdkConfigManager

/**
 * Returns true when there are no current params, no config for them, or
 * enableH5VideoCapturePermissionDialog is true. It returns false only when a config exists and
 * enableH5VideoCapturePermissionDialog is false or null.
 */
internal object PayInfoReadyCheck : () -> Boolean {
    override fun invoke(): Boolean {
        val config = CommonParams.current
        val settingsConfig = config?.let { SdkConfigManager.instance.getConfig(it.merchantId, it.appId) }
        return config == null || settingsConfig == null || settingsConfig.settings.enableH5VideoCapturePermissionDialog == true
    }
}
