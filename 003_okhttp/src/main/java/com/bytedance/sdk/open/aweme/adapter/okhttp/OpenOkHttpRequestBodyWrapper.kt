/*
 * Wraps a host request body as an OkHttp RequestBody, passing its type and length through and
 * streaming its content into the sink.
 */
package com.bytedance.sdk.open.aweme.adapter.okhttp

import com.bytedance.sdk.open.aweme.core.net.OpenRequestBody
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

internal class OpenOkHttpRequestBodyWrapper(private val requestBody: OpenRequestBody) :
    RequestBody() {
    override fun contentType(): MediaType? {
        // An unparsable type gives null, so the request is sent with no content type.
        return MediaType.parse(requestBody.contentType())
    }

    override fun contentLength(): Long {
        return requestBody.length()
    }

    override fun writeTo(sink: BufferedSink) {
        requestBody.writeTo(sink.outputStream())
    }
}
