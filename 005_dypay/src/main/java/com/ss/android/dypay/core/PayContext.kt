/*
 * Bundles the inputs of one payment launch, and the companion adds an extension that copies the
 * merchant params into a caller's map with each value passed through an encoder.
 */
package com.ss.android.dypay.core

import android.app.Activity
import com.ss.android.dypay.model.PayRequest

/**
 * The launch context of one payment: the calling activity, the merchant's params and the order.
 */
class PayContext(
    val activity: Activity?,
    val params: Map<String, String>?,
    val payInfo: PayRequest
) {

    companion object {
        /**
         * signExcludedKeys is only the default for excludedKeys, which copyEncodedParams does not
         * read; with the defaults, params {"sign" to "s1"} still writes sign = encoder("s1").
         */
        val signExcludedKeys = setOf("noncestr", "sign", "epccdata")

        /**
         * 将 params 中不在 extraExcludedKeys 内的键值经 encoder 转换后写入 builder。
         * excludedKeys 不参与过滤。
         */
        @JvmStatic
        fun PayContext.copyEncodedParams(
            builder: MutableMap<String, String>,
            excludedKeys: Set<String> = signExcludedKeys,
            extraExcludedKeys: Set<String> = emptySet(),
            encoder: (String) -> String,
        ) {
            // A null params map writes nothing. Keys are kept as they are and only values pass
            // through encoder. An existing builder entry with the same key is overwritten.
            params?.forEach { (key, value) ->
                if (key !in extraExcludedKeys) {
                    builder[key] = encoder.invoke(value)
                }
            }
        }
    }
}
