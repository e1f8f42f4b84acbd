/*
 * Runs the event tracker end to end against a loopback MockWebServer, which a system property
 * names as the upload URL. Settings enable tracking with one blacklisted name and zero worker
 * intervals. Events go in through OpenEventService, and the test waits until they arrive as an
 * upload and leave the local tables. Failed uploads must keep the pack and count their failures,
 * and switching the config off must stop events from being stored. The finally block clears the
 * property, the settings and the server.
 */
package com.bytedance.sdk.open.aweme.adapter.openevent

import android.database.DatabaseUtils
import android.os.Looper
import com.bytedance.sdk.open.aweme.adapter.okhttp.OpenNetworkOkHttpServiceImpl
import com.bytedance.sdk.open.aweme.commonbase.settings.OpenSettingsManager
import com.bytedance.sdk.open.aweme.core.OpenEventService
import com.bytedance.sdk.open.aweme.core.OpenNetworkService
import com.bytedance.sdk.open.aweme.init.DouYinSdkContext
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.TimeUnit

/** The tracker is a process singleton, so one test runs the whole path: init once. */
@RunWith(RobolectricTestRunner::class)
class DefaultOpenEventServiceImplTest {
    private val server = MockWebServer()

    /**
     * Zero min and retry intervals keep the send worker from waiting between sends and between
     * retries.
     */
    private fun settings(open: Int) = OpenSettingsManager.inst().setValue(
        "open_sdk_default_event_config",
        """{"open":$open,"event_black_list":["blocked_event"],
           "config":{"send_worker_min_interval_mills":0,"send_worker_retry_interval_mills":0}}"""
    )

    /**
     * Polls what until it gives a non-null value, pumping the main looper between tries, and fails
     * after 20 s.
     */
    private fun <T : Any> await(what: () -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            what()?.let { return it }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    private fun query(sql: String): Long {
        // Reads the tracker's own database through its engine, so counts show what is still
        // stored.
        val engine = (OpenTrackerManager.TRACKER as OpenTracker).engine!!
        return DatabaseUtils.longForQuery(engine.dbStoreLazy.value.dbHelper.readableDatabase, sql, null)
    }

    @Test
    fun eventsAreStoredPackedUploadedAndCounted() {
        server.start(InetAddress.getLoopbackAddress(), 0)
        System.setProperty(SendWorker.UPLOAD_URL_PROPERTY, server.url("/upload").toString())
        settings(open = 1)
        DouYinSdkContext.inst().registerService(OpenNetworkService::class.java, OpenNetworkOkHttpServiceImpl())
        DouYinSdkContext.inst().registerService(OpenEventService::class.java, DefaultOpenEventServiceImpl())
        val events = DouYinSdkContext.inst().getService(OpenEventService::class.java)
        try {
            // The app's share module may have initialised the process-wide tracker already: start afresh.
            (OpenTrackerManager.TRACKER as OpenTracker).apply { initialized = false; started = false; engine = null }
            OpenTrackerManager.init(
                RuntimeEnvironment.getApplication(),
                OpenTrackerIniConfig.Builder().appId("test_app").autoStart(true).build()
            )
            server.enqueue(MockResponse().setBody("""{"status_code":0}"""))
            // The black-listed name is dropped, so the upload holds only one event.
            events.sendEventV3("blocked_event", JSONObject())
            events.sendEventV3("share_click", JSONObject().put("from", "test"))

            // A 1 ms takeRequest returns null until the upload arrives, which lets await poll it.
            val upload = JSONObject(await { server.takeRequest(1, TimeUnit.MILLISECONDS) }.body.readUtf8())
            assertEquals("test_app", upload.getString("app_id"))
            val sent = upload.getJSONArray("events")
            assertEquals(1, sent.length())
            assertEquals("share_click", sent.getJSONObject(0).getString("event"))
            assertEquals("""{"from":"test"}""", sent.getJSONObject(0).getString("params"))
            // Both tables being empty shows that the accepted upload removed the event and its
            // pack.
            await { true.takeIf { query("SELECT (SELECT COUNT(*) FROM open_pack_event) + (SELECT COUNT(*) FROM common_event)") == 0L } }

            // An HTTP OK with a non-zero status_code and an HTTP 500 both count as failures.
            server.enqueue(MockResponse().setBody("""{"status_code":1}"""))
            server.enqueue(MockResponse().setResponseCode(500))
            events.sendEventV3("share_click", null)
            // The status_code 1 reply and the HTTP 500 each add one failure, reaching 2; IFNULL
            // gives -1 while no pack exists.
            await { true.takeIf { query("SELECT IFNULL(MAX(fail_count), -1) FROM open_pack_event") == 2L } }
            OpenTrackerManager.stop()

            settings(open = 0)
            events.sendEventV3("share_dropped", null)
            // With open set to 0 nothing may be stored; the pause gives any background store time
            // to happen before counting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(200)
            assertEquals(0L, query("SELECT COUNT(*) FROM common_event"))
        } finally {
            System.clearProperty(SendWorker.UPLOAD_URL_PROPERTY)
            OpenSettingsManager.inst().setValue("open_sdk_default_event_config", null)
            server.shutdown()
        }
    }
}
