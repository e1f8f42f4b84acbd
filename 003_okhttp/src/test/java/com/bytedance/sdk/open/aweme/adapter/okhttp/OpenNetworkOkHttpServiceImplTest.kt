/*
 * Exercises the OkHttp-backed network service, reached through OpenNetworkManager and the service
 * registry, against a loopback MockWebServer that is started fresh for each test. One test sends a
 * GET and a JSON POST and checks headers, body and method as the server sees them. The other shows
 * that a call cancelled before execution still returns a response, with code -1 and an
 * IOException, and sends nothing.
 */
package com.bytedance.sdk.open.aweme.adapter.okhttp

import com.bytedance.sdk.open.aweme.commonbase.net.OpenNetworkManager
import com.bytedance.sdk.open.aweme.commonbase.net.mime.JsonRequestBody
import com.bytedance.sdk.open.aweme.core.OpenNetworkService
import com.bytedance.sdk.open.aweme.core.net.OpenHostRequest
import com.bytedance.sdk.open.aweme.init.DouYinSdkContext
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class OpenNetworkOkHttpServiceImplTest {
    private val server = MockWebServer()

    @Before
    fun register() {
        // Port 0 lets the system pick a free port, and server.url() then includes it.
        server.start(InetAddress.getLoopbackAddress(), 0)
        DouYinSdkContext.inst().registerService(OpenNetworkService::class.java, OpenNetworkOkHttpServiceImpl())
    }

    @After
    fun stop() = server.shutdown()

    @Test
    fun getAndPostReachTheServer() {
        // Two Set-Cookie headers check that repeated headers stay separate entries and keep their
        // order.
        server.enqueue(MockResponse().setHeader("X-Reply", "yes").addHeader("Set-Cookie", "a=1").addHeader("Set-Cookie", "b=2").setBody("""{"ok":1}"""))
        // Queued responses are served in order, so this one answers the POST.
        server.enqueue(MockResponse().setBody("{}"))
        val network = OpenNetworkManager.with(RuntimeEnvironment.getApplication())

        val get = network.execute(OpenHostRequest.Builder(server.url("/get").toString()).build())
        assertEquals(200, get.code)
        assertEquals("yes", get.headers.headerList.first { it.name == "X-Reply" }.value)
        assertEquals(listOf("a=1", "b=2"), get.headers.headerList.filter { it.name == "Set-Cookie" }.map { it.value })
        assertEquals(1, get.body.jsonBody().getInt("ok"))
        // takeRequest returns requests in arrival order, so this one is the GET.
        assertEquals("GET", server.takeRequest().method)

        val body = JsonRequestBody(JSONObject().put("a", "b"))
        network.execute(OpenHostRequest.Builder(server.url("/post").toString()).post(body).build())
        val post = server.takeRequest()
        assertEquals("POST", post.method)
        assertEquals("application/json; charset=utf-8", post.getHeader("Content-Type"))
        assertEquals("""{"a":"b"}""", post.body.readUtf8())
    }

    @Test
    fun cancelledCallAnswersMinusOne() {
        val call = DouYinSdkContext.inst().getService(OpenNetworkService::class.java)
            .newCall(OpenHostRequest.Builder(server.url("/").toString()).build())
        call.cancel()

        val response = call.execute()
        assertEquals(-1, response.code)
        assertTrue(response.throwable is IOException)
        assertEquals(0, server.requestCount)
    }
}
