/*
 * Runs requestDouyinAppPayByJs against a plain host activity and collects the JSON strings handed
 * to its callback. request() follows the entrance activity the module starts, if any, and builds
 * it. The happy-path test then plays DyPayRooterActivity's result back into that entrance. The
 * other tests show that a second order is refused while one is open and the first ends after 120
 * s. They also show that a missing Douyin install or malformed parameters are answered without
 * starting the entrance.
 */
package uts.sdk.modules.meloDouyinAppPay

import android.app.Activity
import android.os.Looper
import com.ss.android.dypay.activity.DyPayEntranceActivity
import com.ss.android.ugc.aweme.cjpay.DyPayRooterActivity
import io.dcloud.host.Phone
import io.dcloud.uts.UTSCallback
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DouyinAppPayTest {
    private val results = mutableListOf<String>()
    private val callback = UTSCallback { results += it[0] as String; null }
    private lateinit var host: Activity

    @Before
    fun setUp() {
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The duplicate-order window counts from boot; a device has been up longer than that.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10))
    }

    /**
     * Builds an order JSON for the given merchant; each test uses its own partnerid, and pkg can
     * be changed to make the order invalid.
     */
    private fun order(merchant: String, pkg: String = "Sign=DYPay") = JSONObject(mapOf(
        "appid" to "app-u6", "partnerid" to merchant, "prepayid" to "pp-$merchant", "package" to pkg,
        "noncestr" to "n1", "timestamp" to "1700000000", "sign" to "s1"
    )).toString()

    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Calls the UTS function as the host's JS side does; the entrance it starts, if any. */
    private fun request(params: String): DyPayEntranceActivity? {
        requestDouyinAppPayByJs(params, callback)
        idle()
        val started = shadowOf(host).nextStartedActivity
            ?.takeIf { it.component?.className == DyPayEntranceActivity::class.java.name } ?: return null
        return Robolectric.buildActivity(DyPayEntranceActivity::class.java, started).setup().get()
    }

    private fun code(index: Int) = JSONObject(results[index]).getString("resultCode")

    @Test
    fun requestReachesDouyinAndItsAnswerComesBackAsTheCallbackJson() {
        Phone.installDouyin()
        val entrance = request(order("m-u6"))!!
        // Douyin takes the cashier's launch; Android hands its answer back to the entrance.
        val launch = shadowOf(entrance).nextStartedActivityForResult.intent
        val douyin = Robolectric.buildActivity(DyPayRooterActivity::class.java, launch).setup().get()
        // Feeds the rooter activity's result code and intent back to the entrance, as
        // onActivityResult would receive them.
        shadowOf(entrance).receiveResult(launch, shadowOf(douyin).resultCode, shadowOf(douyin).resultIntent)
        idle()
        assertEquals(listOf("1"), results.indices.map(::code))
        // Result code "1" arrives with errorMsg "unpaid 1", and the entrance is finishing once it
        // has answered.
        assertEquals("unpaid 1", JSONObject(results[0]).getString("errorMsg"))
        assertTrue(entrance.isFinishing)
    }

    @Test
    fun secondRequestWhileOneRunsIsBusyAndTheFirstTimesOut() {
        Phone.installDouyin()
        request(order("m-u6-busy"))!!
        assertNull(request(order("m-u6-other")))
        assertEquals(listOf("103"), results.indices.map(::code))
        // Idling 120 s of looper time ends the first order with code "3".
        idle(120)
        assertEquals(listOf("103", "3"), results.indices.map(::code))
    }

    @Test
    fun unusableDouyinAndBadParamsGetTheModulesOwnAnswers() {
        assertNull(request(order("m-u6-none")))
        Phone.installDouyin()
        assertNull(request("{}"))
        assertNull(request(order("m-u6-bad", pkg = "Sign=WXPay")))
        assertEquals(listOf("100", "2", "2"), results.indices.map(::code))
    }
}
