/*
 * Runs one host request through OkHttp and maps the outcome back to the host response type.
 * Everything is built once, at construction: a client copy with this request's timeouts, the
 * wrapped body, the converted headers and the Call. So execute and cancel both act on that same
 * Call, and a Call can run only once.
 */
package com.bytedance.sdk.open.aweme.adapter.okhttp

import com.bytedance.sdk.open.aweme.core.net.IOpenHostNetCall
import com.bytedance.sdk.open.aweme.core.net.OpenHostRequest
import com.bytedance.sdk.open.aweme.core.net.OpenHostResponse
import com.bytedance.sdk.open.aweme.core.net.OpenNetHeaders
import com.bytedance.sdk.open.aweme.core.net.OpenResponseBody
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

class OpenOkHttpNetCall(okHttpClient: OkHttpClient, private val mOpenRequest: OpenHostRequest) :
    IOpenHostNetCall {
    private val TAG = "OpenOkHttpNetCall"

    /**
     * newBuilder keeps the given client's connection pool and dispatcher, but sets the three
     * timeouts, in milliseconds, for this request alone.
     */
    private val mClient: OkHttpClient = okHttpClient.newBuilder()
        .connectTimeout(mOpenRequest.connectTimeOut, TimeUnit.MILLISECONDS)
        .readTimeout(mOpenRequest.readTimeOut, TimeUnit.MILLISECONDS)
        .writeTimeout(mOpenRequest.writeTimeOut, TimeUnit.MILLISECONDS)
        .build()

    private val mOkRequestBody =
        mOpenRequest.requestBody?.let { OpenOkHttpRequestBodyWrapper(it) }

    private val mOkHttpRequest = Request.Builder()
        .url(mOpenRequest.url)
        .headers(OpenOkHttpHelper.convertHeaders(mOpenRequest.headers))
        .method(mOpenRequest.method, mOkRequestBody)
        .build()

    private val mCall: Call = mClient.newCall(mOkHttpRequest)
    override fun execute(): OpenHostResponse {
        return try {
            val okhttpResponse = mCall.execute()
            // The body's stream is handed over unread, so whoever gets the response must read and
            // close it to free the connection.
            val bdpResponseBody = okhttpResponse?.body()?.run {
                OpenResponseBody(contentType()?.toString(), contentLength(), byteStream())
            }
            val bdpHeaders = OpenOkHttpHelper.convertHeaders(okhttpResponse.headers())
            OpenHostResponse(
                okhttpResponse.code(),
                okhttpResponse.message(),
                okhttpResponse.request().url().toString(),
                bdpHeaders,
                bdpResponseBody,
                null
            )
        } catch (e: Throwable) {
            // Any failure, including a cancel or a timeout, becomes code -1 with empty headers and
            // the throwable attached, so execute reports errors instead of throwing them.
            OpenHostResponse(
                -1,
                e.message ?: "unknown",
                mOkHttpRequest.url().toString(),
                OpenNetHeaders.empty,
                null,
                e
            )
        }
    }

    override fun getRequest(): OpenHostRequest {
        return mOpenRequest
    }

    /**
     * A cancel from another thread makes a running execute fail, and it then returns through the
     * -1 branch.
     */
    override fun cancel() {
        mCall.cancel()
    }
}
