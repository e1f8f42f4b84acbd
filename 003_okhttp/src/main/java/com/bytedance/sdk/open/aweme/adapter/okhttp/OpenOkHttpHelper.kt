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

        // names() lists each name once; values() gives all of its values, so repeated headers such
        // as Set-Cookie keep every one.
        headers.names().forEach { name ->
            headers.values(name).forEach { builder.addHeader(name, it) }
        }
        return builder.build()
    }
}
