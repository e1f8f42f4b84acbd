/*
 * Checks requestDouyinShareByJs end to end against a loopback MockWebServer that serves the media.
 * The module downloads the file into cacheDir under douyin_share/<requestId> and starts the
 * SystemShareActivity of com.ss.android.ugc.aweme with a content URI from the douyin fileprovider.
 * It reports completed on resumeDouyinShareByJs and deletes the folder on releaseDouyinShareByJs.
 * The tests also cover an HTTP error status and a call with no resumed host page, and every answer
 * is a JSON object appended to results.
 */
package uts.sdk.modules.meloDouyinShare

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import com.bytedance.sdk.open.aweme.adapter.okhttp.OpenNetworkOkHttpServiceImpl
import com.bytedance.sdk.open.aweme.adapter.openevent.OpenTrackerManager
import com.bytedance.sdk.open.aweme.core.OpenNetworkService
import com.bytedance.sdk.open.aweme.init.DouYinSdkContext
import io.dcloud.host.EntryActivity
import io.dcloud.host.Phone
import io.dcloud.uts.UTSCallback
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class MeloDouyinShareTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * The controller is built now but set up only in share(), so the no-host test runs without it,
     * and close() destroys it only if it was started.
     */
    private val host = Robolectric.buildActivity(EntryActivity::class.java)
    private var hostStarted = false
    private val results = mutableListOf<JSONObject>()
    private val callback = UTSCallback { args -> results += JSONObject(args[0] as String); null }

    @After
    fun close() {
        if (hostStarted) host.destroy()
        server.shutdown()
    }

    /** Shares one file served by the loopback server to the Douyin stand-in, with the host page resumed. */
    private fun share(response: MockResponse): JSONObject {
        Phone.installDouyin()
        server.enqueue(response)
        // Port 0 lets the server pick a free port on the loopback address.
        server.start(InetAddress.getLoopbackAddress(), 0)
        host.setup()
        hostStarted = true
        val params = JSONObject().put("clientKey", "test_client_key").put("mediaType", "video")
            .put("mediaUrls", JSONArray().put(server.url("/clip.mp4").toString()))
        requestDouyinShareByJs(params.toString(), callback)
        return next()
    }

    private fun next(): JSONObject {
        // Waits for one more answer than already recorded, for at most five seconds, and returns
        // the newest; if none arrives in time, it returns the previous answer, or throws when
        // there is none.
        val count = results.size + 1
        val end = System.currentTimeMillis() + 5000
        while (results.size < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return results.last()
    }

    @Test
    fun mediaIsHandedToDouyinsShareActivityThenResumedAndReleased() {
        val launched = share(MockResponse().setBody("clip bytes"))
        assertEquals("launched", launched.getString("status"))
        val id = launched.getString("requestId")
        val intent = shadowOf(host.get()).nextStartedActivity
        assertEquals("com.ss.android.ugc.aweme/.share.SystemShareActivity", intent.component!!.flattenToShortString())
        assertEquals("video/*", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        @Suppress("DEPRECATION")
        val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The URI is sent both as EXTRA_STREAM and as clip data, and the file is stored as index 0
        // with the .mp4 extension taken from the URL.
        assertEquals(uri, intent.clipData!!.getItemAt(0).uri)
        assertEquals("com.velbevel.melo.douyin.fileprovider", uri.authority)
        assertEquals("clip bytes", File(app.cacheDir, "douyin_share/$id/0.mp4").readText())
        // Douyin reads that file through the URI (opening it needs a file descriptor Robolectric can't make here).
        app.contentResolver.query(uri, null, null, null, null)!!.use { file ->
            assertTrue(file.moveToFirst())
            assertEquals("clip bytes".length.toLong(), file.getLong(file.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
        // Sharing also installs the SDK's OkHttp network service and starts its event tracker.
        assertTrue(DouYinSdkContext.inst().getService(OpenNetworkService::class.java) is OpenNetworkOkHttpServiceImpl)
        assertTrue(OpenTrackerManager.isStart())

        resumeDouyinShareByJs(id)
        // Resuming produces exactly a completed status carrying the same requestId.
        assertEquals("""{"status":"completed","requestId":"$id"}""", next().toString())
        releaseDouyinShareByJs(id)
        assertFalse(File(app.cacheDir, "douyin_share/$id").exists())
    }

    @Test
    fun aMissingMediaFileFailsWithItsHttpStatus() {
        val failed = share(MockResponse().setResponseCode(404))
        assertEquals("failed", failed.getString("status"))
        // The server's 404 surfaces as code in a failed answer that still carries a requestId.
        assertEquals(404, failed.getInt("code"))
        assertTrue(failed.has("requestId"))
    }

    @Test
    fun aCallWithoutAHostPageFails() {
        // Nothing resumed: the host page that was there is gone.
        Robolectric.buildActivity(EntryActivity::class.java).setup().destroy()
        requestDouyinShareByJs("{}", callback)
        // With no host, the failure carries only a status, without a requestId.
        assertEquals("""{"status":"failed"}""", results.single().toString())
    }
}
