/*
 * Takes the unexpected-page detection result and stores it on the presenter. It then lets the
 * guide flow decide whether to show its overlay. For a NORMAL launch it also starts the pay-info
 * request, but only once. The settings provider is read on every call, and a null value or a
 * refusal from canShowResult shows nothing.
 */
package com.ss.android.dypay.activity.cashier

import com.ss.android.dypay.activity.cashier.presenter.UnexpectedPageDetector

class ResultLambda(
    val cashier: PayFlowPresenter,
    val scene: PayInfoManagerImpl.LaunchMode,
    val startTime: Long
) : (UnexpectedPageDetector.DetectResult) -> Unit {
    override fun invoke(result: UnexpectedPageDetector.DetectResult) {
        cashier.detectResult = result
        val guideFlow = cashier.guideFlow
        if (guideFlow != null) {
            val currentTimeMillis = System.currentTimeMillis()
            // Only a NORMAL launch records scene, result and timings on the guide flow; other scenes
            // leave the earlier state in place.
            if (scene == PayInfoManagerImpl.LaunchMode.NORMAL) {
                guideFlow.currentScene = scene
                guideFlow.lastResult = result
                guideFlow.waitStartTime = startTime
                guideFlow.flowStartTime = currentTimeMillis
            }
            val optSettings = guideFlow.optSettingsProvider.invoke()
            if (optSettings != null && guideFlow.canShowResult(optSettings, scene, result)) {
                if (scene == PayInfoManagerImpl.LaunchMode.NORMAL) {
                    // Only a NORMAL launch resets the guide flow before the overlay is shown.
                    guideFlow.reset()
                }
                val overlayConfig = optSettings.guideOverlayConfig
                var delayMs = overlayConfig.firstGuideDelayMs
                // An H5 launch shows the guide at once, while the other scenes wait the configured
                // first-guide delay.
                if (scene == PayInfoManagerImpl.LaunchMode.H5) {
                    delayMs = 0
                }
                guideFlow.showWithDelay(scene, delayMs, result, false)
            }
        }
        // The flag is set before the request starts, so a later NORMAL result does not request pay
        // info a second time.
        if (scene == PayInfoManagerImpl.LaunchMode.NORMAL && !cashier.payInfoRequested) {
            cashier.payInfoRequested = true
            // The first parameter keeps its default value
            cashier.requestPayInfo(checkFresh = true, callback = PayFlowStepRunner(cashier))
        }
    }
}
