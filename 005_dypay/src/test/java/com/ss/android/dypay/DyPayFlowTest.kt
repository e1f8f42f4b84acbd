/*
 * Runs the native payment flow end to end under Robolectric. Each test pays from a plain host
 * activity, builds the DyPayEntranceActivity that pay started, reads the launch the entrance
 * starts for result and plays DyPayRooterActivity's answer back into it. A MockWebServer serves
 * settings when a test passes them, and the events and results lists record what the SDK reports.
 */
package com.ss.android.dypay

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.ss.android.dypay.activity.DyPayEntranceActivity
import com.ss.android.dypay.activity.cashier.PayInfoManagerImpl.LoginOptType
import com.ss.android.dypay.activity.cashier.presenter.PresenterHolder
import com.ss.android.dypay.api.DyPay
import com.ss.android.dypay.base.config.SdkConfigManager
import com.ss.android.ugc.aweme.DouyinApp
import com.ss.android.ugc.aweme.DouyinApp.AWEME
import com.ss.android.ugc.aweme.DouyinApp.LITE
import com.ss.android.ugc.aweme.DouyinApp.PAY_ENTRY
import com.ss.android.ugc.aweme.cjpay.DyPayRooterActivity
import io.dcloud.host.Phone
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppTask
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class DyPayFlowTest {
    /**
     * Answers only with bodies that pay queues for its optSettings; settingsUrl points the SDK at
     * it in setUp.
     */
    private val server = MockWebServer()
    private val events = CopyOnWriteArrayList<Pair<String, JSONObject>>()
    private val results = mutableListOf<String?>()
    private lateinit var host: Activity

    @Before
    fun setUp() {
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
        SdkConfigManager.settingsUrl = server.url("/conf").toString()
        DyPay.setDyPayCallback { name, params -> events += name to params }
        // The duplicate-order window counts from boot; a device has been up longer than that.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10))
        Phone.installDouyin()
    }

    @After
    fun tearDown() {
        // payResultCode is shared state of DouyinApp, so it goes back to "1" for the next test;
        // clearing the callback keeps later tests' events out of this instance's list.
        DouyinApp.payResultCode = "1"
        DyPay.setDyPayCallback(null)
        server.shutdown()
    }

    /**
     * A full signed order whose prepayid follows the merchant, e.g. "m-p2" gives "pp-m-p2", which
     * the first test finds in the launch's payInfo JSON.
     */
    private fun order(merchant: String) = mapOf(
        "appid" to "app-flow", "partnerid" to merchant, "prepayid" to "pp-$merchant", "package" to "Sign=DYPay",
        "noncestr" to "n1", "timestamp" to "1700000000", "sign" to "s1"
    )

    /** The cashier's launch of Douyin's pay entry. */
    private fun launch(entrance: Activity): Intent = shadowOf(entrance).nextStartedActivityForResult.intent

    /** Douyin takes the launch and answers with the code; Android hands its result to the entrance. */
    private fun answer(entrance: Activity, launch: Intent, code: String) {
        // Set before DyPayRooterActivity is built so it answers with this code; its result code
        // and intent are then fed to the entrance as the result of launch.
        DouyinApp.payResultCode = code
        val douyin = Robolectric.buildActivity(DyPayRooterActivity::class.java, launch).setup().get()
        shadowOf(entrance).receiveResult(launch, shadowOf(douyin).resultCode, shadowOf(douyin).resultIntent)
    }

    /**
     * Runs main-looper tasks due within millis, moving the clock forward; 0 runs only what is
     * already due.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Pays as the merchant app does; with settings, waits until they are cached, then opens the entrance it started. */
    private fun pay(merchant: String, optSettings: String? = null): DyPayEntranceActivity {
        optSettings?.let {
            server.enqueue(MockResponse().setBody("""{"sdk_conf_data":{"opt_settings":$it}}"""))
        }
        DyPay(host).pay(order(merchant), { results += it["resultCode"] })
        // Polls for up to 5 s of real time, idling the looper between tries, because the settings
        // arrive on another thread; without settings the loop is skipped.
        val end = System.currentTimeMillis() + 5000
        while (optSettings != null && SdkConfigManager.getConfig(merchant, "app-flow") == null) {
            assertTrue(System.currentTimeMillis() < end)
            idle()
            Thread.sleep(10)
        }
        return Robolectric.buildActivity(DyPayEntranceActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    @Test
    fun payHandsTheOrderToDouyinAndRelaunchesTowardTheLiteAppOn201() {
        Phone.installDouyin(LITE)
        DyPay(host).pay(emptyMap(), { results += it["resultCode"] })
        val entrance = pay("m-p2")
        val launch = launch(entrance)
        assertEquals(ComponentName(AWEME, PAY_ENTRY), launch.component)
        assertEquals("dypay://aweme", "${launch.data!!.scheme}://${launch.data!!.host}")
        assertEquals("pp-m-p2", JSONObject(launch.data!!.getQueryParameter("payInfo")!!).getString("prepayid"))
        assertEquals("m-p2", launch.getStringExtra("merchantId"))
        // The same order again while its cashier is still open.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        DyPay(host).pay(order("m-p2"), { results += it["resultCode"] })

        // Code 201 makes the entrance start a second launch instead of reporting, so the next
        // started intent is the relaunch.
        answer(entrance, launch, "201")
        val relaunch = launch(entrance)
        PresenterHolder.loginOpt = LoginOptType.AWEME_LOGIN_OPT
        assertEquals(ComponentName(LITE, PAY_ENTRY), relaunch.component)
        assertEquals("ttcjpay", relaunch.data!!.scheme)
        assertFalse(entrance.isFinishing)
        answer(entrance, relaunch, "2")
        // Each of the three pays reports once: the empty order first, the repeated order with 103,
        // and the paid order last with the relaunch's code.
        assertEquals(listOf("2", "103", "2"), results)
        assertTrue(entrance.isFinishing)
    }

    @Test
    fun cancelAfterDouyinOpenedRetriesOnceThenDeliversCancel() {
        // Settings flags are strings read as in OptSettings.readBoolean: "0" is false and "1"
        // true, so continuing the pay is off and back is disabled.
        val entrance = pay("m-p2-cancel", """{"try_continue_pay":"0","disable_back_pressed":"1"}""")
        val launch = launch(entrance)
        DouyinApp.signal(launch, "hide_loading_callback", 0)
        // Within the loading timeout, back is disabled by the settings.
        entrance.onBackPressed()
        assertFalse(entrance.isFinishing)
        DouyinApp.signal(launch, "open_dy_callback", 1000)
        // The first cancel starts the same AWEME entry again instead of reporting; only the second
        // cancel reports "1" and finishes the entrance.
        shadowOf(entrance).receiveResult(launch, Activity.RESULT_CANCELED, null)
        val retry = launch(entrance)
        assertEquals(ComponentName(AWEME, PAY_ENTRY), retry.component)
        shadowOf(entrance).receiveResult(retry, Activity.RESULT_CANCELED, null)
        assertEquals(listOf("1"), results)
        assertTrue(entrance.isFinishing)
    }

    @Test
    fun heartbeatCountsBeatsUntilDouyinSaysItOpenedAndLoadingHidesOnItsSignal() {
        val entrance = pay("m-p7")
        val loading = entrance.loadingView!!.dialog!!
        assertTrue(loading.isShowing)
        val launch = launch(entrance)
        idle(1200)
        DouyinApp.signal(launch, "hide_loading_callback", 0)
        assertFalse(loading.isShowing)
        // The list below must be exactly counts 0, 1 and 2, so no higher beat may come during the
        // 2 s idle after stopHeartBeat.
        DouyinApp.signal(launch, "open_dy_callback", 1000, Bundle().apply { putBoolean("stopHeartBeat", true) })
        idle(2000)
        val beats = events.filter { it.second.optInt("beat_status") == 1 }
        assertEquals(listOf(0, 1, 2), beats.map { it.second.getInt("count") })
    }

    @Test
    fun foreignTopPageGetsTheGuideUntilItLeaves() {
        // Passing "{}" still queues a settings reply, so pay waits until m-p8's config is cached
        // before the page checks run.
        val entrance = pay("m-p8", "{}")
        val tasks = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java))
        // Makes the app task list a single task whose top activity is component, the input this
        // test changes for the page check.
        fun top(component: ComponentName) = tasks.setAppTasks(listOf(ShadowAppTask.newInstance().also {
            shadowOf(it).setTaskInfo(ActivityManager.RecentTaskInfo().apply { topActivity = component })
        }))
        top(ComponentName("android", "com.android.internal.app.ResolverActivity"))
        idle(200)
        val overlays = entrance.presenter.guideFlow!!.guideOverlayManager.overlays
        val guide = overlays.single()
        assertTrue(guide.parent === entrance.window.decorView)
        // The latest event carrying class_name reports the page type, here system_resolver for the
        // resolver activity.
        assertEquals("system_resolver", events.last { it.second.has("class_name") }.second.getString("unexpected_page_type"))
        idle(600)
        assertEquals(1, overlays.size)
        top(ComponentName(AWEME, PAY_ENTRY))
        idle(600)
        // Once AWEME's PAY_ENTRY is on top, the overlay is removed from the list and detached from
        // the decor view.
        assertTrue(overlays.isEmpty())
        assertTrue(guide.parent == null)
    }
}
