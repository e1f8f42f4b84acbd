package com.bytedance.sdk.open.aweme.adapter.okhttp

import com.bytedance.sdk.open.aweme.core.net.OpenNetHeaders
import okhttp3.Headers

internal object OpenOkHttpHelper {
    fun convertHeaders(bdpHeaders: OpenNetHeaders): Headers {
        val builder = Headers.Builder()
        bdpHeaders.headerList.forEach {
            builder.add(it.name, it.value)
        }
        return builder.build()
    }

    fun convertHeaders(headers: Headers?): OpenNetHeaders {
        val builder = OpenNetHeaders.Builder()
        headers ?: return builder.build()

        // names() lists each name once and get() returns its last value, so repeated headers such
        // as Set-Cookie keep only the last one.
        headers.names().forEach {
            val value = headers.get(it) ?: return@forEach
            builder.addHeader(it, value)
        }
        return builder.build()
    }
}
