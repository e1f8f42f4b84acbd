/*
 * Holds the state that one top-activity polling run shares: the main-looper handler that polls are
 * posted to, the miss counter, the start time and the cancel flag.
 */
package com.ss.android.dypay.activity.cashier.topactivity

import android.content.ComponentName
import android.content.Context
import android.os.Handler
import android.os.Looper

class TopActivityDetector(
    val context: Context,
    val ignorePackages: Set<String>,
    val maxDetectCount: Int,
    val intervalMs: Long,
    val onResult: (DetectResult) -> Unit
) : Cancellable {

    val handler = Handler(Looper.getMainLooper())
    var detectCount = 0
    var startTime = 0L
    @Volatile
    var cancelled = false

    /**
     * Reports detectCount plus one and the milliseconds elapsed since startTime.
     */
    fun createResult(isDetected: Boolean, topComponent: ComponentName?): DetectResult {
        return DetectResult(
            isDetected = isDetected,
            topComponent = topComponent,
            detectCount = detectCount + 1,
            durationMs = System.currentTimeMillis() - startTime
        )
    }

    /**
     * Sets the volatile flag that the poller checks, then drops every pending post on the handler.
     */
    override fun cancel() {
        cancelled = true
        handler.removeCallbacksAndMessages(null)
    }
}
