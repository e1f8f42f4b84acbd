package com.ss.android.dypay.activity.heartbeat

import android.os.Bundle
import android.os.CountDownTimer
import com.ss.android.dypay.base.CommonParams
import com.ss.android.dypay.base.config.SettingsConfig
import com.ss.android.dypay.base.event.EventLogger
import org.json.JSONObject

/**
 * 调起后的心跳状态追踪与上报。
 */
class CallHeartbeatTracker(
    private val config: SettingsConfig?
) {
    /** 已发送心跳次数 */
    @JvmField
    var beatCount = 0
    /** 当前上报阶段 */
    var stage: String = "CALLING"

    var countDownTimer: CountDownTimer? = null
    /** 心跳间隔（ms），默认 500 */
    var beatIntervalMs: Long = 500L
    /** 心跳超时（ms），默认 10000 */
    var timeoutMs: Long = 10_000L


    init {
        loadConfig()
    }

    private fun loadConfig() {
        try {
            config?.settings?.heartBeatInterval?.toLongOrNull()?.let { beatIntervalMs = it }
        } catch (e: Throwable) {
            // 间隔读取失败时不再读取超时配置
            return
        }
        try {
            config?.settings?.heartBeatDuration?.toLongOrNull()?.let { timeoutMs = it }
        } catch (e: Throwable) {}
    }

    fun reportBeat(eventCode: String, beatCount: Int? = null, extraParams: String? = null) {
        val detail = JSONObject().apply {
            try { put("", stage) } catch (e: Exception) {}
            try { put("", eventCode) } catch (e: Exception) {}
            beatCount?.let {
                try { put("count", it) } catch (e: Exception) {}
                try { put("beat_duration", it * beatIntervalMs) } catch (e: Exception) {}
            }
            extraParams?.takeIf { it.isNotEmpty() }?.let {
                try { put("extra_params", extraParams) } catch (e: Exception) {}
            }
            try { put("beat_status", if (beatCount != null) 1 else 0) } catch (e: Exception) {}
        }
        EventLogger.sendEvent("", detail)
    }

    /**
     * 根据状态码更新追踪器阶段并上报回调参数。
     *
     * @param statusCode 回调状态码
     * @param responseNotification 回调消息对象
     */
    fun onResult(statusCode: Int, responseNotification: Bundle?): Unit {
        val stopHeartBeat: Boolean = responseNotification?.getBoolean("stopHeartBeat", false) ?: false
        val paramsResult: String = responseNotification?.keySet()?.joinToString("_") { key ->
            key + "=" + responseNotification.get(key)
        } ?: ""
        when (statusCode){
            1000 -> {
                stage = "CALL_SUCCESS"
                CommonParams.current?.params?.put("", "")
                EventLogger.sendProcessEvent("", "", paramsResult, JSONObject().apply {
                    try { put("code", statusCode) } catch (e: Exception) {}
                })
            }
            1001 -> {stage = "PULL_START" }
            1002 -> {stage = "PULL_END" }
            1003 -> {stage = "CASHIER_IMP" }
            else -> {stage = statusCode.toString()}
        }
        reportBeat("", null, paramsResult)

        if (stopHeartBeat){
            stopBeat("DY_NOTIFY_CANCEL", paramsResult)
        }
    }

    /**
     * 取消倒计时。
     *
     * @param reason 取消原因：DY_NOTIFY_CANCEL / ON_ACTIVITY_RESULT_CANCEL / COUNTDOWN_CANCEL / ACTIVITY_DESTROY_CANCEL
     */
    fun stopBeat(reason: String, paramsResult: String?): Unit {
        countDownTimer?.cancel()?.also {
            countDownTimer = null
        } ?: return
        val cancelReasonId = when (reason) {
            "DY_NOTIFY_CANCEL" -> 2
            "COUNTDOWN_CANCEL" -> 3
            "ON_ACTIVITY_RESULT_CANCEL" -> 4
            "ACTIVITY_DESTROY_CANCEL" -> 5
            else -> -1
        }
        val detail = JSONObject().apply {
            try { put("", stage) } catch (e: Exception) {}
            try { put("", beatCount) } catch (e: Exception) {}
            try { put("", cancelReasonId) } catch (e: Exception) {}
            try { put("beat_duration", beatCount * beatIntervalMs) } catch (e: Exception) {}
            paramsResult?.takeIf { it.isNotEmpty() }?.let {
                try { put("extra_params", paramsResult) } catch (e: Exception) {}
            }
        }
        EventLogger.sendEvent("", detail)
    }
}
