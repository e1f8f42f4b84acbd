package com.ss.android.dypay.activity.cashier.presenter

/**
 * 异常页面重试检测
 *
 * 通过 callback 判定是否需重试；callback 返回 true 时重新调度一轮检测，返回 false 时停止并执行 onNotRetry。
 */
class RetryDetection(
    private val detector: UnexpectedPageDetector,
    private val callback: (UnexpectedPageDetector.DetectResult) -> Boolean,
    private val onNotRetry: () -> Unit
) : (UnexpectedPageDetector.DetectResult) -> Unit {

    override fun invoke(result: UnexpectedPageDetector.DetectResult) {
        if (callback(result)) {
            detector.retryTask = detector.performOneDetection(
                maxDetectCount = 1,
                intervalMs = 200L,
                onResult = RetryDetection(detector, callback, onNotRetry)
            )
        } else {
            detector.retryTask = null
            onNotRetry()
        }
    }
}
