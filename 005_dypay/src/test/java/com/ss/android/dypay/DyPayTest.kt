/*
 * Exercises the payment SDK under Robolectric against a MockWebServer that stands in for its
 * settings, deep-link and app-log endpoints. setUp points those three URLs at the server and
 * registers a callback that records every SDK event. Each test can then assert on both the bodies
 * the SDK posted and the events it reported. The dispatcher answers each path from the replies
 * map, which a test fills before triggering a call, and records every request in arrival order.
 * Because the SDK works off the test thread, tests poll with waitFor, which also drains the main
 * looper so work posted there runs.
 */
package com.ss.android.dypay

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import com.ss.android.dypay.activity.DyPayEntranceActivity
import com.ss.android.dypay.api.DyPay
import com.ss.android.dypay.base.ContextHolder
import com.ss.android.dypay.base.DeviceInfo
import com.ss.android.dypay.base.config.GuideConfig
import com.ss.android.dypay.base.config.RequestParams
import com.ss.android.dypay.base.config.SdkConfigManager
import com.ss.android.dypay.core.AppConfig
import com.ss.android.dypay.utils.BrandDetector
import com.ss.android.dypay.utils.DeepLinkPrefetcher
import com.ss.android.ugc.aweme.DouyinApp
import io.dcloud.host.Phone
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import com.ss.android.dypay.miniapplog.core.AppConfig as AppLogSettings

/**
 * The Robolectric runner supplies the application and the shadows used below for the package
 * manager, started activities and the system clock.
 */
@RunWith(RobolectricTestRunner::class)
class DyPayTest {
    /**
     * A getter, so each read asks Robolectric for the current test's application instead of
     * keeping one from an earlier test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /** path -> (status, body) */
    private val replies = ConcurrentHashMap<String, Pair<Int, String>>()
    /**
     * Copy-on-write lists, because the server's dispatcher thread and SDK callback threads append
     * while the test thread reads.
     */
    private val received = CopyOnWriteArrayList<RecordedRequest>()
    /**
     * Every name and params pair passed to the DyPay callback, oldest first; event() reads the
     * newest pair with a given name.
     */
    private val events = CopyOnWriteArrayList<Pair<String, JSONObject>>()

    @Before
    fun setUp() {
        // Paths with no stub answer 404 with an empty body, so a test only stubs the endpoints it
        // expects to be hit.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                received += request
                val (code, body) = replies[request.path] ?: (404 to "")
                return MockResponse().setResponseCode(code).setBody(body)
            }
        }
        // The server has to be started before url() is called, because the URLs carry the port it
        // was given.
        server.start()
        SdkConfigManager.settingsUrl = server.url("/conf").toString()
        DeepLinkPrefetcher.prefetchUrl = server.url("/deeplink").toString()
        AppLogSettings.uploadUrl = server.url("/applog").toString()
        // The SDK reads its context through ContextHolder, so it is set before any SDK call.
        ContextHolder.contextRef = WeakReference(app)
        DyPay.setDyPayCallback { name, params -> events += name to params }
    }

    @After
    fun tearDown() {
        // The callback is set on DyPay itself rather than on an instance, so it is cleared to keep
        // one test's events out of the next.
        DyPay.setDyPayCallback(null)
        server.shutdown()
    }

    /**
     * Polls the condition about every 10 ms for up to 5 seconds, idling the main looper each round
     * so work the SDK posted there can finish; once the deadline passes with the condition still
     * false, the assertion fails the test.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!what()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Bodies of all requests to a path, in arrival order; clone() reads from a copy, so the
     * recorded buffer can be read again on a later call.
     */
    private fun posted(path: String) = received.filter { it.path == path }.map { it.body.clone().readUtf8() }

    /**
     * last{} throws NoSuchElementException when no event of that name was recorded, which fails
     * the test.
     */
    private fun event(name: String) = events.last { it.first == name }.second

    /**
     * Each answer makes the callback add one Boolean, so the size of the returned list counts
     * answers received.
     */
    private fun requestSettings(merchantId: String): MutableList<Boolean> {
        val results = CopyOnWriteArrayList<Boolean>()
        SdkConfigManager.requestConfig(app, RequestParams(merchantId, "app1", "预付单1"), true) { results += it }
        return results
    }

    @Test
    fun payIsUsableOnceDouyinCanTakeThePayScheme() {
        // Before Phone.installDouyin, nothing on the phone can take the pay scheme, so the first
        // check reports false.
        assertFalse(DyPay.isDypayAppUsable(app))
        Phone.installDouyin()
        assertTrue(DyPay.isDypayAppUsable(app))
        // Each isDypayAppUsable call emits one event: the first reports result "0", the second
        // "1", along with availability and the installed package's version code.
        val usable = events.filter { it.first == "out_wallet_cashier_isdypayusable" }.map { it.second }
        assertEquals(listOf("0", "1"), usable.map { it.getString("result") })
        assertEquals(true, usable[1].get("dy_available"))
        assertEquals(DouyinApp.VERSION_CODE, usable[1].getLong("dy_pkg_version_code"))
    }

    @Test
    fun settingsAreFetchedCachedAndFreshOnTheSecondCall() {
        // SETTINGS is traced through the parsed config below: duplicated_order_time 60 becomes
        // interceptConfig.intervalSeconds, loading_main_title becomes loadingStyleConfig.title,
        // and the nested strategy "2" becomes STRATEGY_FULL_GUIDE.
        replies["/conf"] = 200 to SETTINGS
        val results = requestSettings("m-p3")
        waitFor { results.size == 1 }
        val request = JSONObject(posted("/conf").single())
        assertEquals("m-p3", request.getString("merchant_id"))
        assertEquals("预付单1", request.getString("prepayid"))
        // The resolution has to be digits, an x, then digits, for example 1080x1920.
        assertTrue(request.getJSONObject("device_info").getString("resolution").matches(Regex("\\d+x\\d+")))
        val config = SdkConfigManager.getConfig("m-p3", "app1")!!
        assertEquals(2, config.loginOpt)
        assertEquals(60, config.interceptConfig!!.intervalSeconds)
        assertEquals("Paying", config.loadingStyleConfig!!.title)
        assertTrue(config.settings.applogRealTimeReport)
        assertEquals(GuideConfig.STRATEGY_FULL_GUIDE, config.settings.guideOverlayConfig.strategy)
        // A class name ending in DoubleAppResolverActivity is expected to be classified as
        // clone_app.
        assertEquals("clone_app", config.settings.unexpectedPageConfig.classify("x.DoubleAppResolverActivity").type)
        // The real-time report flag, sent as "1", is expected to appear in the cache key.
        assertTrue(config.buildCacheKey().contains("applog_real_time_report_1"))
        // Fresh: answered from the cache, no second request.
        results += requestSettings("m-p3")
        // The second call's list is appended right after it returns, so it already holds true only
        // if the cached answer came back synchronously.
        assertEquals(listOf(true, true), results)
        assertEquals(1, posted("/conf").size)
    }

    @Test
    fun settingsServerErrorAndBadJsonStoreNothing() {
        // A 500 reply answers the callback with false and reports is_success "0" in the process
        // event.
        replies["/conf"] = 500 to ""
        val failed = requestSettings("m-err")
        waitFor { failed.isNotEmpty() }
        assertEquals(listOf(false), failed)
        assertEquals("0", event("out_wallet_rd_process_desc").getJSONObject("ext_params").getString("is_success"))
        assertNull(SdkConfigManager.getConfig("m-err", "app1"))

        // A reply that is not JSON still answers the request, but nothing is cached, so it is not fresh.
        replies["/conf"] = 200 to "<html>busy</html>"
        val bad = requestSettings("m-bad")
        waitFor { bad.isNotEmpty() }
        assertNull(SdkConfigManager.getConfig("m-bad", "app1"))
        val again = requestSettings("m-bad")
        waitFor { again.isNotEmpty() }
        // Three posts: the failed m-err request and both m-bad calls, because the unparsable reply
        // left nothing cached to answer the second m-bad call.
        assertEquals(3, posted("/conf").size)
    }

    @Test
    fun payEventsCarryTheOrderAndTheAppLogIsUploaded() {
        replies["/conf"] = 200 to SETTINGS
        replies["/applog"] = 200 to "{}"
        // A real started activity is needed, because pay starts DyPayEntranceActivity from it.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val order = mapOf(
            "appid" to "app9", "partnerid" to "m-p9", "prepayid" to "pp9", "package" to "Sign=DYPay",
            "noncestr" to "n1", "timestamp" to "1700000000", "sign" to "s1"
        )
        val results = CopyOnWriteArrayList<Map<String, String>>()
        // The duplicate window counts from boot; a device has been up longer than the window.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10))
        // The entrance start and the entrance and page-show events are checked straight after pay
        // returns, before any settings arrive.
        DyPay(activity).pay(order, { results += it })
        assertEquals(DyPayEntranceActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val entrance = event("out_wallet_cashier_client_entrance_in")
        assertEquals("m-p9", entrance.getString("merchant_id"))
        assertEquals("pp9", entrance.getString("client_session_id"))
        assertEquals(DeviceInfo.instance.deviceId, entrance.getString("outer_did"))
        assertTrue(entrance.has("rom_version"))
        // The signature fields of the order must stay out of the reported params.
        assertFalse(entrance.has("sign") || entrance.has("noncestr"))
        assertEquals("pp9", event("btm_page_show").getString("launch_id"))

        // The same order again inside the settings' window: 103, and the real-time report flushes the app log.
        waitFor { SdkConfigManager.getConfig("m-p9", "app9") != null }
        // With the config cached and intervalSeconds at 60, repeating the order within a minute is
        // answered at once through the result callback, which single() checks right away.
        DyPay(activity).pay(order, { results += it })
        assertEquals("103", results.single()["resultCode"])
        // The upload runs asynchronously, so the test polls until a posted body names the
        // result-callback event.
        waitFor { posted("/applog").any { it.contains("out_wallet_rd_dy_pay_result_callback") } }
        val upload = JSONObject(posted("/applog").last())
        // user_unique_id carries prefixedDeviceId, while device_id only has to be non-empty.
        assertEquals(DeviceInfo.instance.prefixedDeviceId, upload.getJSONObject("header").getString("user_unique_id"))
        assertTrue(upload.getJSONObject("header").getString("device_id").isNotEmpty())
    }

    @Test
    fun miuiDevicePrefetchesAndOpensTheMarketDeepLink() {
        val deepLink = "market://details?id=com.ss.android.ugc.aweme&ref=dypay"
        replies["/deeplink"] = 200 to """{"code":0,"data":{"deep_link":"$deepLink"}}"""
        // The package manager is told that the market URI resolves to a market app's activity, so
        // the SDK finds a handler to start.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.xiaomi.market"; name = "Market" }
        })
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The finally block restores isMiui so the forced brand does not reach other tests;
        // miuiChecked stays set.
        try {
            BrandDetector.miuiChecked = true
            BrandDetector.isMiui = true
            // The test expects prefetchDeepLink to post to /deeplink, store data.deep_link in
            // marketDyScheme and start a view of that link from the activity.
            DeepLinkPrefetcher.prefetchDeepLink(activity, true)
            waitFor { DeepLinkPrefetcher.marketDyScheme.isNotEmpty() }
        } finally {
            BrandDetector.isMiui = false
        }
        assertEquals(deepLink, DeepLinkPrefetcher.marketDyScheme)
        assertEquals(deepLink, shadowOf(activity).nextStartedActivity.dataString)
        // The request body names the host app's own package as source_package_name.
        assertEquals(app.packageName, JSONObject(posted("/deeplink").single()).getString("source_package_name"))
        assertEquals("1", event("out_wallet_cashier_fetch_deeplink_result").getString("result"))
    }

    companion object {
        /**
         * Settings reply shared by the tests; guide_overlay_config is a JSON document held inside
         * a string value, and the opt_settings flags are strings such as "1".
         */
        val SETTINGS = """{"sdk_conf_data":{"settings_cache_timeout":600,"local_cache_timeout":600,"login_opt":2,
            "intercept_conf":{"duplicated_order_time":60},
            "sdk_loading_style":{"loading_timeout":12,"loading_main_title":"Paying"},
            "app_uninstalled_handle":{"need_handle":1},
            "opt_settings":{"applog_real_time_report":"1","guide_overlay_config":"{\"strategy\":\"2\"}"}}}"""
    }
}
