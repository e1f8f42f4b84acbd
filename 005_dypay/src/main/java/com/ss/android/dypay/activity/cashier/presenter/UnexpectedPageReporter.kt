package com.ss.android.dypay.activity.cashier.presenter

import com.ss.android.dypay.base.CommonParams
import com.ss.android.dypay.base.event.EventLogger
import org.json.JSONObject

/**
 * 异常页面检测结果上报
 *
 * 若 isUnexpected 为 true 且未终止，在 CommonParams 写入 out_unexpected_page、unexpected_page_info、
 * unexpected_page_type，并通过 EventLogger 上报检测详情，detail 中带 unexpected_page_type，之后回调 callback。
 */
class UnexpectedPageReporter(
    private val detector: UnexpectedPageDetector,
    private val callback: (UnexpectedPageDetector.DetectResult) -> Unit
) : (UnexpectedPageDetector.DetectResult) -> Unit {

    override fun invoke(result: UnexpectedPageDetector.DetectResult) {
        if (result.isUnexpected && !detector.isTerminated()) {
            CommonParams.current?.params?.put("out_unexpected_page", "1")
            CommonParams.current?.params?.put("unexpected_page_info", result.className)
            CommonParams.current?.params?.put("unexpected_page_type", result.unexpectedPageType)

            EventLogger.sendEvent(
                "",
                JSONObject().apply {
                    try { put("package_name", result.componentName?.packageName ?: "") } catch (e: Exception) {}
                    try { put("class_name", result.className) } catch (e: Exception) {}
                    try { put("unexpected_page_type", result.unexpectedPageType) } catch (e: Exception) {}

                    try { put("detect_count", result.detectCount) } catch (e: Exception) {}
                    try { put("detect_duration_ms", result.detectDurationMs) } catch (e: Exception) {}
                }
            )
            callback(result)
        }
    }
}
