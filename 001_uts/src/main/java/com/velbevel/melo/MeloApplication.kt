/*
 * Extends the base application startup by registering a splash lifecycle callback and then
 * installing the performance monitor.
 */
package com.velbevel.melo

import com.velbevel.melo.performance.MeloPerformanceMonitor
import com.velbevel.melo.splash.SplashCenterCropInstaller
import io.dcloud.application.DCloudApplication

class MeloApplication : DCloudApplication() {
    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(SplashCenterCropInstaller())
        MeloPerformanceMonitor.install(this)
    }
}
