/*
 * Decides, after a flow step ends, whether the guide flow shows its pending result or is reset.
 * The result is shown only for a successful NORMAL scene with a lastResult and settings that pass
 * canShowResult, and only within 3000 ms of waitStartTime.
 */
package com.ss.android.dypay.activity.cashier

import com.ss.android.dypay.activity.cashier.PayInfoManagerImpl.LaunchMode

internal class PayFlowStepRunner(private val flow: PayFlowPresenter) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        val guideFlow = flow.guideFlow
        val scene = guideFlow?.currentScene

        // On failure, or with no guide flow or scene, the guide flow is left untouched.
        if (!success || guideFlow == null || scene == null) return

        val pendingResult = guideFlow.lastResult
        if (scene == LaunchMode.NORMAL && pendingResult != null) {
            guideFlow.optSettingsProvider.invoke()?.let { settings ->
                if (guideFlow.canShowResult(settings, scene, pendingResult)) {
                    val now = System.currentTimeMillis()
                    // 等待超过 3 秒则不再展示结果
                    if (now - guideFlow.waitStartTime <= 3000L) {
                        // The delay counts from flowStartTime: with firstGuideDelayMs 1500 and 600
                        // ms elapsed, waitDelay is 900, and a waitDelay of zero or less is passed
                        // as the show-now flag.
                        val normalDelay = if (scene != LaunchMode.H5) settings.guideOverlayConfig.firstGuideDelayMs else 0L
                        val elapsed = now - guideFlow.flowStartTime
                        val waitDelay = normalDelay - elapsed

                        guideFlow.reset()
                        guideFlow.showWithDelay(scene, waitDelay, pendingResult, waitDelay <= 0)
                    } else {
                        guideFlow.reset()
                    }
                }
            }
        } else {
            guideFlow.reset()
        }
    }
}
