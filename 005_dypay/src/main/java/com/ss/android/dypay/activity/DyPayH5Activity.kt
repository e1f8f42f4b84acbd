/*
 * Hosts the H5 cashier page in a DyJsWebView. onCreate stamps startTime and the on_create stage
 * before the base class runs initViews and handleIntent: initViews wires the views, the spinner
 * animator, the clients and the DyPayJsBridge interface, and handleIntent builds the final URL
 * from the intent extras and loads it. The page calls back through the WebViewListener methods,
 * which switch native back handling, set title bar visibility and mark the page ready. Stage
 * timestamps gathered in stageTimes go out once from reportStagePerf when the page reports ready.
 * onBackPressed chooses between JS handling, web history, closing and a retain dialog, and
 * onDestroy clears the pending permission request and tears down the WebView.
 */
package com.ss.android.dypay.activity

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.webkit.WebViewClient
import android.widget.Toast

import com.ss.android.dypay.R
import com.ss.android.dypay.activity.permission.VideoCapturePermissionHelper
import com.ss.android.dypay.base.CommonParams
import com.ss.android.dypay.base.DeviceInfo
import com.ss.android.dypay.base.event.EventLogger
import com.ss.android.dypay.miniapplog.util.AppUtils
import com.ss.android.dypay.views.ConfirmDialog
import com.ss.android.dypay.webview.DyJsWebView
import com.ss.android.dypay.webview.JsBridge
import com.ss.android.dypay.webview.WebViewListener

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONException
import org.json.JSONObject

class DyPayH5Activity : BaseDyPayActivity(), WebViewListener {

    companion object {
        /**
         * putIfAbsent keeps the first time recorded for a stage, so a stage that is reported again
         * keeps its earliest time.
         */
        fun recordStage(activity: DyPayH5Activity, stage: String, time: Long = System.currentTimeMillis()) {
            activity.stageTimes.putIfAbsent(stage, time)
        }

        /**
         * Every event carries the milliseconds elapsed since startTime, which is set in onCreate.
         */
        fun reportEvent(activity: DyPayH5Activity, event: String, appendInfo: String = "", category: JSONObject? = null) {
            val eventInfo = JSONObject().apply {
                put("duration", System.currentTimeMillis() - activity.startTime)
            }
            EventLogger.sendProcessEvent("", event, appendInfo, eventInfo)
        }

        fun closeActivity(activity: DyPayH5Activity) {
            activity.finish()
            reportEvent(activity, "close")
        }

        // Returns the token of an "outer_bdpay" pay info JSON, otherwise the input unchanged.
        fun extractToken(param: String): String {
            return try {
                val outPayInfo = JSONObject(param)
                if (outPayInfo.optString("pay_source") != "outer_bdpay") {
                    return param
                }
                val token = outPayInfo.optString("token")
                // An outer_bdpay JSON with no token or an empty one also falls back to the whole
                // input; for example, {"pay_source":"outer_bdpay","token":"abc"} gives abc.
                if (token.isNotEmpty()) token else param
            } catch (e: JSONException) {
                // Input that is not JSON, such as a bare token string, is returned as is.
                param
            }
        }
    }
    var webView: DyJsWebView? = null
    var titleBar: View? = null
    var backView: View? = null
    var loadingView: View? = null
    var loadingIcon: View? = null
    var rotateAnimator: ObjectAnimator? = null

    var scene: String? = null

    var failReason: String? = null
    var monitorReason: String? = null

    var loadFinishedReported = false
    /**
     * While true, back presses are sent to the page instead of navigating or closing;
     * setNativeCloseDisabled sets it.
     */
    var backHandledByJs = false
    /**
     * Set by onPageReady; once it is true, a back press with no web history closes at once without
     * the retain dialog.
     */
    var pageReady = false
    /**
     * Set once the retain dialog is shown, so the next back press with no history closes instead
     * of showing the dialog again.
     */
    var retainShown = false
    /**
     * Kept from the trans_status_bar query so that setTitleBarVisible can push the title bar below
     * the status bar.
     */
    var transStatusBar = false
    /**
     * The helper is created on first access; onDestroy reads it, so it gets created there even if
     * no permission was ever requested.
     */
    val permissionHelperLazy = lazy { VideoCapturePermissionHelper(this, PayInfoReadyCheck) }

    val permissionHelper get() = permissionHelperLazy.value
    /**
     * This order sets both the stage_cost keys and which adjacent pairs get a stage_interval
     * entry.
     */
    val stageNames = arrayOf("on_create", "load_url", "intercept_request", "page_started", "commit_visible", "page_finished", "page_ready")
    var startTime: Long = 0
    val stageTimes = ConcurrentHashMap<String, Long>()
    /**
     * Guards reportStagePerf so the perf event is sent at most once, even when it is called more
     * than once.
     */
    val stagePerfReported = AtomicBoolean(false)

    override fun getLayoutResId(): Int {
        return R.layout.dypay_activity_h5_layout
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // startTime is set before super.onCreate, so stage timings and event durations also count
        // layout inflation and intent handling.
        startTime = System.currentTimeMillis()
        stageTimes.putIfAbsent("on_create", startTime)
        reportEvent(this, "launch")
        super.onCreate(savedInstanceState)
    }

    override fun initViews() {
        super.initViews()
        webView = findViewById(R.id.dy_pay_webview)
        titleBar = findViewById(R.id.dy_pay_webview_title_bar)
        backView = findViewById(R.id.dy_pay_back_view)
        loadingView = findViewById(R.id.dy_pay_loading_view)
        loadingIcon = findViewById(R.id.dy_pay_iv_loading)
        // The back arrow runs the same logic as the system back press, including the retain
        // dialog.
        backView?.setOnClickListener { onBackPressed() }
        loadingIcon?.let {
            // The spinner makes one full turn per second and repeats forever; it starts after
            // loadUrl in handleIntent and is cancelled in onDestroy.
            rotateAnimator = ObjectAnimator.ofFloat(it, "rotation", 0.0f, 360.0f).apply {
                duration = 1000L
                repeatMode = ValueAnimator.RESTART
                repeatCount = ValueAnimator.INFINITE
                interpolator = LinearInterpolator()
            }
        }
        webView?.setBackgroundColor(Color.WHITE)
        webView?.webView?.let { webview ->
            webview.setBackgroundColor(Color.WHITE)
            webview.webViewClient = WebViewClient()
            webview.webChromeClient = CameraPermissionChromeClient(this)
        }
        // The bridge is exposed to page JavaScript under the name DyPayJsBridge, the same name
        // that sendMessageToJs calls into.
        webView?.webView?.addJavascriptInterface(JsBridge(this, this), "DyPayJsBridge")
        webView?.setWebViewClient(DyPayWebViewClient(this))
    }

    override fun handleIntent(savedInstanceState: Bundle?) {
        val url = intent.getStringExtra("url")
        scene = intent.getStringExtra("scene")
        // A missing or empty url ends the activity at once with RESULT_OK and code 2. Because
        // super.finish is used, the stack removal in the base finish still runs, but no close
        // event is logged.
        if (url.isNullOrEmpty()) {
            val result = Intent().apply { putExtra("code", 2) }
            setResult(RESULT_OK, result)
            super.finish()
            return
        }
        // The try_continue_pay scene carries failure details, which are later appended to the URL.
        if (scene == "try_continue_pay") {
            failReason = intent.getStringExtra("fail_reason")
            monitorReason = intent.getStringExtra("monitor_reason")
            if (intent.getBooleanExtra("show_toast", true)) {
                Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
            }
        }
        val uri = Uri.parse(url)
        // A URL whose query cannot be read only logs an exception event here, and loading goes on.
        try {
            if (uri.getQueryParameter("hide_title_bar") == "1") {
                titleBar?.visibility = View.GONE
            }
            if (uri.getQueryParameter("trans_status_bar") == "1") {
                transStatusBar = true
                // The content stops fitting system windows only when the title bar is also hidden,
                // which lets the page itself draw under the status bar.
                if (uri.getQueryParameter("hide_title_bar") == "1") {
                    contentView?.fitsSystemWindows = false
                }
                if (AppUtils.isLollipopOrLater()) {
                    window?.apply {
                        val sdkInt = Build.VERSION.SDK_INT
                        if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
                            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                            statusBarColor = Color.TRANSPARENT
                            var flags = decorView.systemUiVisibility
                            flags = flags or when {
                                AppUtils.isLollipopOrLater() -> View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                sdkInt >= Build.VERSION_CODES.JELLY_BEAN -> View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                else -> 0
                            }
                            decorView.systemUiVisibility = flags
                        }
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    AppUtils.addSystemUiFlags(this, View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
                }
                // Unlike the base class, this call always passes false as the last argument,
                // whatever the orientation.
                AppUtils.applyStatusBarStyle(this, contentView, true, false)
            }
            uri.getQueryParameter("disable_animation")
        } catch (e: Exception) {
            EventLogger.sendExceptionEvent("DyPayH5Activity_exception: ${e.message}")
        }
        EventLogger.sendBtmEvent("btm_page_show", "")
        // load_url is marked before the URL is built, so the on_create to load_url gap covers
        // layout and option handling.
        recordStage(this, "load_url")
        val payInfo = intent.getStringExtra("payInfo")
        val subSource = intent.getStringExtra("")
        val uriBuilder = Uri.parse(url).buildUpon()
        uriBuilder.appendQueryParameter("sdk_version", "1.1.0.9")
        uriBuilder.appendQueryParameter("user_unique_id", DeviceInfo.instance.prefixedDeviceId)
        uriBuilder.appendQueryParameter("out_pay_info_param", payInfo)
        // The status bar height is converted from pixels to scaled-density units and truncated;
        // for example, 72 px at a scaledDensity of 3.0 gives 24.
        uriBuilder.appendQueryParameter("status_bar_height", (AppUtils.getStatusBarHeight(this).toDouble() / resources.displayMetrics.scaledDensity).toInt().toString())
        uriBuilder.appendQueryParameter("", subSource)
        if (scene == "try_continue_pay") {
            uriBuilder.appendQueryParameter("try_continue_pay", "1")
            // An empty fail_reason or monitor_reason is left out of the query.
            failReason?.takeIf { it.isNotEmpty() }?.let { uriBuilder.appendQueryParameter("fail_reason", it) }
            monitorReason?.takeIf { it.isNotEmpty() }?.let { uriBuilder.appendQueryParameter("monitor_reason", it) }
        }
        val finalUri = uriBuilder.toString()
        webView?.loadUrl(finalUri)
        // The loading view is shown after loadUrl is issued; within this class, only onDestroy
        // hides it again.
        loadingView?.visibility = View.VISIBLE
        rotateAnimator?.start()
    }

    override fun onBackPressed() {
        // Order matters: JS-controlled back wins over web history, history wins over closing, and
        // the retain dialog appears at most once, and only before the page is ready.
        when {
            backHandledByJs -> {
                try {
                    val time = System.currentTimeMillis()
                    JSONObject().apply {
                        put("method", "")
                        // The current time serves as both callback_id and timestamp; any error
                        // while building or sending the message is swallowed, so the back press
                        // does nothing further.
                        put("callback_id", "$time")
                        put("timestamp", time)
                        put("params", JSONObject())
                    }.toString().let { sendMessageToJs(it) }
                } catch (t: Throwable) {
                }
            }
            webView?.webView?.canGoBack() == true -> {
                webView?.webView?.goBack()
            }
            pageReady || retainShown -> {
                super.finish()
                reportEvent(this, "close")
            }
            else -> {
                ConfirmDialog(this, RetainDialogListener(this), getString(R.string.dypay_retain_title), getString(R.string.dypay_cancel), getString(R.string.dypay_continue)).show()
                reportEvent(this, "retain_show")
                // The flag is set after showing the dialog, so another back press closes the
                // activity even if the dialog was dismissed.
                retainShown = true
            }
        }
    }

    override fun onResume() {
        super.onResume()
        webView?.webView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        webView?.webView?.onPause()
    }

    override fun onStop() {
        super.onStop()
        reportEvent(this, "on_stop")
    }

    override fun onDestroy() {
        super.onDestroy()
        // A pending permission request is denied and cleared before the WebView is torn down.
        permissionHelper.pendingRequest?.deny()
        permissionHelper.pendingRequest = null
        permissionHelper.dismissDialog()
        loadingView?.visibility = View.GONE
        rotateAnimator?.cancel()
        webView?.let { v ->
            v.webView.parent?.let { (it as ViewGroup).removeView(v.webView) }
            v.webView.stopLoading()
            v.webView.settings.javaScriptEnabled = false
            v.webView.clearHistory()
            v.webView.clearView()
            v.webView.removeAllViews()
            v.webView.destroy()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only results for request code 1001 are handled. The pending request is taken and cleared
        // first, so it is answered at most once: handed back to the helper if granted, denied
        // otherwise. An empty grantResults array counts as denied.
        if (requestCode == 1001) {
            val request = permissionHelper.pendingRequest
            permissionHelper.pendingRequest = null
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                request?.let { permissionHelper.handleRequest(it, false) }
            } else {
                request?.deny()
            }
        }
    }

    override fun sendMessageToJs(message: String?) {
        // Work is posted to the UI thread because the WebView must be driven from it;
        // evaluateJavascript is used from KITKAT on, and a javascript: URL before that.
        runOnUiThread {
            val jsCode = String.format("javascript:DyPayJsBridge.getMessageFromNative('%s')", message)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView?.webView?.evaluateJavascript(jsCode) { }
            } else {
                webView?.loadUrl(jsCode)
            }
        }
    }

    override fun setNativeCloseDisabled(disable: Boolean) {
        backHandledByJs = disable
    }

    override fun onPageReady() {
        pageReady = true
        // page_ready is recorded before reportStagePerf, so total_ms and stage_cost include it.
        recordStage(this, "page_ready")
        reportStagePerf()
        reportEvent(this, "load_finished", "h5_load_finished")
    }

    override fun setTitleBarVisible(visible: Boolean) {
        runOnUiThread {
            titleBar?.let { bar ->
                bar.visibility = if (visible) View.VISIBLE else View.GONE
                if (visible && transStatusBar) {
                    val lp = bar.layoutParams as? ViewGroup.MarginLayoutParams
                    if (lp != null) {
                        // The top margin equals the status bar height only when the content does
                        // not fit system windows, that is, when both trans_status_bar and
                        // hide_title_bar were set. A null contentView counts as fitting and gives
                        // 0.
                        lp.topMargin = if (contentView?.fitsSystemWindows != false) 0 else AppUtils.getStatusBarHeight(this)
                        bar.layoutParams = lp
                    }
                }
            }
        }
    }

    // Reports the stage timings (relative to onCreate) and the gaps between adjacent stages, only once.
    fun reportStagePerf() {
        // compareAndSet lets only the first caller go on.
        if (!stagePerfReported.compareAndSet(false, true)) return
        val stageCost = JSONObject()
        for (name in stageNames) {
            // Stages that were never recorded are left out of stage_cost.
            val t = stageTimes[name] ?: continue
            try { stageCost.put(name, t - startTime) } catch (ignored: Exception) {}
        }
        var stageInterval: JSONObject? = JSONObject()
        // Intervals exist only for adjacent names that both have times, and each key is the two
        // names joined. For example, on_create at 1000 and load_url at 1040 give on_createload_url
        // = 40. A missing stage removes both pairs around it, and no gap across it is computed.
        for (i in 1 until stageNames.size) {
            val prev = stageNames[i - 1]
            val curr = stageNames[i]
            val prevTime = stageTimes[prev] ?: continue
            val currTime = stageTimes[curr] ?: continue
            try { stageInterval!!.put("$prev$curr", currTime - prevTime) } catch (ignored: Exception) {}
        }
        // If page_ready was never recorded, total_ms runs up to the current time.
        val pageReadyTime = stageTimes["page_ready"] ?: System.currentTimeMillis()
        val totalMs = pageReadyTime - startTime
        // An empty interval object is dropped, so stage_interval is left out rather than sent
        // empty.
        if ((stageInterval?.length() ?: 0) == 0) {
            stageInterval = null
        }
        EventLogger.dispatchEvent(CommonParams.current, "out_wallet_cashier_rd_client_perf_stage", JSONObject().apply {
            try {
                put("", "")
            } catch (ignored: Exception) {}
            try {
                put("total_ms", totalMs)
            } catch (ignored: Exception) {}
            try {
                put("stage_cost", stageCost)
            } catch (ignored: Exception) {}
            if (stageInterval != null) {
                try {
                    put("stage_interval", stageInterval)
                } catch (ignored: Exception) {}
            }
        }, -1L)
    }

    override fun finish() {
        super.finish()
    }
}
