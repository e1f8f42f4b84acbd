package com.ss.android.dypay.activity.cashier.presenter

import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.ss.android.dypay.activity.cashier.topactivity.Cancellable
import com.ss.android.dypay.activity.cashier.topactivity.NoopTask
import com.ss.android.dypay.activity.cashier.topactivity.TopActivityDetector
import com.ss.android.dypay.activity.cashier.topactivity.TopActivityPoller
import com.ss.android.dypay.activity.cashier.topactivity.DetectResult as TopActivityResult
import com.ss.android.dypay.base.config.PageClassifier

/**
 * 异常页面检测器
 *
 * 封装启动前延迟、单次检测、清理资源。不负责重试、上报、回调分发。
 */
class UnexpectedPageDetector(
    /** 用于获取 ApplicationContext 的上下文 */
    private val context: Context,
    /** 目标包名集合，检测时忽略这些包 */
    private val targetPackages: Set<String>,
    /** 是否已终止（用于回调短路、检测短路） */
    val isTerminated: () -> Boolean,
    /** 获取异常页面配置，用于按类名分类 */
    private val unexpectedPageConfigProvider: () -> PageClassifier
) {

    class DetectResult(
        /** 是否检测到异常页面（非目标包） */
        val isUnexpected: Boolean,
        /** 解析后的包名/类名；未检测到异常时可能为 null */
        val componentName: ComponentName?,
        /** 累计检测次数（0 为 early exit） */
        val detectCount: Int,
        /** 检测耗时（ms） */
        val detectDurationMs: Long,
        /** 异常页面类型；未异常时为 "other" */
        val unexpectedPageType: String,
        /** 配置分类结果附带的标记（不保存）；未异常时为 false */
        isMatched: Boolean
    ) {
        /** 当前顶层类名，供日志/记录使用；componentName 为 null 时为 "" */
        val className: String
            get() = componentName?.className ?: ""
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    /** 延迟调度任务 */
    private var delayedRunnable: Runnable? = null
    /** 当前未使用 */
    private var pendingTask: Cancellable? = null
    /** 当前检测任务（轮询或 API < 23 时的 NoopTask） */
    var detectTask: Cancellable? = null
    /** 重试任务句柄，由 [RetryDetection] 写入，cleanup 时一并取消 */
    var retryTask: Cancellable? = null

    /**
     * 延迟后启动一轮异常页面检测。
     *
     * 内部会取消上次检测与重试句柄，再经 [mainHandler] 延迟 [delayMs] 后调用 [performOneDetection]，
     * 结果经 [onResult] 回调。
     *
     * @param delayMs 延迟毫秒
     * @param onResult 检测结果回调
     */
    fun scheduleDetection(delayMs: Long, onResult: (DetectResult) -> Unit) {
        cleanup()
        val runnable = Runnable {
            delayedRunnable = null
            if (isTerminated()) return@Runnable
            detectTask = performOneDetection(1, 0L, onResult)
        }
        delayedRunnable = runnable
        mainHandler.postDelayed(runnable, delayMs.coerceAtLeast(0))
    }

    /**
     * 取消延迟回调、检测任务、重试句柄；供外部在销毁或重新调度时调用。
     */
    fun cleanup() {
        delayedRunnable?.let { mainHandler.removeCallbacks(it); delayedRunnable = null }
        detectTask?.cancel(); detectTask = null
        retryTask?.cancel(); retryTask = null
    }

    /**
     * 单次检测：启动 [TopActivityDetector] 轮询，回调前记录 isUnexpected 并加 !isTerminated() 防护。
     *
     * @param maxDetectCount 最大检测次数
     * @param intervalMs 轮询间隔（ms）
     * @param onResult 检测结果回调
     * @return 当前运行的 [Cancellable]；未运行时 null
     */
    fun performOneDetection(
        maxDetectCount: Int,
        intervalMs: Long,
        onResult: (DetectResult) -> Unit
    ): Cancellable? {
        val sdkInt = Build.VERSION.SDK_INT
        if (sdkInt < Build.VERSION_CODES.M || isTerminated()) {
            onResult(buildResult(isUnexpected = false, componentName = null, detectCount = 0, detectDurationMs = 0))
            return null
        }
        val appContext = context.applicationContext
        val onDetected: (TopActivityResult) -> Unit = { result ->
            val isUnexpected = result.isDetected && !isTerminated()
            onResult(buildResult(
                isUnexpected = isUnexpected,
                componentName = result.topComponent,
                detectCount = result.detectCount,
                detectDurationMs = result.durationMs
            ))
        }
        val appCtx = appContext.applicationContext
        if (sdkInt < Build.VERSION_CODES.M) {
            onDetected(TopActivityResult(false, null, 0, 0L))
            return NoopTask()
        }
        val detector = TopActivityDetector(appCtx, targetPackages, maxDetectCount, intervalMs, onDetected)
        // 重置计数与起始时间后，延迟发起首次检查
        detector.detectCount = 0
        detector.cancelled = false
        detector.startTime = System.currentTimeMillis()
        if (!detector.cancelled) {
            detector.handler.postDelayed(TopActivityPoller(detector), detector.intervalMs)
        }
        return detector
    }

    /**
     * 构造 [DetectResult]：isUnexpected 时用配置分类 className 并写入 unexpectedPageType。
     */
    private fun buildResult(
        isUnexpected: Boolean,
        componentName: ComponentName?,
        detectCount: Int,
        detectDurationMs: Long
    ): DetectResult {
        if (!isUnexpected) {
            return DetectResult(
                isUnexpected = false,
                componentName = componentName,
                detectCount = detectCount,
                detectDurationMs = detectDurationMs,
                unexpectedPageType = PageClassifier.TYPE_OTHER,
                isMatched = false
            )
        }
        val classification = unexpectedPageConfigProvider().classify(componentName?.className)
        return DetectResult(
            isUnexpected = true,
            componentName = componentName,
            detectCount = detectCount,
            detectDurationMs = detectDurationMs,
            unexpectedPageType = classification.type,
            isMatched = classification.guideEnabled
        )
    }

    companion object
}
