/*
 * Runs one poll step. It reads the top activity of the first app task that has one and classifies
 * it. It then either reports a result or posts a fresh poller after intervalMs. Ignored and
 * foreign packages end the run at once, while misses repeat until maxDetectCount.
 */
package com.ss.android.dypay.activity.cashier.topactivity

import android.app.ActivityManager
import android.content.Context
import android.os.Build

/**
 * Checks the top activity of the app's tasks and reschedules itself until
 * a result is found or the maximum number of checks is reached.
 */
class TopActivityPoller(val detector: TopActivityDetector) : Runnable {
    override fun run() {
        if (detector.cancelled) {
            return
        }
        val context = detector.context
        // Below API 23 (M), or when reading the tasks throws, no component is found, so the check
        // counts as a miss.
        val topComponent = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                activityManager?.appTasks
                    ?.firstOrNull { it.taskInfo.topActivity != null }
                    ?.taskInfo
                    ?.topActivity
            } catch (e: Exception) {
                null
            }
        } else {
            null
        })
        val packageName = topComponent?.packageName
        val isIgnored = (packageName != null && packageName.isNotEmpty()
                && detector.ignorePackages.contains(packageName))
        // A component counts as detected only when its package is non-empty, differs from this
        // app's own package and is not ignored.
        val isDetected = (packageName != null && packageName.isNotEmpty()
                && packageName != context.packageName
                && !isIgnored)
        val detectResult = when {
            isIgnored -> detector.createResult(isDetected = false, topComponent = topComponent)
            isDetected -> detector.createResult(isDetected = true, topComponent = topComponent)
            else -> {
                if (detector.cancelled) {
                    null
                } else {
                    // Only misses are counted here. For example, with maxDetectCount 3 the third
                    // miss reports isDetected false and posts no further poll.
                    detector.detectCount += 1
                    if (detector.detectCount >= detector.maxDetectCount) {
                        detector.createResult(isDetected = false, topComponent = topComponent)
                    } else {
                        if (!detector.cancelled) {
                            detector.handler.postDelayed(TopActivityPoller(detector), detector.intervalMs)
                        }
                        null
                    }
                }
            }
        }
        // The result stays null whenever another poll was posted or the run was cancelled, so
        // nothing is reported in those cases.
        detectResult?.let { detector.onResult(it) }
    }
}
