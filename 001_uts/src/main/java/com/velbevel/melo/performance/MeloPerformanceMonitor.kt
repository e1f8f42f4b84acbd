/*
 * Collects release performance diagnostics once install runs from application startup. A
 * background watchdog pings the main thread and logs its stack when a ping stays unanswered.
 * Per-activity frame-metrics listeners feed slow frames into two-second aggregate reports on a
 * shared handler thread. A separate daemon thread streams logcat and copies matching lines to a
 * size-rotated file. Started-activity counts and ping timestamps are shared through atomics, and
 * frame counters through frameLock.
 */
package com.velbevel.melo.performance

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.FrameMetrics
import android.view.Window
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.WeakHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Release diagnostics that write short, aggregated performance logs: slow frame
 * summaries, main thread stall stacks and a filtered logcat copy on disk.
 */
object MeloPerformanceMonitor : Application.ActivityLifecycleCallbacks {
    private const val TAG = "MELO_PERF"
    /**
     * 50 ms in nanoseconds, matching the unit FrameMetrics durations are reported in.
     */
    private const val SLOW_FRAME_THRESHOLD_NS = 50_000_000L
    private const val FRAME_REPORT_INTERVAL_MS = 2_000L
    private const val MAIN_CHECK_INTERVAL_MS = 250L
    private const val MAIN_STALL_THRESHOLD_MS = 200L
    private const val MAIN_STACK_LOG_INTERVAL_MS = 1_000L

    private val mainHandler = Handler(Looper.getMainLooper())
    private val startedActivities = AtomicInteger(0)
    /**
     * Uptime of the outstanding main-thread ping, or 0 when none is pending; the watchdog sets it
     * and the posted runnable clears it.
     */
    private val pendingMainPingAt = AtomicLong(0L)
    private val lastMainStackLogAt = AtomicLong(0L)
    /**
     * Weak keys keep the map from holding destroyed activities, and all access synchronizes on the
     * map because WeakHashMap itself is unsynchronized.
     */
    private val frameListeners = WeakHashMap<Activity, Window.OnFrameMetricsAvailableListener>()

    private var frameHandlerThread: HandlerThread? = null
    private var frameHandler: Handler? = null
    /**
     * Guards lazy frame handler creation and the slow-frame window counters below.
     */
    private val frameLock = Any()
    private var slowFrameCount = 0
    private var maxFrameDurationNs = 0L
    private var totalSlowFrameDurationNs = 0L
    /**
     * Zero means no window is open; the next slow frame opens one.
     */
    private var frameWindowStartMs = 0L

    fun install(application: Application) {
        application.registerActivityLifecycleCallbacks(this)
        startMainThreadWatchdog()
        startLocalcat(application)
        Log.w(TAG, "enabled version=2 thresholds=frame:${SLOW_FRAME_THRESHOLD_NS / 1_000_000}ms,main:${MAIN_STALL_THRESHOLD_MS}ms localcat=ANR,nSyncAndDrawFrame")
    }

    private fun startMainThreadWatchdog() {
        // The daemon thread means the watchdog never keeps the process alive on its own.
        Executors.newSingleThreadScheduledExecutor {
            Thread(it, "melo-main-watchdog").apply { isDaemon = true }
        }.scheduleAtFixedRate({
            // With nothing started the app is in the background, so any pending ping is dropped
            // rather than reported as a stall on return.
            if (startedActivities.get() <= 0) {
                pendingMainPingAt.set(0L)
                return@scheduleAtFixedRate
            }
            val now = SystemClock.uptimeMillis()
            val pending = pendingMainPingAt.get()
            if (pending == 0L) {
                if (pendingMainPingAt.compareAndSet(0L, now)) {
                    // The runnable clears only its own timestamp, so a stale runnable cannot
                    // cancel a newer ping.
                    mainHandler.post { pendingMainPingAt.compareAndSet(now, 0L) }
                }
                return@scheduleAtFixedRate
            }

            // Example: ping posted at 1000, main thread still busy at the 1250 tick, giving 250
            // ms, which passes the 200 ms threshold.
            val stalledMs = now - pending
            val lastLogAt = lastMainStackLogAt.get()
            // The compare-and-set throttles stack logging to at most one per second even across
            // overlapping ticks.
            if (stalledMs >= MAIN_STALL_THRESHOLD_MS &&
                now - lastLogAt >= MAIN_STACK_LOG_INTERVAL_MS &&
                lastMainStackLogAt.compareAndSet(lastLogAt, now)
            ) {
                // Captures where the main thread is at this moment, which may be after the work
                // that caused the stall.
                val stack = Looper.getMainLooper().thread.stackTrace
                    .joinToString(separator = "\n  at ")
                Log.w(TAG, "main_stall=${stalledMs}ms\n  at $stack")
            }
        }, MAIN_CHECK_INTERVAL_MS, MAIN_CHECK_INTERVAL_MS, TimeUnit.MILLISECONDS)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Frame metrics listeners need API 24.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return
        val handler = ensureFrameHandler()
        val listener = Window.OnFrameMetricsAvailableListener { _, frameMetrics, dropCount ->
            recordFrame(frameMetrics, dropCount)
        }
        synchronized(frameListeners) { frameListeners[activity] = listener }
        // Callbacks run on the shared frame handler thread, so recordFrame runs off the main
        // thread.
        activity.window.addOnFrameMetricsAvailableListener(listener, handler)
    }

    override fun onActivityStarted(activity: Activity) {
        startedActivities.incrementAndGet()
    }

    override fun onActivityResumed(activity: Activity) = Unit

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) {
        // Clamped at zero so stops outnumbering starts never make the count negative.
        startedActivities.updateAndGet { (it - 1).coerceAtLeast(0) }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return
        val listener = synchronized(frameListeners) { frameListeners.remove(activity) }
        if (listener != null) activity.window.removeOnFrameMetricsAvailableListener(listener)
    }

    private fun ensureFrameHandler() =
        synchronized(frameLock) {
            // Created once and reused for every activity; the lock keeps concurrent creates from
            // starting two threads.
            frameHandler ?: HandlerThread("melo-frame-metrics").also {
                it.start()
                frameHandlerThread = it
                frameHandler = Handler(it.looper)
            }.let { frameHandler!! }
        }

    private fun recordFrame(frameMetrics: FrameMetrics, droppedSinceLastInvocation: Int) {
        val durationNs = frameMetrics.getMetric(FrameMetrics.TOTAL_DURATION)
        // A frame counts when it is slow or when frames were dropped since the last callback, even
        // if this one was fast.
        if (durationNs < SLOW_FRAME_THRESHOLD_NS && droppedSinceLastInvocation <= 0) return

        val now = SystemClock.uptimeMillis()
        synchronized(frameLock) {
            if (frameWindowStartMs == 0L) frameWindowStartMs = now
            slowFrameCount += 1
            totalSlowFrameDurationNs += durationNs
            maxFrameDurationNs = maxOf(maxFrameDurationNs, durationNs)
            // Example: slow frames at 0, 800 and 2100 ms in one window; only the third reports,
            // with slow_frames=3.
            if (now - frameWindowStartMs < FRAME_REPORT_INTERVAL_MS) return
            // Integer division: 180 ms total over 3 frames gives avg=60ms.
            val avgMs = if (slowFrameCount == 0) 0L else totalSlowFrameDurationNs / slowFrameCount / 1_000_000
            // The "last" breakdown describes only the frame that closed the window.
            Log.w(
                TAG,
                "slow_frames=$slowFrameCount avg=${avgMs}ms " +
                    "max=${maxFrameDurationNs / 1_000_000}ms " +
                    "last={draw:${frameMetrics.getMetric(FrameMetrics.DRAW_DURATION) / 1_000_000}ms," +
                    "sync:${frameMetrics.getMetric(FrameMetrics.SYNC_DURATION) / 1_000_000}ms," +
                    "issue:${frameMetrics.getMetric(FrameMetrics.COMMAND_ISSUE_DURATION) / 1_000_000}ms," +
                    "swap:${frameMetrics.getMetric(FrameMetrics.SWAP_BUFFERS_DURATION) / 1_000_000}ms} " +
                    "callbackDrops=$droppedSinceLastInvocation"
            )
            // Starts the next window at this frame and clears its totals.
            frameWindowStartMs = now
            slowFrameCount = 0
            totalSlowFrameDurationNs = 0L
            maxFrameDurationNs = 0L
        }
    }

    private const val LOCALCAT_TAG = "MELO_LOCALCAT"
    private const val LOCALCAT_MAX_BYTES = 2 * 1024 * 1024L
    private val localcatStarted = AtomicBoolean(false)

    private fun startLocalcat(application: Application) {
        // Ensures a single collector thread per process even if install runs again.
        if (!localcatStarted.compareAndSet(false, true)) return
        Thread {
            val logDir = File(application.filesDir, "melo-localcat").apply { mkdirs() }
            val logFile = File(logDir, "anr_frame.log")
            runCatching {
                // With -T 1 logcat starts at the most recent line and keeps streaming; stderr is
                // merged so errors flow through the same reader.
                val process = ProcessBuilder("logcat", "-v", "threadtime", "-T", "1")
                    .redirectErrorStream(true)
                    .start()
                try {
                    // Blocks reading for as long as logcat produces output, so this thread lives
                    // with the child process.
                    BufferedReader(InputStreamReader(process.inputStream)).useLines { lines ->
                        lines.forEach { line ->
                            if (line.contains("ANR", ignoreCase = true) ||
                                line.contains("nSyncAndDrawFrame")
                            ) appendLocalcatLine(logFile, line)
                        }
                    }
                } finally {
                    // Ensures the child process is not left running when reading ends or throws.
                    process.destroy()
                }
            }.onFailure { Log.w(LOCALCAT_TAG, "collector stopped: ${it.javaClass.simpleName}") }
        }.apply {
            name = "melo-localcat"
            isDaemon = true
        }.start()
    }

    private fun appendLocalcatLine(logFile: File, line: String) {
        // Write errors are swallowed so one failed append does not stop the collector loop.
        runCatching {
            // Keeps only the current file and one previous file; since size is checked before
            // appending, the current file can exceed 2 MiB by one line.
            if (logFile.length() > LOCALCAT_MAX_BYTES) {
                val old = File(logFile.parentFile, "anr_frame.previous.log")
                if (old.exists()) old.delete()
                logFile.renameTo(old)
            }
            // Each line is prefixed with wall-clock milliseconds, and the file is opened and
            // closed per append.
            logFile.appendText("${System.currentTimeMillis()} $line\n")
        }
    }
}
