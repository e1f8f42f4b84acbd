/*
 * Carries the outcome of one top-activity detection: the result, the component found, the count
 * and the elapsed time.
 */
package com.ss.android.dypay.activity.cashier.topactivity

import android.content.ComponentName

data class DetectResult(
    val isDetected: Boolean,
    val topComponent: ComponentName?,
    val detectCount: Int,
    val durationMs: Long
) {
    override fun toString(): String =
        "Result(isDetected=$isDetected, topComponent=$topComponent, detectCount=$detectCount, durationMs=$durationMs)"
}
