/*
 * Queues a BitmapLoadTask for the URL on the image loader's handler, and does nothing for a null
 * or empty URL.
 */
package com.ss.android.dypay.views

import com.ss.android.dypay.base.cache.BitmapLoadTask
import com.ss.android.dypay.base.cache.ImageLoader

class ImageLoadTask(val controller: LoadingController, private val url: String?) : () -> Unit {
    override fun invoke() {
        val callback = BitmapCallback(this)

        if (url.isNullOrEmpty()) {
            return
        }

        try {
            ImageLoader.loaderHandler.post(BitmapLoadTask(url, callback))
        } catch (e: Throwable) {
            // If the post throws, the callback gets null, which leaves the logo unchanged.
            callback(null)
            return
        }
    }
}
