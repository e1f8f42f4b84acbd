/*
 * Drives the H5 cashier under Robolectric along the path a pay takes with no Douyin installed: the
 * entrance shows its loading dialog and starts DyPayH5Activity for result, and the test opens that
 * activity from the started intent. One MockWebServer dispatcher serves the settings, with the
 * server's base address written into them, and the PNG icon; every other path gets 404. Helpers
 * wait on the main looper and call the JS bridge from a background thread, collecting each reply
 * sent to the page.
 */
package com.ss.android.dypay

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.WebSettings
import android.widget.ImageView
import android.widget.TextView
import com.ss.android.dypay.activity.DyPayEntranceActivity
import com.ss.android.dypay.activity.DyPayH5Activity
import com.ss.android.dypay.api.DyPay
import com.ss.android.dypay.base.ContextHolder
import com.ss.android.dypay.base.cache.ImageDiskCache
import com.ss.android.dypay.base.cache.ImageLoader
import com.ss.android.dypay.base.config.SdkConfigManager
import com.ss.android.dypay.miniapplog.util.AppUtils
import com.ss.android.dypay.utils.BrandDetector
import com.ss.android.dypay.utils.DeepLinkPrefetcher
import com.ss.android.dypay.utils.Md5Utils
import com.ss.android.dypay.webview.JsBridge
import io.dcloud.host.Phone
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.ref.WeakReference
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** The H5 cashier, its JS bridge, the camera request and the dialogs, reached the way a pay without Douyin reaches them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DyPayH5Test {
    private val app get() = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * Every result map the merchant callback receives; copy-on-write lets the test read it while
     * callbacks add.
     */
    private val results = CopyOnWriteArrayList<Map<String, String>>()
    private lateinit var merchant: Activity
    private lateinit var entrance: DyPayEntranceActivity
    private lateinit var fallback: Intent

    @Before
    fun setUp() {
        // A 6 by 4 PNG, so the loading test can check width 6 on the shown icon and height 4 on
        // the cached file.
        val icon = ByteArrayOutputStream().also {
            Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        server.dispatcher = object : Dispatcher() {
            // server.url("") ends with "/", so "SERVERicon.png" in SETTINGS becomes the /icon.png
            // path and "SERVERcashier?..." the /cashier page; the deep link prefetch gets 404.
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/conf" -> MockResponse().setBody(SETTINGS.replace("SERVER", server.url("").toString()))
                "/icon.png" -> MockResponse().setBody(Buffer().write(icon))
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
        SdkConfigManager.settingsUrl = server.url("/conf").toString()
        DeepLinkPrefetcher.prefetchUrl = server.url("/deeplink").toString()
        ContextHolder.contextRef = WeakReference(app)
    }

    @After
    fun tearDown() = server.shutdown()

    private fun waitFor(what: () -> Boolean) {
        // Polls for up to 5 s of real time, running due main-looper tasks between polls, because
        // settings and images load on other threads.
        val end = System.currentTimeMillis() + 5000
        while (!what()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Pays with no Douyin installed: the entrance shows its loading dialog and starts the H5 cashier for result. */
    private fun payWithoutDouyin(merchantId: String) {
        merchant = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Puts the clock 10 minutes past boot so the SDK's duplicate-order window does not block a
        // pay made right after start.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10))
        val order = mapOf(
            "appid" to "app11", "partnerid" to merchantId, "prepayid" to "pp-$merchantId", "package" to "Sign=DYPay",
            "noncestr" to "n1", "timestamp" to "1700000000", "sign" to "s1"
        )
        DyPay(merchant).pay(order, { results += it })
        // The entrance is built only once this merchant's config is cached, so the fallback from
        // app_uninstalled_handle is known when it is set up.
        waitFor { SdkConfigManager.getConfig(merchantId, "app11") != null }
        entrance = Robolectric.buildActivity(DyPayEntranceActivity::class.java, shadowOf(merchant).nextStartedActivity).setup().get()
        val started = shadowOf(entrance).nextStartedActivityForResult
        assertEquals(3000, started.requestCode)
        fallback = started.intent
    }

    private fun openH5() = Robolectric.buildActivity(DyPayH5Activity::class.java, fallback).setup().get()

    /** Calls the bridge as the page's JS does (on the bridge thread) and returns every reply evaluated in the page. */
    private fun call(h5: DyPayH5Activity, method: String, params: String = "{}"): List<JSONObject> {
        val web = shadowOf(h5.webView!!.webView)
        val bridge = web.getJavascriptInterface("DyPayJsBridge") as JsBridge
        val message = JSONObject().put("method", method).put("params", params).put("callback_id", "id-$method")
        // jsbCall runs on its own thread and is joined, as a page's call arrives off the main
        // thread; its replies then wait on the main looper.
        Thread { bridge.jsbCall(message.toString()) }.apply { start(); join() }
        val replies = mutableListOf<JSONObject>()
        val main = shadowOf(Looper.getMainLooper())
        var seen = web.lastEvaluatedJavascript
        // Runs main-looper tasks one at a time and records each newly evaluated script, so several
        // replies to one call are all kept, not only the last.
        while (!main.isIdle) {
            main.runOneTask()
            val js = web.lastEvaluatedJavascript
            // Compares by reference, so a new reply with the same text as the previous one still
            // counts.
            if (js !== seen) {
                seen = js
                // Keeps the JSON between getMessageFromNative(' and the last '), e.g.
                // getMessageFromNative('{"code":1}') gives {"code":1}.
                replies += JSONObject(js.substringAfter("getMessageFromNative('").substringBeforeLast("')"))
            }
        }
        return replies
    }

    /** The one reply's handler code. */
    private fun code(replies: List<JSONObject>) = replies.single().getJSONObject("params").getInt("code")

    @Test
    fun h5CashierOpensFromTheFallbackAndAnswersEachBridgeMethod() {
        payWithoutDouyin("m-h5")
        val h5 = openH5()
        val page = Uri.parse(shadowOf(h5.webView!!.webView).lastLoadedUrl)
        assertEquals("/cashier", page.path)
        assertEquals("1.1.0.9", page.getQueryParameter("sdk_version"))
        assertTrue(page.getQueryParameter("out_pay_info_param")!!.isNotEmpty())
        // The fallback address carries hide_title_bar=1, so the title bar starts hidden until
        // showNav.
        assertEquals(View.GONE, h5.titleBar!!.visibility)
        // The portrait page sits below the status bar and takes no plain-http content.
        assertTrue(h5.contentView!!.paddingTop > 0)
        assertEquals(AppUtils.getStatusBarHeight(h5), h5.contentView!!.paddingTop)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, h5.webView!!.getSettings().mixedContentMode)

        val container = call(h5, "setContainer", """{"disableNativeClose":true}""")
        assertEquals(1, code(container))
        // response_id echoes the callback_id that call builds from the method name.
        assertEquals("id-setContainer", container.single().getString("response_id"))
        assertTrue(h5.backHandledByJs)
        assertEquals(1, code(call(h5, "showNav", """{"need_show":true}""")))
        assertEquals(View.VISIBLE, h5.titleBar!!.visibility)
        assertEquals(1, code(call(h5, "setScreenShotEnable", """{"enable":false}""")))
        assertTrue(h5.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertEquals(1, code(call(h5, "setPageReady")))
        assertTrue(h5.pageReady)
        val settings = call(h5, "getSettings", """{"app_id":"app11","merchant_id":"m-h5"}""").single()
        // getSettings returns the cached settings, so the loading title is the Paying from
        // SETTINGS.
        assertEquals("Paying", settings.getJSONObject("params").getJSONObject("data").getJSONObject("sdk_loading_style").getString("loading_main_title"))
        // An unknown method gets code 0 at the top level of the reply rather than under params, so
        // code() is not used here.
        assertEquals(0, call(h5, "noSuchMethod").single().getInt("code"))

        assertEquals(1, code(call(h5, "openAppSchema", """{"url":"https://shop.example/return"}""")))
        // An ordinary https link is started with that address as its data.
        assertEquals("https://shop.example/return", shadowOf(h5).nextStartedActivity.dataString)
        val market = "market://details?id=com.ss.android.ugc.aweme"
        // Registers a store app for the market link so the intent resolves and downloadDouyin can
        // open it.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(market)), resolveInfo("com.xiaomi.market"))
        assertEquals(1, code(call(h5, "downloadDouyin")))
        assertEquals(market, shadowOf(h5).nextStartedActivity.dataString)
        // On MIUI with no deep link yet, openAppSchema only starts the prefetch and answers that nothing opened.
        BrandDetector.miuiChecked = true
        BrandDetector.isMiui = true
        DeepLinkPrefetcher.marketDyScheme = ""
        // finally restores isMiui even if the assertion fails; miuiChecked stays true for the rest
        // of the test.
        try {
            assertEquals(0, code(call(h5, "openAppSchema", """{"url":"$market"}""")))
        } finally {
            BrandDetector.isMiui = false
        }

        // With no Douyin installed, continuePay answers 2.
        assertEquals(2, code(call(h5, "continuePay")))
        // closeCallback finishes the page with a result whose code extra is the page's code, 1.
        assertEquals(1, code(call(h5, "closeCallback", """{"code":1,"msg":"closed by page"}""")))
        assertTrue(h5.isFinishing)
        val result = shadowOf(h5).resultIntent
        assertEquals(1, result.getIntExtra("code", -1))
        // Delivers the H5 result to the entrance as Android would; the entrance turns it into the
        // merchant callback with resultCode "1" and the page's message.
        shadowOf(entrance).receiveResult(fallback, shadowOf(h5).resultCode, result)
        assertEquals("1" to "closed by page", results.single().let { it["resultCode"] to it["errorMsg"] })

        // With Douyin installed, continuePay hands back 101 so the entrance starts Douyin again.
        Phone.installDouyin()
        val again = openH5()
        assertEquals(1, code(call(again, "continuePay")))
        // The page's reply is 1 while the result handed back to the entrance carries 101.
        assertEquals(101, shadowOf(again).resultIntent.getIntExtra("code", -1))
        assertTrue(again.isFinishing)
    }

    @Test
    fun cameraRequestIsGrantedWithCameraAndDeniedWhenRefused() {
        payWithoutDouyin("m-cam")
        val h5 = openH5()
        val chrome = shadowOf(h5.webView!!.webView).webChromeClient
        // With CAMERA already granted, the request is answered through the SDK's dialog rather
        // than a runtime permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val allowed = CameraRequest()
        chrome.onPermissionRequest(allowed)
        // The settings ask for the H5 camera dialog.
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog title is the string resource formatted with the request's origin.
        assertEquals(app.getString(R.string.dypay_ask_permission_video_capture, "https://pay.example"), dialog.requireViewById<TextView>(R.id.dy_pay_dialog_title).text)
        dialog.requireViewById<View>(R.id.dy_pay_op_confirm).performClick()
        assertEquals("grant", allowed.answer)

        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val refused = CameraRequest()
        chrome.onPermissionRequest(refused)
        // Without CAMERA the activity asks for it at runtime; the test then feeds the denial back
        // under request code 1001.
        assertEquals(Manifest.permission.CAMERA, shadowOf(h5).lastRequestedPermission.requestedPermissions.single())
        h5.onRequestPermissionsResult(1001, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("deny", refused.answer)
    }

    @Test
    fun brandLoadingDialogShowsTheSettingsAndCachesTheIcon_retainCancelClosesThePage() {
        // The disk cache's folder is fixed once per process; each test's app has a new one.
        File(ImageDiskCache.cacheDirPath!!).mkdirs()
        payWithoutDouyin("m-load")
        val loading = ShadowDialog.getLatestDialog()
        assertEquals("Paying", loading.requireViewById<TextView>(R.id.dy_brand_loading_message).text)
        assertEquals("Opening the cashier", loading.requireViewById<TextView>(R.id.dy_brand_loading_sub_message).text)
        val logo = loading.requireViewById<ImageView>(R.id.dy_brand_loading_iv_logo)
        // The icon loads from the server off the main thread, so the test waits until the view
        // holds a bitmap.
        waitFor { logo.drawable is BitmapDrawable }
        assertEquals(6, (logo.drawable as BitmapDrawable).bitmap.width)
        // The cache file is named by the MD5 hex of the icon's full address.
        val cached = File(ImageDiskCache.cacheDirPath, Md5Utils.md5(server.url("/icon.png").toString()))
        waitFor { cached.length() > 0 }
        assertEquals(4, BitmapFactory.decodeFile(cached.path).height)
        // Five images downloaded after the icon, before its draw task reads it, do not evict it.
        cached.setLastModified(System.currentTimeMillis() - 10_000)
        for (i in 1..5) File(cached.parent, "later$i").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 5_000) }
        assertEquals(6, (ImageLoader.diskCache.getDrawable(server.url("/icon.png").toString()) as BitmapDrawable).bitmap.width)

        val h5 = openH5()
        h5.onBackPressed()
        val retain = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.dypay_retain_title), retain.requireViewById<TextView>(R.id.dy_pay_dialog_title).text)
        retain.requireViewById<View>(R.id.dy_pay_op_cancel).performClick()
        assertTrue(h5.isFinishing)
    }

    private fun resolveInfo(pkg: String) = ResolveInfo().apply {
        activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" }
    }

    /**
     * Records which answer the WebView permission handling chose; it asks only for video capture
     * from a fixed origin.
     */
    private class CameraRequest : PermissionRequest() {
        var answer: String? = null
        override fun getOrigin(): Uri = Uri.parse("https://pay.example")
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
        override fun grant(resources: Array<String>) { answer = "grant" }
        override fun deny() { answer = "deny" }
    }

    companion object {
        /**
         * SERVER is replaced with the mock server's base address at each /conf request;
         * enable_h5_video_capture_permission_dialog "1" makes the camera test see the dialog, and
         * need_handle 1 with h5_fallback_url sends a pay without Douyin to /cashier.
         */
        val SETTINGS = """{"sdk_conf_data":{"login_opt":1,
            "sdk_loading_style":{"loading_timeout":12,"loading_icon_url":"SERVERicon.png","loading_main_title":"Paying","loading_sub_title":"Opening the cashier"},
            "app_uninstalled_handle":{"need_handle":1,"h5_fallback_url":"SERVERcashier?hide_title_bar=1"},
            "opt_settings":{"enable_h5_video_capture_permission_dialog":"1"}}}"""
    }
}
