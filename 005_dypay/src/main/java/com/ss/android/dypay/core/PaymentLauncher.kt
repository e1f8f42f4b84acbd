/*
 * Starts a payment. It turns params into a PayRequest, blocks repeated launches, then opens
 * DyPayEntranceActivity with the assembled payInfo JSON. Construction runs addLoginOption and then
 * builds resultCallback. That callback forwards results to the caller, logs a result event tagged
 * with the current order, and may flush logs. startPayment builds the CommonParams order, logs the
 * entrance event and runs isDuplicatedOrder. A duplicate ends in a toast and a blocked result.
 * Otherwise it publishes the callback and order through AppConfig and CommonParams.current, then
 * launches the screen. Duplicate checks share TimestampCache across instances under a lock on its
 * INSTANCE.
 */
package com.ss.android.dypay.core

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.SystemClock
import com.ss.android.dypay.activity.DyPayEntranceActivity
import com.ss.android.dypay.api.DyPayConstant
import com.ss.android.dypay.api.IDyPayResultCallback
import com.ss.android.dypay.base.ActivityStack
import com.ss.android.dypay.base.CommonParams
import com.ss.android.dypay.base.DeviceInfo
import com.ss.android.dypay.base.LogHolder
import com.ss.android.dypay.base.config.RequestParams
import com.ss.android.dypay.base.config.SdkConfigManager
import com.ss.android.dypay.base.config.SettingsConfig
import com.ss.android.dypay.core.PayContext.Companion.copyEncodedParams
import com.ss.android.dypay.base.event.EventLogger
import com.ss.android.dypay.miniapplog.util.AppUtils
import com.ss.android.dypay.model.MapValueReader
import com.ss.android.dypay.model.PayRequest
import com.ss.android.dypay.utils.AppAvailabilityChecker
import com.ss.android.dypay.utils.TimestampCache
import org.json.JSONObject
import java.security.SecureRandom

/**
 * @description: 支付启动器，负责参数拼装、任务分发到 DyPayEntranceActivity
 */
class PaymentLauncher(
    private val activity: Activity?,
    private val params: Map<String, String>?,
    private val callback: IDyPayResultCallback?,
    private val showLoading: Boolean,
    private val outerMode: Boolean,
) {
    /**
     * Null or empty params leave a default PayRequest; otherwise its fields are filled from the
     * map.
     */
    private val payInfo = params?.takeIf { it.isNotEmpty() }?.let { map ->
        PayRequest().also { PayRequest.fillFrom(it, MapValueReader(map)) }
    } ?: PayRequest()

    /**
     * Stays null until startPayment, so a result reported before then is logged without an order.
     */
    private var order: CommonParams? = null
    /**
     * Fetched lazily and shared by addLoginOption and the result callback; whichever needs it
     * first loads it.
     */
    private var payConfig: SettingsConfig? = null
    private val resultCallback: IDyPayResultCallback

    /**
     * Property initializers above run first, so payInfo is ready here. order is still null, so
     * addLoginOption only requests config at construction.
     */
    init {
        addLoginOption()

        // 统一结果回调：回调外部 + 上报 CJ 事件 + 按需 flush 日志
        resultCallback = IDyPayResultCallback { result ->
            callback?.onResult(result)
            // 统一上报 CJ 结果事件
            EventLogger.dispatchEvent(order, "out_wallet_rd_dy_pay_result_callback",
                JSONObject().apply {
                    try { put("code", result["resultCode"]) } catch (_: Exception) {}
                    try { put("msg", result["errorMsg"]) } catch (_: Exception) {}
                }, -1L)
            // 若配置开启了日志上报开关，则立即 flush 日志
            if (payConfig == null) {
                // Loaded on the first result if nothing has cached it yet.
                payConfig = SdkConfigManager
                    .getConfig(payInfo.partnerId, payInfo.appId)
            }
            payConfig?.let {
                // Logs are flushed right away only when the config enables real-time reporting.
                if (it.settings.applogRealTimeReport) {
                    LogHolder.logService?.flush()
                }
            }
        }
    }

    /**
     * 发起支付
     *
     */
    fun startPayment() {
        val payContext = PayContext(activity, params, payInfo)
        val extraParams = mutableMapOf<String, Any?>()
        var partnerId = ""
        var appId = ""

        // 拼装外部透传字段
        payContext.params?.let { requestParams ->
            partnerId = requestParams["partnerid"] ?: ""
            // When params is null, partnerId and appId stay empty and extraParams stays empty.
            appId = requestParams["appid"] ?: ""

            extraParams["outer_pkg_name"] = payContext.activity?.packageName ?: ""
            val appName = payContext.activity?.let { activityRef ->
                try {
                    val packageManager = activityRef.packageManager ?: return@let ""
                    packageManager.getApplicationLabel(
                        packageManager.getApplicationInfo(activityRef.packageName ?: "", PackageManager.GET_META_DATA)
                    )?.toString() ?: ""
                } catch (_: Exception) { "" }
            } ?: ""
            extraParams["outer_app_name"] = appName

            extraParams["prepay_id"] = requestParams["prepayid"] ?: ""
            extraParams["is_auto_mate_x"] = requestParams["is_auto_mate_x"] ?: ""
            extraParams["outer_sdk_version"] = "1.1.0.9"
            extraParams["outer_did"] = DeviceInfo.instance.deviceId
            // A null activity, window manager or display, or any exception, gives rotation 0.
            extraParams["window_rotation"] = try {
                payContext.activity?.windowManager?.defaultDisplay?.rotation ?: 0
            } catch (_: Exception) { 0 }
        }

        // 拼装基础参数
        val baseParams = mutableMapOf<String, String>()
        // An identity encoder is passed and signExcludedKeys is given as extra keys to leave out
        // of baseParams.
        payContext.copyEncodedParams(
            baseParams,
            extraExcludedKeys = PayContext.signExcludedKeys,
            encoder = { it }
        )

        val cjSource = "outer_pay"
        val prepayInfo = payContext.payInfo
        // Takes the first non-empty value of prepayId, preEntrustwebId and payscoreApplyToken.
        val tradeNo = prepayInfo.prepayId.takeIf { it.isNotEmpty() }
            ?: prepayInfo.preEntrustwebId.takeIf { it.isNotEmpty() }
            ?: prepayInfo.payscoreApplyToken.takeIf { it.isNotEmpty() }
            ?: ""

        // With no trade number the id is the time in ms followed by a random number from 0 to 9999
        // with no padding. For example, 5000 and 42 give "500042", so the length varies.
        val orderId = tradeNo.takeIf { it.isNotEmpty() } ?: "${System.currentTimeMillis()}${SecureRandom().nextInt(10000)}"

        order = CommonParams(
            orderId,
            partnerId,
            appId,
            cjSource,
            System.currentTimeMillis(),
            baseParams,
            extraParams
        )

        // 客户端入口 CJ
        EventLogger.apply {
            // Availability is collected before the entrance event is sent.
            collectAvailability(activity)
            dispatchEvent(
                order,
                "out_wallet_cashier_client_entrance_in",
                JSONObject(),
                -1L
            )
        }

        // 重复订单检查
        val isDup = isDuplicatedOrder()
        if (isDup) {
            EventLogger.dispatchEvent(
                order,
                "out_wallet_cashier_client_duplicated_block",
                JSONObject().apply {
                    // Measured against the previous order's wall-clock timestamp. This is null
                    // when no earlier order exists. current is still the old one here because it
                    // is only replaced in the else branch.
                    try { put("invoke_duration", CommonParams.current?.let { lo -> order?.let { it.clientBaseTime - lo.clientBaseTime } }) } catch (_: Exception) {}
                },
                -1L
            )
            // With a null activity no toast is shown, but the blocked result is still delivered.
            activity?.runOnUiThread(RepeatOrderToast(activity))
            // Goes through resultCallback, so the caller gets the duplicate code and the result
            // event is logged against the new order.
            notifyResult(
                DyPayConstant.RESULT_CODE_DUPLICATED_BLOCK.toString(),
                "重复订单，取消唤起",
                ""
            )
        } else {
            // 缓存当前订单供后续日志使用
            AppConfig.resultCallback = resultCallback
            CommonParams.current = order

            EventLogger.sendBtmEvent(
                "btm_page_show", "a24331.b28747.c0.d0"
            )
            // outerMode is passed as ParamsBuilder's SDK-mode flag.
            val paramsMap = ParamsBuilder(activity, params, outerMode).buildParams()
            val payInfoJson = AppUtils.mapToJson(paramsMap).toString()
            // pay_source is only set by ParamsBuilder in SDK mode; otherwise it comes from params
            // or is null.
            AppAvailabilityChecker.scene = paramsMap["pay_source"]
            // With a null activity an error is reported and the caller's callback gets a failure.
            if (activity != null) {
                val startTime = System.currentTimeMillis()
                val intent = Intent(activity, DyPayEntranceActivity::class.java)
                intent.putExtra("payInfo", payInfoJson)
                intent.putExtra("showLoading", showLoading)
                // Carries the wall-clock launch time to the entry screen.
                intent.putExtra("startTime", startTime)
                activity.startActivity(intent)
            } else {
                EventLogger.sendExceptionEvent("传入的activity为null")
                notifyResult(DyPayConstant.RESULT_CODE_FAILED.toString(), "传入的activity为null", "")
            }
        }
    }

    /**
     * 请求业务配置，并在已有订单参数时写入 login_opt
     */
    fun addLoginOption() {
        // Without an activity, no config is requested and login_opt is never set.
        if (activity != null) {
            val requestParams = RequestParams(payInfo.partnerId, payInfo.appId, payInfo.prepayId)
            val configManager = SdkConfigManager
            configManager.requestConfig(activity, requestParams, true, null)
            order?.extraParams?.let { mutableMap ->
                if (payConfig == null) {
                    payConfig = configManager.getConfig(payInfo.partnerId, payInfo.appId)
                }
                // Falls back to 1 when no config is available.
                mutableMap["login_opt"] = payConfig?.loginOpt ?: 1
            }
        }
    }

    /**
     * 重复订单：距同一订单上次唤起的间隔小于拦截时长，或收银台页面仍在栈中且间隔不足 8 秒，则返回 true。
     */
    private fun isDuplicatedOrder(): Boolean = synchronized(TimestampCache.INSTANCE) {
        try {
            // intervalSeconds 3 gives 3000 ms; a missing config, or an interval of zero or less,
            // gives 1000 ms.
            val interceptTimeoutMs = SdkConfigManager.getConfig(payInfo.partnerId, payInfo.appId)
                ?.interceptConfig
                ?.let { it.intervalSeconds * 1000L }
                ?.takeIf { it > 0 }
                ?: 1000L
            // The key joins partner id and app id with no separator, so any two launches for the
            // same pair are compared, whatever their prepay ids.
            val orderId = payInfo.partnerId + payInfo.appId
            // elapsedRealtime is monotonic, so wall-clock changes do not affect the interval.
            val nowMs = SystemClock.elapsedRealtime()
            // With no earlier entry the delta is the time since boot, which normally exceeds the
            // window.
            val lastOrderTime = TimestampCache.cache[orderId] ?: 0L
            // With a 1000 ms window and the last launch at 10000: a launch at 10500 gives 500 and
            // is blocked. A launch at 12000 gives 2000 and is blocked only while the entrance
            // screen is in the stack; otherwise it passes and the cache is set to 12000.
            val deltaFromLast = nowMs - lastOrderTime
            (deltaFromLast < interceptTimeoutMs
                    || (ActivityStack.stack.any { it.javaClass == DyPayEntranceActivity::class.java }
                    && deltaFromLast < 8000L)).also { duplicated ->
                    if (!duplicated) {
                        // Only accepted launches update the time, so repeated blocked taps do not
                        // extend the window.
                        TimestampCache.cache[orderId] = nowMs
                    }
                }
        } catch (e: Throwable) {
            // Any error counts as not duplicated, so the launch goes ahead.
            false
        }
    }

    /**
     * 通知支付结果
     */
    fun notifyResult(resultCode: String, errorMsg: String, extraParams: String) {
        // Every path that reports a result goes through the shared callback, so caller delivery,
        // event logging and the optional flush stay together.
        resultCallback.onResult(
            mapOf(
                "resultCode" to resultCode,
                "errorMsg" to errorMsg,
                "extraParams" to extraParams
            )
        )
    }
}
