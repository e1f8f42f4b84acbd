/*
 * Drives MeloPushService on an EntryActivity. onStart asks for POST_NOTIFICATIONS only the first
 * time, and getClientInfoAsync answers through the webview's deliverCallback, which the test
 * records as message and status pairs. A request still pending when onStop is called fails.
 */
package com.velbevel.melo.push

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Looper
import io.dcloud.common.DHInterface.IWebview
import io.dcloud.common.util.JSUtil
import io.dcloud.host.EntryActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MeloPushServiceTest {
    private val activity: Activity = Robolectric.buildActivity(EntryActivity::class.java).setup().get()
    /**
     * Each deliverCallback appends the JSON message and its status, so tests can assert exactly
     * one delivery with single().
     */
    private val delivered = mutableListOf<Pair<String, Int>>()
    private val webview = object : IWebview {
        override fun getContext(): Context = activity
        override fun deliverCallback(callbackId: String, message: String, status: Int, keepCallback: Boolean) {
            delivered += message to status
        }
    }

    @Test
    fun startAsksNotificationPermissionOncePerInstallAndDeliversClientId() {
        MeloPushService().onStart(activity, null, null)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        val second = Robolectric.buildActivity(EntryActivity::class.java).setup().get()
        val service = MeloPushService()
        service.onStart(second, null, null)
        // A second activity and a fresh service instance get no permission request, so the
        // asked-once state outlives the service instance.
        assertNull(shadowOf(second).lastRequestedPermission)

        service.getClientInfoAsync(webview, "cb")
        // One second of looper time lets the async client-info answer be delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val (message, status) = delivered.single()
        assertEquals(JSUtil.OK, status)
        val clientId = JSONObject(message).getString("clientid")
        assertTrue(clientId.isNotEmpty())
        // The client id delivered asynchronously equals the token in the synchronous getClientInfo
        // JSON.
        assertEquals(clientId, JSONObject(service.getClientInfo(activity)).getString("token"))
    }

    @Test
    fun stopFailsAPendingRequest() {
        val service = MeloPushService()
        service.getClientInfoAsync(webview, "cb")
        shadowOf(Looper.getMainLooper()).idle()
        service.onStop()
        // A start that comes before the posted stop has run keeps the transport going.
        service.onStart(activity, null, null)
        shadowOf(Looper.getMainLooper()).idle()
        // The pending request ends in exactly one ERROR delivery whose JSON code is -1.
        assertEquals(JSUtil.ERROR to -1, delivered.single().let { it.second to JSONObject(it.first).getInt("code") })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // After the restart, a second of looper time is enough for getClientInfo to report a
        // non-empty clientid.
        assertTrue(JSONObject(service.getClientInfo(activity)).getString("clientid").isNotEmpty())
    }
}
