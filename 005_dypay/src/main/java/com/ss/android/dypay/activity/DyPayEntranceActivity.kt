/*
 * Runs a payment entry screen: it parses a JSON payInfo extra from the launching intent, builds a
 * PayFlowPresenter around a PayInfoManagerImpl model, and attaches countdown, route, guide-overlay
 * and page-detection helpers to that presenter. It then either posts a jump to an evoke_url,
 * starts payment directly, or loads configuration from cache or by fetching, depending on
 * resolveAppStatus. Results of launched screens arrive in onActivityResult under request codes
 * 2000 and 3000 and end in a retry, a continued payment or a delivered result. As the presenter's
 * EntranceHost it owns the loading dialog, and onDestroy clears every helper the presenter holds
 * and resets session fields in AppConfig and DeepLinkPrefetcher.
 */
package com.ss.android.dypay.activity

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import com.ss.android.dypay.R
import com.ss.android.dypay.activity.cashier.ActivityFinishedCheck
import com.ss.android.dypay.activity.cashier.CacheConfigLoader
import com.ss.android.dypay.activity.cashier.ConfigSourceLoadedHandler
import com.ss.android.dypay.activity.cashier.DyJumpTask
import com.ss.android.dypay.activity.cashier.EntranceHost
import com.ss.android.dypay.activity.cashier.PayExtraInfoGetter
import com.ss.android.dypay.activity.cashier.PayFlowPresenter
import com.ss.android.dypay.activity.cashier.PayInfoGetter
import com.ss.android.dypay.activity.cashier.PayInfoManagerImpl
import com.ss.android.dypay.activity.cashier.PayInfoManagerImpl.LaunchMode
import com.ss.android.dypay.activity.cashier.PayResultGetter
import com.ss.android.dypay.activity.cashier.SessionFlagGetter
import com.ss.android.dypay.activity.cashier.presenter.CountdownPresenter
import com.ss.android.dypay.activity.cashier.presenter.GuideFlowController
import com.ss.android.dypay.activity.cashier.presenter.GuideOverlayManager
import com.ss.android.dypay.activity.cashier.presenter.PresenterHolder
import com.ss.android.dypay.activity.cashier.presenter.UnexpectedPageDetector
import com.ss.android.dypay.activity.cashier.presenter.ViewHelperHolder
import com.ss.android.dypay.api.DyPayConstant
import com.ss.android.dypay.base.ContextHolder
import com.ss.android.dypay.base.cache.ImageLoader
import com.ss.android.dypay.base.cache.DrawableLoadTask
import com.ss.android.dypay.base.event.EventLogger
import com.ss.android.dypay.core.AppConfig
import com.ss.android.dypay.model.PayInfoReader
import com.ss.android.dypay.model.PayRequest
import com.ss.android.dypay.utils.AppAvailabilityChecker.AwemeAvailability
import com.ss.android.dypay.utils.DeepLinkPrefetcher
import com.ss.android.dypay.views.ImageDrawableCallback
import com.ss.android.dypay.views.ImageLoadTask
import com.ss.android.dypay.views.LoadingController
import org.json.JSONObject

/**
 * 抖音api入口Activity
 */
class DyPayEntranceActivity : BaseDyPayActivity(), EntranceHost {
    /**
     * Assigned in onCreate before the base class runs; reading this lateinit field before that
     * throws UninitializedPropertyAccessException.
     */
    lateinit var presenter: PayFlowPresenter
    /**
     * The loading dialog's controller.
     */
    var loadingView: LoadingController? = null

    companion object {}

    override fun getLayoutResId(): Int =
        R.layout.dypay_activity_entrance_layout

    override fun getHostActivity(): DyPayEntranceActivity = this
    override fun getHostIntent(): Intent? =
        intent

    override fun onCreate(savedInstanceState: Bundle?) {
        // Created before super.onCreate so the presenter already exists if the base class calls
        // back into handleIntent or other overrides during its own onCreate.
        presenter = PayFlowPresenter(this, PayInfoManagerImpl())
        super.onCreate(savedInstanceState)
        presenter.logEvent("launch")
    }

    /**
     * 解析支付请求。
     */
    override fun handleIntent(savedInstanceState: Bundle?) {
        // Stamped first: onBackPressed measures elapsed time from this value, and it is also
        // written into the request JSON below.
        presenter.startTime = System.currentTimeMillis()
        val intent = presenter.payView.hostIntent
        val payInfo = intent?.getStringExtra("payInfo") ?: ""
        // A missing extra becomes an empty string, which JSONObject rejects, so a missing or
        // malformed payInfo falls back to an empty object and the flow continues with no fields.
        val json = try {
            JSONObject(payInfo)
        } catch (e: Exception) {
            JSONObject()
        }
        try {
            // The JSONException that put can throw is swallowed; on success the stamp is part of
            // jsonStr, because serialization happens after this put.
            json.put("start_time", presenter.startTime)
        } catch (e: Exception) {
        }
        val jsonStr = json.toString()
        val payRequest = PayRequest()
        PayRequest.fillFrom(payRequest, PayInfoReader(json))
        // The same request travels in three forms: the raw string, the parsed object and a
        // PayRequest filled from that object.
        val data = PayInfoManagerImpl.PayInfoData(jsonStr, json, payRequest)
        presenter.payModel.startPay(presenter.payView.getHostActivity(), data)
        // These three slots share the same view and model; onDestroy clears their references and
        // sets each slot back to null.
        presenter.loadingController = CountdownPresenter(presenter.payView, presenter.payModel)
        presenter.routeController = ViewHelperHolder(presenter.payView, presenter.payModel)
        presenter.loginOptState = PresenterHolder(presenter.payView, presenter.payModel)
        val manager = GuideOverlayManager(presenter.payView.getHostActivity())
        val context = presenter.payView.getHostActivity().applicationContext
        // Gets the application context rather than the activity, plus callbacks that read state
        // back from the presenter; the same detector is handed to GuideFlowController so onDestroy
        // can reach it through guideFlow.
        val detectController = UnexpectedPageDetector(
            context,
            PayFlowPresenter.HOST_PACKAGES,
            ActivityFinishedCheck(presenter),
            PayExtraInfoGetter(presenter)
        )
        presenter.detectController = detectController
        presenter.guideFlow = GuideFlowController(
            presenter.payView.getHostActivity(),
            detectController,
            manager,
            PayInfoGetter(presenter),
            SessionFlagGetter(presenter),
            PayResultGetter(presenter)
        )
        // On restore the helpers above are rebuilt, but no launch is attempted; only an event is
        // logged.
        if (savedInstanceState != null) {
            presenter.logEvent("launch_from_restore_instance_state")
            return
        }
        // Any Throwable from the launch decision is caught and dropped, so handleIntent always
        // returns normally.
        try {
            // 前三种状态先尝试 evoke_url 唤起
            when (presenter.resolveAppStatus()) {
                AwemeAvailability.AWEME_AVAILABLE,
                AwemeAvailability.AWEME_LITE_AVAILABLE,
                AwemeAvailability.AWEME_HOTSOON_AVAILABLE -> {
                    // An empty evoke_url skips the jump and starts a NORMAL launch at once,
                    // calling resolveAppStatus a second time.
                    val url = presenter.payModel.resolveKey("evoke_url")
                    if (url.length > 0) {
                        presenter.logEvent("try_open_evoke_url")
                        // Handler() binds to the current thread's looper, so the jump runs after
                        // handleIntent and the rest of onCreate have returned.
                        Handler().post(DyJumpTask(presenter, url))
                    } else {
                        presenter.startPay(LaunchMode.NORMAL, presenter.resolveAppStatus())
                    }
                }
                else -> {
                    // For any other status the countdown info is refreshed and configuration is
                    // loaded, with an empty first argument and two callbacks that both wrap the
                    // presenter.
                    presenter.loadingController?.refreshInfo()
                    presenter.loadCachedOrFetch("", CacheConfigLoader(presenter), ConfigSourceLoadedHandler(presenter))
                }
            }
        } catch (error: Throwable) {
        }
    }

    /**
     * Activity返回
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {
            // Runs for every result: the heartbeat stops, the guide is dismissed, and
            // resultDelivered is set so onDestroy does not report a missing result.
            presenter.routeController?.heartbeatTracker?.stopBeat("ON_ACTIVITY_RESULT_CANCEL", null)
            presenter.guideFlow?.dismiss("unexpected_gone", true)
            presenter.resultDelivered = true
            if (requestCode == 2000 && resultCode == Activity.RESULT_CANCELED) {
                // A pending launch failure absorbs exactly one cancel: the flag is cleared and
                // nothing is delivered for this result.
                if (presenter.launchFailed) {
                    presenter.launchFailed = false
                    return
                }
                EventLogger.sendEvent("out_wallet_cashier_pop_cancel", JSONObject().apply {
                    try {
                        put("dy_start_success", presenter.startSuccess)
                    } catch (e: Exception) {
                    }
                })
                val config = presenter.payModel.getConfig()
                // With no settings, the retry (enable_no_result_retry) counts as enabled.
                val retryEnabled = config?.settings?.enableNoResultRetry ?: true
                // Retry happens once per session. Example: first cancel with startSuccess true and
                // no settings takes this branch; a second cancel finds retryPending true and moves
                // on to the try_continue_pay check.
                if (!presenter.retryPending && presenter.startSuccess && retryEnabled) {
                    presenter.logEvent("cancel_try_continue_pay", "dy_start_success")
                    if (presenter.retryPending) {
                        return
                    }
                    // Set before startPay so any later cancel skips this branch.
                    presenter.retryPending = true
                    presenter.startPay(LaunchMode.NO_RESULT_RETRY, presenter.resolveAppStatus())
                    presenter.requestPayInfo()
                    return
                }
                val currentConfig = presenter.payModel.getConfig()
                val settings = currentConfig?.settings
                // With no settings, or with tryContinuePay (try_continue_pay) on, payment continues
                // in the H5 cashier. Otherwise control falls through, and the non-OK branch below
                // delivers a cancel.
                if (currentConfig == null || settings == null || settings.tryContinuePay) {
                    presenter.logEvent("cancel_try_continue_pay")
                    presenter.continuePay()
                    return
                }
            }
            // Only a request 2000 that returned RESULT_OK with resultCode extra "201" or "202"
            // counts, and only while loginOptState exists. Example: "202" keeps the timer running;
            // "0" stops it.
            var payResultRepeated = false
            presenter.loginOptState?.let {
                val payResultCode = if (requestCode == 2000 && resultCode == Activity.RESULT_OK) {
                    data?.getStringExtra("resultCode")
                } else {
                    null
                }
                val isPayResultRepeated = payResultCode != null
                        && (payResultCode == 201.toString() || payResultCode == 202.toString())
                if (isPayResultRepeated) {
                    payResultRepeated = true
                }
            }
            if (!payResultRepeated) {
                presenter.loadingController?.stopTimer()
            }
            // With RESULT_OK, other request codes deliver nothing, and so does request 3000 with
            // null data or a code outside 101, 100 and 0 to 3.
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == 2000) {
                    presenter.onActivityPayResult(data)
                } else if (requestCode == 3000 && data != null) {
                    // A missing code reads as -1, which matches none of the branches below.
                    val type = data.getIntExtra("code", -1)
                    if (type == 101) {
                        presenter.logEvent("onActivityH5Result_continue_pay")
                        presenter.startPay(LaunchMode.H5, presenter.resolveAppStatus())
                    } else if (type == 100 || type == 0 || type == 1 || type == 2 || type == 3) {
                        // A missing msg becomes "unknown" and a missing extra an empty URL before
                        // the numeric code is delivered as a string.
                        val msg = data.getStringExtra("msg") ?: "unknown"
                        val finalUrl = data.getStringExtra("extra") ?: ""
                        presenter.deliverResult(type.toString(), msg, finalUrl)
                    }
                }
            } else {
                // Every non-OK result ends here, including a cancel from request 3000 and a
                // request 2000 cancel that fell through the retry and continue checks.
                presenter.deliverResult(DyPayConstant.RESULT_CODE_CANCEL.toString(), "用户取消支付", "")
            }
        } catch (error: Throwable) {
        }
    }

    /**
     * False when no controller or dialog exists.
     */
    override fun isLoadingShowing(): Boolean =
        loadingView?.dialog?.isShowing == true

    override fun showDialog(mainTitle: String?, subTitle: String?, iconUrl: String?, iconGifUrl: String?, loadingStyleType: String?) {
        // Any earlier dialog is dismissed first, so consecutive calls never stack dialogs.
        loadingView?.dismiss()
        loadingView = null
        // Prefers the activity held by ContextHolder and falls back to this one when that
        // reference is null or cleared.
        val activity = ContextHolder.contextRef?.get() ?: this
        loadingView = LoadingController(activity, loadingStyleType).apply {
            // Text is set only for non-standard styles; a null or empty main title falls back to
            // the dypay_dy_pay string.
            if (!isStdStyle()) {
                this.messageView?.let { view ->
                    view.text = mainTitle?.takeIf { it.isNotEmpty() }
                        ?: contextRef.get()?.resources?.getString(R.string.dypay_dy_pay)
                }
                // A null or empty subtitle hides the second line and applies the single-line
                // style; otherwise the two-line style is applied and the text is shown.
                if (subTitle == null || subTitle.isEmpty()) {
                    applyStyle(false)
                    this.subMessageView?.visibility = View.GONE
                } else {
                    applyStyle(true)
                    this.subMessageView?.visibility = View.VISIBLE
                    this.subMessageView?.text = subTitle
                }
            }
            if (!isStdStyle()) {
                val task = ImageLoadTask(this, iconUrl)
                // The animated icon is tried only on API 28 (P) and later with a non-empty GIF
                // URL; in every other case the static icon task runs directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !iconGifUrl.isNullOrEmpty()) {
                    val callback = ImageDrawableCallback(this, task)
                    try {
                        ImageLoader.mainHandler.post(DrawableLoadTask(iconGifUrl, callback))
                    } catch (e: Throwable) {
                        // If posting the load fails, the callback runs at once with null instead
                        // of a drawable.
                        callback(null)
                    }
                } else {
                    task()
                }
            }
            val dialogCtx = contextRef.get()
            // Shows only when the dialog context is an Activity that is not finishing and the
            // dialog exists and is hidden, since showing a window on a finishing activity fails.
            if (dialogCtx != null && dialogCtx is Activity) {
                if (!dialogCtx.isFinishing && dialog != null && !dialog!!.isShowing) {
                    dialog?.show()
                }
            }
        }
    }

    override fun reset() {
        // Does nothing when no dialog controller is held.
        loadingView?.run {
            dismiss()
            loadingView = null
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Forwarded only while a guide flow exists; after onDestroy guideFlow is null.
        presenter.guideFlow?.guideOverlayManager?.onConfigurationChanged(newConfig)
    }

    override fun onBackPressed() {
        try {
            // Applies only while no loading dialog is showing. With disableBackPressed on, a press
            // within the timeout of startTime is logged as disable_backpress instead of close.
            // Example: timeout 30000 ms, pressed 10000 ms after start, 10000 < 30000 gives
            // disable_backpress.
            if (!presenter.payView.isLoadingShowing) {
                val config = presenter.payModel.getConfig()
                if (config != null) {
                    val settings = config.settings
                    if (settings != null && settings.disableBackPressed) {
                        // Without a loading controller the window defaults to 30 * 1000 = 30000
                        // ms.
                        val timeoutTime = presenter.loadingController?.getTimeoutMillis() ?: 30 * 1000L
                        val offset = System.currentTimeMillis() - presenter.startTime
                        if (offset < timeoutTime) {
                            presenter.logEvent("disable_backpress")
                            return
                        }
                    }
                }
                presenter.logEvent("close")
            }
        } catch (e: Throwable) {
        }
        // Reached in every case except the disable_backpress return, including when the loading
        // dialog is showing or an exception was caught above.
        super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        presenter.logEvent("on_resume")
    }

    override fun onPause() {
        super.onPause()
        presenter.logEvent("on_pause")
    }

    override fun onStop() {
        super.onStop()
        presenter.logEvent("on_stop")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Reports an exception event when onActivityResult never ran during this activity's life.
        if (!presenter.resultDelivered) {
            EventLogger.sendExceptionEvent("destroy without trigger result")
        }
        // Tear-down order: overlays are dismissed and cleared, the pending detect task is
        // cancelled and dropped, the detector cleans up, then the flow releases itself.
        presenter.guideFlow?.let { flow ->
            val overlayManager = flow.guideOverlayManager
            overlayManager.dismiss("activity_destroy")
            overlayManager.overlays.clear()
            val detector = flow.detector
            detector.detectTask?.cancel()
            detector.detectTask = null
            detector.cleanup()
            flow.release()
        }
        presenter.guideFlow = null
        presenter.detectController = null
        presenter.routeController?.heartbeatTracker?.stopBeat("ACTIVITY_DESTROY_CANCEL", null)
        // Session fields are reset so a later launch starts without this session's ID, data or
        // scheme.
        AppConfig.sessionId = ""
        AppConfig.sessionData = null
        DeepLinkPrefetcher.marketDyScheme = ""
        // The countdown helper resets its view, cancels and drops its timer, then clears both view
        // and model references before its slot is nulled.
        presenter.loadingController?.let { controller ->
            controller.viewRef?.get()?.reset()
            controller.timer?.cancel()
            controller.timer = null
            controller.viewRef?.clear()
            controller.modelRef?.clear()
        }
        presenter.loadingController = null
        presenter.routeController?.let { holder ->
            holder.heartbeatTracker = null
            holder.viewRef?.clear()
            holder.modelRef?.clear()
        }
        presenter.routeController = null
        presenter.loginOptState?.let { holder ->
            holder.viewRef?.clear()
            holder.modelRef?.clear()
        }
        presenter.loginOptState = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        presenter.logEvent("save_instance_state")
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        presenter.logEvent("restore_instance_state")
    }
}
