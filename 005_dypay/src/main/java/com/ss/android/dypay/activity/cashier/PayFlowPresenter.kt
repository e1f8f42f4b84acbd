/*
 * Runs one payment attempt that hands off to an external app through a deep-link intent, and falls
 * back to the H5 cashier activity when that app is missing, fails to launch or the user backs out.
 * startPay picks one of three intent styles, fills the intent through fillIntentData with the pay
 * info, IPC receivers and session params, then launches it. On a launch error it retries once
 * against an explicit rooter component. Callbacks from the other process come in through
 * handleLoadingCallback and handleRouteCallback, which stop the loading countdown and feed the
 * heartbeat tracker. The nullable controller fields and flags are shared state across these paths,
 * and deliverResult ends the flow by handing the result to AppConfig.resultCallback and finishing
 * the host activity.
 */
package com.ss.android.dypay.activity.cashier

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.ResultReceiver
import com.ss.android.dypay.activity.DyPayH5Activity
import com.ss.android.dypay.activity.H5ContinuePayLaunchFailHandler
import com.ss.android.dypay.activity.H5DefaultLaunchFailHandler
import com.ss.android.dypay.activity.cashier.PayInfoManagerImpl.ConfigSource
import com.ss.android.dypay.activity.cashier.PayInfoManagerImpl.LaunchMode
import com.ss.android.dypay.activity.cashier.PayInfoManagerImpl.LoginOptType
import com.ss.android.dypay.activity.heartbeat.TickCountDown
import com.ss.android.dypay.activity.cashier.presenter.CountdownPresenter
import com.ss.android.dypay.activity.cashier.presenter.FinishCountDown
import com.ss.android.dypay.activity.cashier.presenter.GuideFlowController
import com.ss.android.dypay.activity.cashier.presenter.PresenterHolder
import com.ss.android.dypay.activity.cashier.presenter.UnexpectedPageDetector
import com.ss.android.dypay.activity.cashier.presenter.UnexpectedPageReporter
import com.ss.android.dypay.activity.cashier.presenter.ViewHelperHolder
import com.ss.android.dypay.activity.receiver.OneShotResultReceiver
import com.ss.android.dypay.activity.receiver.PresenterResultReceiver
import com.ss.android.dypay.api.DyPayConstant
import com.ss.android.dypay.base.CommonParams
import com.ss.android.dypay.base.config.AppUninstallConfig
import com.ss.android.dypay.base.config.RequestParams
import com.ss.android.dypay.base.config.SdkConfigManager
import com.ss.android.dypay.base.event.EventLogger
import com.ss.android.dypay.core.AppConfig
import com.ss.android.dypay.miniapplog.util.AppUtils
import com.ss.android.dypay.route.DeepLinkRouter
import com.ss.android.dypay.utils.ActivityDisplayUtils
import com.ss.android.dypay.utils.AppAvailabilityChecker
import com.ss.android.dypay.utils.AppAvailabilityChecker.AwemeAvailability
import com.ss.android.dypay.utils.BrandDetector
import org.json.JSONException
import org.json.JSONObject

/**
 * Coordinates the cashier entrance: launches the wallet app for payment, falls back to the H5
 * cashier and hands the pay result back to the caller.
 */
class PayFlowPresenter(
    val payView: EntranceHost,

    val payModel: PayHost
) : PayCallback {

    /**
     * Java-facing static helpers that take the presenter as an explicit argument instead of using
     * this.
     */
    companion object {
        /**
         * The three package ids onError picks between when it builds the rooter component.
         */
        @JvmField
        val HOST_PACKAGES = setOf(
            "com.ss.android.ugc.aweme",
            "com.ss.android.ugc.aweme.lite",
            "com.ss.android.ugc.live"
        )

        @JvmStatic
        fun isCreditScene(presenter: PayFlowPresenter): Boolean {
            return when (presenter.payModel.getOrder().bizType) {
                "credit_sign", "Sign", "credit_order_confirm" -> true
                else -> false
            }
        }

        @JvmStatic
        fun fillIntentData(presenter: PayFlowPresenter, intent: Intent) {
            val scheme = when (presenter.resolveAppStatus()) {
                AwemeAvailability.AWEME_LITE_AVAILABLE -> "ttcjpay://dypay/awemelite"
                AwemeAvailability.AWEME_HOTSOON_AVAILABLE -> "dypay8663://dypay/cashier"
                else -> when (AppAvailabilityChecker.scene) {
                    "sign_and_pay" -> "ttcjpay://dypay/sign"
                    "" -> "ttcjpay://dypay/cashier"
                    else -> "dypay://aweme"
                }
            }
            // appendQueryParameter encodes the pay info, so JSON is safe in the query.
            intent.data = Uri.parse(scheme).buildUpon()
                .appendQueryParameter("payInfo", presenter.payModel.getPayInfoStr()).build()
            // Both receivers wrap this presenter and are flattened by toIpcReceiver before they go
            // into the extras.
            intent.putExtra("hide_loading_callback", toIpcReceiver(OneShotResultReceiver(presenter)))
            intent.putExtra("open_dy_callback", toIpcReceiver(PresenterResultReceiver(presenter)))
            // Only loginOpt 1 gives "1". A null config gives "0".
            intent.putExtra(
                "support_login_opt",
                if (presenter.payModel.getConfig()?.loginOpt == 1) "1" else "0"
            )
            // With a null config this extra is stored as a null string.
            intent.putExtra("cj_biz_tag", presenter.payModel.getConfig()?.buildCacheKey())
            // Session fields are added only when a CommonParams instance exists; otherwise the
            // intent carries just the data URI and the extras above.
            CommonParams.current?.let { common ->
                val bundle = Bundle()
                bundle.putString("clientSessionId", common.sessionId)
                bundle.putString("cjAppId", common.appId)
                bundle.putString("cjSource", common.cjSource)
                bundle.putString("merchantId", common.merchantId)
                bundle.putLong("baselineTime", common.clientBaseTime)
                common.extraParams?.let { params ->
                    val paramsBundle = Bundle()
                    // Null values are skipped. Any type outside the six listed is stored as a
                    // descriptive string, so the nested bundle only ever holds primitives and
                    // strings. For example, a List value becomes "Type not supported:
                    // java.util.ArrayList".
                    for ((key, value) in params) {
                        if (value == null) continue
                        when (value) {
                            is Boolean -> paramsBundle.putBoolean(key, value)
                            is String -> paramsBundle.putString(key, value)
                            is Int -> paramsBundle.putInt(key, value)
                            is Long -> paramsBundle.putLong(key, value)
                            is Double -> paramsBundle.putDouble(key, value)
                            is Float -> paramsBundle.putFloat(key, value)
                            else -> paramsBundle.putString(key, "Type not supported: " + value.javaClass.name)
                        }
                    }
                    bundle.putBundle("eventParams", paramsBundle)
                }
                // putExtras merges the bundle, so any key here that matches one set above replaces
                // it.
                intent.putExtras(bundle)
            }
        }

        /** Round-trips the receiver through a parcel so that only a plain [ResultReceiver] crosses processes. */
        private fun toIpcReceiver(actualReceiver: ResultReceiver): ResultReceiver {
            // Writing the receiver to a parcel and reading it back yields a plain ResultReceiver
            // that only carries the binder, so the other process never has to load
            // OneShotResultReceiver or PresenterResultReceiver to unmarshal the extra.
            val parcel = Parcel.obtain()
            // The order matters: write first, then rewind to position 0, because reading without
            // the rewind would start past the written data.
            actualReceiver.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            val receiver = ResultReceiver.CREATOR.createFromParcel(parcel)
            // The new receiver holds its own binder reference, so the parcel can go back to the
            // pool before returning.
            parcel.recycle()
            return receiver
        }

        @JvmStatic
        fun onStartActivitySuccess(presenter: PayFlowPresenter, startScene: LaunchMode) {
            presenter.logEvent("start_activity_success")
            // Nothing happens unless both the route controller and its heartbeat tracker are
            // present.
            presenter.routeController?.heartbeatTracker?.let { tracker ->
                val triggerFrom = startScene.label
                // Any earlier timer is cancelled first, so a second successful launch (such as the
                // login-opt relaunch) does not leave two countdowns ticking. The stage and beat
                // count are also reset before the new TickCountDown starts.
                tracker.countDownTimer?.cancel()
                tracker.stage = "CALLING"
                tracker.beatCount = 0
                val timer = TickCountDown(tracker, triggerFrom, tracker.timeoutMs, tracker.beatIntervalMs)
                tracker.countDownTimer = timer
                timer.start()
            }
        }

        @JvmStatic
        fun onAwemeUninstalled(
            presenter: PayFlowPresenter,
            configSource: ConfigSource,
            uninstallConfig: AppUninstallConfig?
        ) {
            // A null config counts as needHandle 1 and takes the H5 path. Any other value, such as
            // 0, delivers result "2" instead.
            if ((uninstallConfig?.needHandle ?: 1) == 1) {
                // The host activity is hidden so that only the H5 cashier shows while it opens.
                ActivityDisplayUtils.instance.setVisible(presenter.payView.getHostActivity(), false)
                val fallbackUrl = AppUtils.nonBlankOrDefault(
                    uninstallConfig?.h5FallbackUrl,
                    "https://cashier.pay.example/cashdesk/h5-ssr/open-v0.html?hide_title_bar=1&disable_bounce=1&trans_status_bar=1"
                )
                val payActivity = presenter.payView.getHostActivity()
                val payInfo = presenter.payModel.getPayInfoStr()
                val token = DyPayH5Activity.extractToken(payInfo)
                // sdk_ext falls back to "" when payInfo is not valid JSON; optString also returns
                // "" when the key is absent.
                val sdkExt = try { JSONObject(payInfo).optString("sdk_ext") } catch (e: JSONException) { "" }
                // Without a host activity no H5 page is started, but the open_h5 event below is
                // still logged.
                if (payActivity != null) {
                    val intent = Intent(payActivity, DyPayH5Activity::class.java)
                    intent.putExtra("url", fallbackUrl)
                    intent.putExtra("payInfo", token)
                    intent.putExtra("sdk_ext", sdkExt)
                    // Request code 3000 marks the H5 launch, separate from the 2000 used for the
                    // deep-link launches.
                    AppUtils.safeStartActivityForResult(payActivity, intent, 3000, null, H5DefaultLaunchFailHandler, null)
                }

                val extra = JSONObject().apply {
                    // Each put has its own try, so a failure on one key does not drop the other.
                    try { put("config_source", configSource.label) } catch (e: Exception) {}
                    try { put("from_source", "uninstall") } catch (e: Exception) {}
                }
                presenter.logEvent("open_h5", extra = extra)
            } else {
                // deliverResult also clears the result callback and finishes the host activity.
                presenter.deliverResult("2", "\u672a\u5b89\u88c5\u6296\u97f3", "")
                EventLogger.instance.sendEvent("out_wallet_cashier_uninstalled", JSONObject())
            }
        }
    }

    /**
     * Countdown shown while waiting for the other app. startPay restarts it, and
     * handleLoadingCallback and continuePay stop it.
     */
    var loadingController: CountdownPresenter? = null

    /**
     * Supplies the heartbeat tracker that onStartActivitySuccess restarts and handleRouteCallback
     * feeds.
     */
    var routeController: ViewHelperHolder? = null

    /**
     * When this is null, resolveAppStatus returns the model's status unchanged.
     */
    var loginOptState: PresenterHolder? = null

    /**
     * Dismissed once the other app reports code 1000.
     */
    var guideFlow: GuideFlowController? = null

    /**
     * Runs the unexpected-page detection that startPay schedules after each launch.
     */
    var detectController: UnexpectedPageDetector? = null

    /**
     * Only code 0 is handled; any other code returns false. runOnUiThread keeps stopTimer on the
     * main thread whatever thread delivers the callback, and any throwable from the host lookup is
     * swallowed.
     */
    override fun handleLoadingCallback(code: Int, bundle: Bundle?): Boolean {
        if (code != 0) return false
        try {
            payView.getHostActivity().runOnUiThread {
                loadingController?.stopTimer()
            }
        } catch (e: Throwable) {
        }
        return true
    }

    /**
     * Code 1000 means the other app started. It sets startSuccess, records dy_start_success in the
     * shared extra params and dismisses the guide. Exceptions are swallowed, and the method
     * returns true for every code.
     */
    override fun handleRouteCallback(code: Int, bundle: Bundle?): Boolean {
        try {
            if (routeController != null) {
                when (code) {
                    1000 -> {
                        startSuccess = true
                        CommonParams.current?.extraParams?.put("dy_start_success", "1")
                        guideFlow?.dismiss("dy_start_success", false)
                    }
                }
            }
            // Every code, 1000 included, is still forwarded to the heartbeat tracker.
            routeController?.heartbeatTracker?.onResult(code, bundle)
        } catch (e: Throwable) {
        }
        return true
    }

    var retryPending = false

    var payInfoRequested = false

    /**
     * Counts continuePay calls; from the second call on, the cashier goes straight to H5.
     */
    var backPressCount = 0

    /**
     * Set when the first deep-link launch reports an error.
     */
    var launchFailed = false

    var resultDelivered = false

    /**
     * Reset by each startPay and set by route code 1000. openH5OnCancel asks for a toast only
     * while it is false.
     */
    var startSuccess = false

    var startTime = 0L

    /**
     * Cleared at the start of each startPay and read by openH5OnCancel to build fail_reason.
     */
    var detectResult: UnexpectedPageDetector.DetectResult? = null

    var finishRequested = false

    fun startPay(startScene: LaunchMode, appStatus: AwemeAvailability) {
        // The countdown restarts only when the host activity exists and its showLoading extra is
        // not false; a missing extra counts as true. A LOGIN_OPT relaunch keeps the current
        // loading info instead of refreshing it.
        loadingController?.let { loading ->
            if (loading.viewRef?.get()?.getHostActivity() != null &&
                loading.viewRef?.get()?.getHostIntent()?.getBooleanExtra("showLoading", true) != false
            ) {
                loading.timer?.cancel()
                // Uses a 500 ms tick over the controller's own timeout.
                val timer = FinishCountDown(loading, loading.getTimeoutMillis(), 500L)
                loading.timer = timer
                timer.start()
                if (startScene != LaunchMode.LOGIN_OPT) {
                    loading.refreshInfo()
                }
            }
        }

        EventLogger.instance.sendEvent("out_wallet_cashier_out_to_in", JSONObject().apply {
            try { put("trigger_from", startScene.label) } catch (e: Exception) {}
        })

        // Cleared so that only a code 1000 from this attempt can mark it started.
        startSuccess = false

        val router = DeepLinkRouter.instance
        val config = payModel.getConfig()

        // The same filler is reused for the rooter intent in onError, so both launches carry
        // identical data and receivers.
        val setIntentData: (Intent) -> Unit = { target -> fillIntentData(this, target) }

        val explicitIntentState = if (config?.settings?.useExplicitIntent == false) 0 else 1
        // A null config or null settings counts as enabled here. The explicit intent likewise stays
        // on unless explicitly false.
        val optCallState = if (config?.settings?.isOptCallEnabled != false) 1 else 0
        val intentType: Int
        val intent: Intent

        // Opt-call takes precedence over the explicit-intent setting. For example, a null config
        // gives optCallState 1, so intentType is 1 and callType is "1".
        if (optCallState != 0) {
            intentType = 1
            val fillIntent = router.buildIntent(appStatus, setIntentData)

            val callType = config?.settings?.enableOptCall ?: "1"

            // Call type "1" chooses by brand: Honor, OPPO or OnePlus switch to ACTION_SEND (tag
            // "2"); the listed Xiaomi, Redmi, Huawei, Samsung and realme checks wrap the intent in
            // a chooser (tag "3"); all other brands keep it as built (tag "0"). Types "2" and "3"
            // force those variants, and any other value keeps the intent with tag "0".
            val resolved: Pair<Intent, String> = when (callType) {
                "1" -> {
                    val brand = BrandDetector.instance
                    if (brand.isHonor() || brand.isBrand("oppo") || brand.isOnePlus()) {
                        fillIntent.action = Intent.ACTION_SEND
                        fillIntent to "2"
                    } else if (brand.isBrand("xiaomi") || brand.isBrand("redmi") ||
                               brand.isManufacturerPrefix("huawei") || brand.isBrand("huawei") ||
                               brand.isManufacturerPrefix("samsung") || brand.isBrand("samsung") ||
                               brand.isManufacturerPrefix("realme") || brand.isBrand("realme")) {
                        Intent.createChooser(fillIntent, "") to "3"
                    } else {
                        fillIntent to "0"
                    }
                }
                "2" -> {
                    fillIntent.action = Intent.ACTION_SEND
                    fillIntent to callType
                }
                "3" -> {
                    Intent.createChooser(fillIntent, "") to callType
                }
                else -> {
                    fillIntent to "0"
                }
            }

            intent = resolved.first
            // Records the configured type and the applied variant, for example "1_3" for type 1 on
            // a chooser brand, or "7_0" for an unrecognized type.
            val variantTag = "${callType}_${resolved.second}"
            CommonParams.current?.extraParams?.put("opt_call_type", variantTag)
        } else if (explicitIntentState != 0) {
            intentType = 2
            intent = router.buildIntent(appStatus, setIntentData)
        } else {
            intentType = 3
            // Style 3 skips the router and sends a plain ACTION_VIEW that carries only the filled
            // data and extras.
            intent = Intent(Intent.ACTION_VIEW).also { setIntentData(it) }
        }

        CommonParams.current?.extraParams?.put("intent_type", intentType)

        // Request code 2000 is used for both this launch and the rooter retry.
        router.launchWithCallbacks(
            payView.getHostActivity(),
            intent,
            2000,
            object : DeepLinkRouter.RouteCallback {
                override fun onSuccess() {
                    onStartActivitySuccess(this@PayFlowPresenter, startScene)
                }
                // Retries once with an explicit rooter component in the package that matches
                // resolveAppStatus. A failure of that retry goes to LaunchFailureHandler rather
                // than back here, and intent_type is overwritten to 4 so the retry is what gets
                // recorded.
                override fun onError(failMsg: String) {
                    launchFailed = true
                    val status = resolveAppStatus()
                    val pkg = when (status) {
                        AwemeAvailability.AWEME_LITE_AVAILABLE -> "com.ss.android.ugc.aweme.lite"
                        AwemeAvailability.AWEME_HOTSOON_AVAILABLE -> "com.ss.android.ugc.live"
                        else -> "com.ss.android.ugc.aweme"
                    }
                    val rooterIntent = Intent().apply {
                        component = ComponentName(pkg, "com.ss.android.ugc.aweme.cjpay.DyPayRooterActivity")
                    }
                    setIntentData(rooterIntent)
                    router.launchWithCallbacks(
                        payView.getHostActivity(),
                        rooterIntent,
                        2000,
                        LaunchFailureHandler(this@PayFlowPresenter, startScene)
                    )
                    CommonParams.current?.extraParams?.put("intent_type", 4)
                    EventLogger.instance.sendExceptionEvent("start_activity_exception_first_launch: $failMsg")
                }
                override fun onFinish() {}
            }
        )

        // Cleared so that a detection result from an earlier attempt cannot leak into fail_reason.
        detectResult = null
        val pageDetectStart = System.currentTimeMillis()
        detectController?.let { detector ->
            val onDetected = ResultLambda(this, startScene, pageDetectStart)
            detector.detectTask?.cancel()
            // Any running detection is cancelled first. Hits pass through UnexpectedPageReporter
            // to a ResultLambda that carries the launch mode and this attempt's start time.
            detector.detectTask = detector.performOneDetection(5, 200L, UnexpectedPageReporter(detector, onDetected))
        }
    }

    fun loadCachedOrFetch(scene: String, onCached: () -> Unit, onResult: (ConfigSource, AppUninstallConfig?) -> Unit) {
        val order = payModel.getOrder()
        val params = RequestParams(order.partnerId, order.appId, order.prepayId)
        // An empty scene is not sent.
        if (scene.isNotEmpty()) {
            params.scene = scene
        }
        val configManager = SdkConfigManager.instance
        // The timestamp key is merchantId, appId and "last_update_time" concatenated; a missing
        // prefs store or key reads as 0.
        val lastUpdateTime = configManager.getPrefs()?.getLong(
            "${params.merchantId}${params.appId}last_update_time", 0L
        ) ?: 0L
        val config = configManager.getConfig(params.merchantId, params.appId)
        // localCacheTimeout is in seconds, with a default of 3600 that gives 3,600,000 ms. A
        // stored time of 0 is always expired, because the current time is far past that window.
        val cacheExpireMs = (config?.localCacheTimeout ?: 3600) * 1000L
        val isExpired = System.currentTimeMillis() - lastUpdateTime >= cacheExpireMs

        if (config != null && !isExpired) {
            // A fresh cached config runs onCached at once, while requestPayInfo still refreshes in
            // the background with no callback.
            onCached()
            requestPayInfo(scene)
        } else {
            // onResult runs only after the request finishes. On failure it gets REVEAL and a
            // default config with needHandle 1, so callers still end up on the H5 page.
            requestPayInfo(scene, callback = { success ->
                val source = if (success) ConfigSource.SYNC_NET else ConfigSource.REVEAL
                val uninstallConfig = if (success) {
                    payModel.getConfig()?.appUninstallConfig
                } else {
                    AppUninstallConfig(
                        1,
                        "https://cashier.pay.example/cashdesk/h5-ssr/open-v0.html?hide_title_bar=1&disable_bounce=1&trans_status_bar=1"
                    )
                }
                onResult(source, uninstallConfig)
            })
        }
    }

    fun openH5OnCancel(scene: String, configSource: ConfigSource, uninstallConfig: AppUninstallConfig?) {
        val fallbackUrl = AppUtils.nonBlankOrDefault(
            uninstallConfig?.h5FallbackUrl,
            "https://cashier.pay.example/cashdesk/h5-ssr/open-v0.html?hide_title_bar=1&disable_bounce=1&trans_status_bar=1"
        )

        // Null when nothing was detected. Blank class or type values are omitted, so the map can
        // be empty and still gets attached.
        val failReason: MutableMap<String, String>? = detectResult?.let { result ->
            val reasons = LinkedHashMap<String, String>()
            result.className.takeIf { it.isNotBlank() }?.let { reasons["unexpected_page_info"] = it }
            result.unexpectedPageType.takeIf { it.isNotBlank() }?.let { reasons["unexpected_page_type"] = it }
            reasons
        }

        val payActivity = payView.getHostActivity()
        val payInfo = payModel.getPayInfoStr()
        // The toast is requested only when the other app never confirmed its start with code 1000.
        val showToast = !startSuccess
        val token = DyPayH5Activity.extractToken(payInfo)
        val sdkExt = try { JSONObject(payInfo).optString("sdk_ext") } catch (e: JSONException) { "" }
        if (payActivity != null) {
            val intent = Intent(payActivity, DyPayH5Activity::class.java)
            intent.putExtra("url", fallbackUrl)
            intent.putExtra("payInfo", token)
            intent.putExtra("scene", scene)
            intent.putExtra("show_toast", showToast)
            if (failReason != null) intent.putExtra("fail_reason", AppUtils.mapToJson(failReason).toString())
            intent.putExtra("sdk_ext", sdkExt)
            // A start failure here goes to H5ContinuePayLaunchFailHandler instead of the default
            // handler used on the uninstall path.
            AppUtils.safeStartActivityForResult(payActivity, intent, 3000, null, H5ContinuePayLaunchFailHandler, null)
        }

        val extra = JSONObject().apply {
            try { put("config_source", configSource.label) } catch (e: Exception) {}
            try { put("from_source", "cancel") } catch (e: Exception) {}
        }
        logEvent("open_h5", extra = extra)
    }

    fun continuePay() {
        val scene = "try_continue_pay"
        // The pre-increment makes the first call go 0 to 1 and continue, while the second call (1
        // to 2) opens H5 at once with ConfigSource.UNKNOWN and skips the config load.
        if (++backPressCount > 1) {
            openH5OnCancel(scene, ConfigSource.UNKNOWN, payModel.getConfig()?.appUninstallConfig)
            loadingController?.stopTimer()
            return
        }
        loadingController?.refreshInfo()
        // Both outcomes open H5 with the continue-pay scene and stop the countdown; only the
        // ConfigSource passed differs.
        loadCachedOrFetch(scene, onCached = {
            openH5OnCancel(scene, ConfigSource.CACHE, payModel.getConfig()?.appUninstallConfig)
            loadingController?.stopTimer()
        }, onResult = { configSource, uninstallConfig ->
            openH5OnCancel(scene, configSource, uninstallConfig)
            loadingController?.stopTimer()
        })
    }

    fun onActivityPayResult(intent: Intent?) {
        if (intent == null) {
            EventLogger.instance.sendExceptionEvent("onActivityPayResult_intent_null")
            return
        }
        // A missing resultCode becomes the string form of RESULT_CODE_FAILED, and a missing
        // message becomes "unknown".
        val resultCode = intent.getStringExtra("resultCode") ?: DyPayConstant.RESULT_CODE_FAILED.toString()
        val errorMsg = intent.getStringExtra("errorMsg") ?: "unknown"
        val extraParams = intent.getStringExtra("extraParams") ?: ""
        when (resultCode) {
            "201" -> {
                // Codes 201 and 202 set the static login-opt choice and relaunch. resolveAppStatus
                // reads that choice to switch the target app, provided loginOptState is set.
                PresenterHolder.loginOpt = LoginOptType.AWEME_LITE_LOGIN_OPT
                startPay(LaunchMode.LOGIN_OPT, AwemeAvailability.AWEME_LITE_AVAILABLE)
            }
            "202" -> {
                PresenterHolder.loginOpt = LoginOptType.AWEME_HOTSOON_LOGIN_OPT
                startPay(LaunchMode.LOGIN_OPT, AwemeAvailability.AWEME_HOTSOON_AVAILABLE)
            }
            else -> {
                deliverResult(resultCode, errorMsg, extraParams)
            }
        }
    }

    /**
     * The callback is cleared after one use, so a second call only logs
     * dypay_result_callback_null. The host activity is finished either way, and any throwable from
     * that is swallowed.
     */
    fun deliverResult(resultCode: String, errorMsg: String, extraParams: String = "") {
        val callback = AppConfig.resultCallback
        if (callback != null) {
            val result = mapOf(
                "resultCode" to resultCode,
                "errorMsg" to errorMsg,
                "extraParams" to extraParams
            )
            callback.onResult(result)
        } else {
            EventLogger.instance.sendExceptionEvent("dypay_result_callback_null")
        }
        AppConfig.resultCallback = null
        try {
            payView.getHostActivity().finish()
        } catch (e: Throwable) {
        }
    }

    /**
     * source becomes the detail description and extra becomes the extension params; evtParams is
     * always sent as null.
     */
    fun logEvent(event: String, source: String = "", extra: JSONObject? = null, params: JSONObject? = null) {
        EventLogger.instance.sendProcessEvent(
            node = "middle_page", process = event, detailDesc = source,
            extParams = extra, evtParams = null
        )
    }

    /**
     * Status is only ever switched away from AWEME_AVAILABLE, and the checks run in order, so once
     * one switches, the later ones no longer match.
     */
    fun resolveAppStatus(): AwemeAvailability {
        var appStatus = payModel.getAppStatus()
        val state = loginOptState ?: return appStatus

        if (appStatus == AwemeAvailability.AWEME_AVAILABLE && PresenterHolder.loginOpt == LoginOptType.AWEME_LITE_LOGIN_OPT) {
            val checker = AppAvailabilityChecker.instance
            if (checker.isAwemeLiteAvailable(state.viewRef?.get()?.getHostActivity())) {
                appStatus = AwemeAvailability.AWEME_LITE_AVAILABLE
            }
        }
        if (appStatus == AwemeAvailability.AWEME_AVAILABLE && PresenterHolder.loginOpt == LoginOptType.AWEME_HOTSOON_LOGIN_OPT) {
            val checker = AppAvailabilityChecker.instance
            if (checker.isHotsoonAvailable(state.viewRef?.get()?.getHostActivity())) {
                appStatus = AwemeAvailability.AWEME_HOTSOON_AVAILABLE
            }
        }
        // Config loginOpt 2 switches to the lite app only when it is available, the first provider
        // reports not logged in and the second reports logged in. A null answer from either
        // provider leaves the status unchanged.
        if (state.modelRef?.get()?.getConfig()?.loginOpt == 2 && appStatus == AwemeAvailability.AWEME_AVAILABLE) {
            val checker = AppAvailabilityChecker.instance
            if (checker.isAwemeLiteAvailable(state.viewRef?.get()?.getHostActivity())) {
                if (checker.checkLoginStatus(state.viewRef?.get()?.getHostActivity(), "content://com.ss.android.ugc.aweme.cjpay.loginstatus.provider") == false &&
                    checker.checkLoginStatus(state.viewRef?.get()?.getHostActivity(), "content://com.ss.android.ugc.aweme.lite.cjpay.loginstatus.provider") == true
                ) {
                    appStatus = AwemeAvailability.AWEME_LITE_AVAILABLE
                }
            }
        }
        return appStatus
    }

    /**
     * An empty scene is not sent. checkFresh is passed through, and a null callback is still
     * wrapped in NullableBoolCallback.
     */
    fun requestPayInfo(scene: String = "", checkFresh: Boolean = false, callback: ((Boolean) -> Unit)? = null) {
        val order = payModel.getOrder()
        val params = RequestParams(order.partnerId, order.appId, order.prepayId)
        if (scene.isNotEmpty()) {
            params.scene = scene
        }
        payModel.startRequest(payView.getHostActivity(), params, checkFresh, NullableBoolCallback(callback))
    }

}
