/*
 * Turns a detection result into a guide on the given activity. canShowResult gates it,
 * showWithDelay runs show at once or later on the main thread, and show draws the banner through
 * GuideOverlayManager, stamps lastShownAt and schedules another detection. dismiss cancels a
 * queued show, removes the banner and can stop detection; release does that and then resets.
 * lastShownAt lives in the companion, so the interval spans every controller in the process.
 */
package com.ss.android.dypay.activity.cashier.presenter

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.ss.android.dypay.activity.cashier.PayInfoManagerImpl.LaunchMode
import com.ss.android.dypay.base.config.GuideConfig
import com.ss.android.dypay.base.config.OptSettings

/**
 * Shows the guide while a foreign page (an app-jump confirmation, a chooser...) stands between the
 * cashier and the Douyin app, and takes it away once that page is gone.
 */
class GuideFlowController(
    private val activity: Activity,
    val detector: UnexpectedPageDetector,
    val guideOverlayManager: GuideOverlayManager,
    val optSettingsProvider: () -> OptSettings?,
    private val isStartSuccess: () -> Boolean,
    private val isCreditScene: () -> Boolean
) {
    /** The launch whose detection result waits for the settings. */
    var currentScene: LaunchMode? = null
    var lastResult: UnexpectedPageDetector.DetectResult? = null
    var waitStartTime = 0L
    var flowStartTime = 0L

    /**
     * A main-looper handler, so delayed shows run on the UI thread, where views may be added.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var pendingShow: Runnable? = null

    /**
     * A guide is shown for a foreign page whose type the settings guide, unless the guide is
     * disabled, the Douyin app has started, or the last guide is younger than the interval.
     */
    fun canShowResult(settings: OptSettings, scene: LaunchMode, result: UnexpectedPageDetector.DetectResult): Boolean {
        val config = settings.guideOverlayConfig
        if (config.strategy == GuideConfig.STRATEGY_DISABLED || !result.isUnexpected || isStartSuccess()) {
            return false
        }
        // The foreign page's class name picks its config entry; entries without guideEnabled get
        // no guide.
        if (!settings.unexpectedPageConfig.classify(result.className).guideEnabled) {
            return false
        }
        // For example, with a 30-second interval and the last guide 20 s ago, 20000 < 30000 and no
        // guide is shown; a lastShownAt of 0 lets the first guide through.
        return System.currentTimeMillis() - lastShownAt >= config.guideIntervalSeconds * 1000L
    }

    /**
     * Clears only the flow fields; a pending show and a visible guide are left for dismiss to
     * handle.
     */
    fun reset() {
        currentScene = null
        lastResult = null
        waitStartTime = 0L
        flowStartTime = 0L
    }

    fun showWithDelay(scene: LaunchMode, delayMs: Long, result: UnexpectedPageDetector.DetectResult, immediate: Boolean) {
        // A newer call replaces any queued show, even when this one runs at once.
        pendingShow?.let { handler.removeCallbacks(it) }
        val task = Runnable {
            pendingShow = null
            show()
        }
        if (immediate || delayMs <= 0) {
            task.run()
        } else {
            pendingShow = task
            handler.postDelayed(task, delayMs)
        }
    }

    private fun show() {
        // Checked again at run time, because the activity may have finished or the launch may have
        // succeeded during the delay.
        if (activity.isFinishing || isStartSuccess()) return
        // Without settings, a default GuideConfig supplies the texts.
        val config = optSettingsProvider()?.guideOverlayConfig ?: GuideConfig()
        if (isCreditScene()) {
            guideOverlayManager.show(config.signTitle, config.signDesc)
        } else {
            guideOverlayManager.show(config.payTitle, config.payDesc)
        }
        lastShownAt = System.currentTimeMillis()
        // Checked again while the page stays on top; the guide goes with it.
        detector.scheduleDetection(200L, RetryDetection(detector, { it.isUnexpected }, { dismiss("unexpected_gone", false) }))
    }

    /**
     * Takes the guide away; with stopDetection, the page checks stop too.
     */
    fun dismiss(reason: String, stopDetection: Boolean) {
        pendingShow?.let { handler.removeCallbacks(it) }
        pendingShow = null
        guideOverlayManager.dismiss(reason)
        if (stopDetection) {
            detector.cleanup()
        }
    }

    fun release() {
        dismiss("release", true)
        reset()
    }

    companion object {
        /** When the last guide was shown in this process. */
        var lastShownAt = 0L
    }
}
