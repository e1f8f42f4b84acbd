/*
 * Exercises several small UTS modules through their ByJs entry points, as the JS side calls them:
 * APK install, device ids, OAID, CLS logging and OceanEngine init. Callbacks built by callback()
 * append "name json" strings to calls. Because some answers come from background work, settle()
 * idles the main looper until enough of them arrive. reset() puts the privacy flag and the Honor
 * id client's device info back after each test, because both are global and the tests set them.
 */
package uts.sdk.modules

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import io.dcloud.host.EntryActivity
import io.dcloud.host.Phone
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import uts.sdk.modules.meloApkInstaller.startAndroidApkInstallByJs
import uts.sdk.modules.meloClsNative.NativeClsInitOptionsJSONObject
import uts.sdk.modules.meloClsNative.flushNativeClsLogsByJs
import uts.sdk.modules.meloClsNative.initNativeClsLoggerByJs
import uts.sdk.modules.meloClsNative.reportNativeClsLogByJs
import uts.sdk.modules.meloDeviceId.NativeOAIDOptionsJSONObject
import uts.sdk.modules.meloDeviceId.getAndroidIdFromNativeByJs
import uts.sdk.modules.meloDeviceId.getIDFVFromNativeByJs
import uts.sdk.modules.meloDeviceId.getOAIDFromNativeByJs
import uts.sdk.modules.meloOceanengineConvert.OceanEngineConvertInitOptionsJSONObject
import uts.sdk.modules.meloOceanengineConvert.analyseOceanEngineDeeplinkByJs
import uts.sdk.modules.meloOceanengineConvert.initOceanEngineConvertByJs
import java.io.File
import java.util.concurrent.TimeUnit
import com.hihonor.ads.identifier.AdvertisingIdClient as HonorIdClient

@RunWith(RobolectricTestRunner::class)
class SmallModulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val calls = mutableListOf<String>()

    /**
     * Records the first argument stringified as JSON, prefixed with the callback's name, e.g.
     * "fail {...}"; the callback itself returns null.
     */
    private fun callback(name: String) = UTSCallback { args -> calls += "$name ${JSON.stringify(args[0])}"; null }

    /** Idles the main looper until io work has posted its result. */
    private fun settle(count: Int) {
        // Gives up after five seconds of wall time, so a missing callback fails an assertion
        // instead of hanging the run.
        val end = System.currentTimeMillis() + 5000
        while (calls.size < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep lets background threads post before the next idle.
            Thread.sleep(10)
        }
    }

    @After
    fun reset() {
        UTSAndroid.privacyAgreed = false
        HonorIdClient.deviceInfo = null
    }

    @Test
    fun apkInstallHandsTheFileToTheInstallerThroughTheHostProvider() {
        Phone.start(app)
        val apk = File(app.cacheDir, "update.apk").apply { writeBytes(byteArrayOf(1, 2, 3)) }

        assertTrue(startAndroidApkInstallByJs(apk.path))
        val started = shadowOf(app).nextStartedActivity
        // The file in cacheDir is exposed as a content URI under the host's dc.fileprovider
        // authority and cache/ path, with read permission granted to the installer.
        assertEquals("content://com.velbevel.melo.dc.fileprovider/cache/update.apk", started.data.toString())
        assertTrue(started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // A path to a file that does not exist throws IllegalArgumentException instead of
        // returning false.
        assertThrows(IllegalArgumentException::class.java) { startAndroidApkInstallByJs(File(app.cacheDir, "none.apk").path) }
    }

    @Test
    fun androidIdComesFromTheHostActivitySettings() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "abc123")
        // Before any EntryActivity exists, the id is empty; once one is set up, the value written
        // into Settings.Secure is returned.
        assertEquals("", getAndroidIdFromNativeByJs())
        Robolectric.buildActivity(EntryActivity::class.java).setup()
        assertEquals("abc123", getAndroidIdFromNativeByJs())
        assertEquals("", getIDFVFromNativeByJs())
    }

    private fun oaidOptions(agreed: Boolean) = NativeOAIDOptionsJSONObject().apply {
        privacy_agreed = agreed
        success = callback("success")
        fail = callback("fail")
        complete = callback("complete")
    }

    @Test
    fun oaidNeedsPrivacyThenAsksTheVendorClientOfTheBrand() {
        UTSAndroid.privacyAgreed = true
        // The global privacyAgreed is true, but the options' false flag alone makes the call fail
        // with privacy_not_agreed.
        getOAIDFromNativeByJs(oaidOptions(false))
        assertTrue(calls[0], calls[0].startsWith("fail") && "privacy_not_agreed" in calls[0])

        calls.clear()
        ShadowBuild.setBrand("HONOR")
        HonorIdClient.deviceInfo = HonorIdClient.Info("honor-oaid-1", false)
        getOAIDFromNativeByJs(oaidOptions(true))
        // Success and complete both arrive, so settle waits for two entries, and calls[0] holds
        // the success JSON.
        settle(2)
        val result = JSONObject(calls[0].removePrefix("success "))
        assertEquals("honor-oaid-1", result.getString("value"))
        // With brand HONOR, the value comes from HonorIdClient.deviceInfo and is tagged honor_sdk.
        assertEquals("honor_sdk", result.getString("source"))

        calls.clear()
        ShadowBuild.setBrand("Pixel")
        ShadowBuild.setManufacturer("Google")
        getOAIDFromNativeByJs(oaidOptions(true))
        settle(2)
        // Brand Pixel with manufacturer Google gets fail with the status unsupported.
        assertTrue(calls[0], calls[0].startsWith("fail") && "\"unsupported\"" in calls[0])
    }

    private fun clsOptions(endpoint: String, secretId: String) = NativeClsInitOptionsJSONObject().apply {
        this.endpoint = endpoint
        topic_id = "topic-1"
        tmp_secret_id = secretId
        tmp_secret_key = "key"
        session_token = "token"
        privacy_agreed = true
        complete = callback("complete")
    }

    @Test
    fun clsLogsReachTheConfiguredEndpointOnFlush() {
        val server = MockWebServer().apply { start() }
        // The MockWebServer base URL without its trailing slash becomes the endpoint.
        val endpoint = server.url("/").toString().removeSuffix("/")
        initNativeClsLoggerByJs(clsOptions(endpoint, "id-1"))
        settle(1)
        // privacy_agreed in the options is true, but the global UTSAndroid.privacyAgreed is still
        // false, so init is refused and report returns false.
        assertTrue(calls[0], "privacy_not_agreed" in calls[0])
        assertTrue(!reportNativeClsLogByJs("{\"event\":\"before_init\"}"))

        UTSAndroid.privacyAgreed = true
        initNativeClsLoggerByJs(clsOptions("", "id-1"))
        settle(2)
        // An empty endpoint is answered with invalid_options.
        assertTrue(calls[1], "invalid_options" in calls[1])
        initNativeClsLoggerByJs(clsOptions(endpoint, "id-1"))
        settle(3)
        assertTrue(calls[2], "\"initialized\"" in calls[2])
        initNativeClsLoggerByJs(clsOptions(endpoint, "id-2"))
        settle(4)
        // Re-initialising with a new secret id reports credential_refreshed instead of
        // initialized, and the later upload is signed with id-2.
        assertTrue(calls[3], "credential_refreshed" in calls[3])

        assertTrue(reportNativeClsLogByJs("{\"event\":\"play\",\"count\":3}"))
        // A message that is not JSON is refused at once.
        assertTrue(!reportNativeClsLogByJs("not json"))
        flushNativeClsLogsByJs()
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/structuredlog?topic_id=topic-1", request.path)
        assertTrue(request.getHeader("Authorization")!!.startsWith("id-2:"))
        val contents = JSONObject(request.body.readUtf8()).getJSONArray("logs").getJSONObject(0).getJSONObject("contents")
        assertEquals("play", contents.getString("event"))
        // Numbers in the reported JSON arrive as strings in contents, so 3 is read back as "3".
        assertEquals("3", contents.getString("count"))
        server.shutdown()
    }

    @Test
    fun oceanEngineInitsOnceBehindPrivacy() {
        val options = OceanEngineConvertInitOptionsJSONObject().apply {
            privacy_agreed = true
            complete = callback("complete")
        }
        initOceanEngineConvertByJs(options)
        // This call is refused synchronously because the global privacy flag is still false, so no
        // settle is needed.
        assertTrue(calls[0], "privacy_not_agreed" in calls[0])
        UTSAndroid.privacyAgreed = true
        Robolectric.buildActivity(EntryActivity::class.java).setup()
        initOceanEngineConvertByJs(options)
        settle(2)
        assertTrue(calls[1], "\"success\"" in calls[1])
        initOceanEngineConvertByJs(options)
        // A third call after success reports already_initialized synchronously.
        assertTrue(calls[2], "already_initialized" in calls[2])
        assertEquals("unsupported_on_android", analyseOceanEngineDeeplinkByJs("melo://open").status)
    }
}
