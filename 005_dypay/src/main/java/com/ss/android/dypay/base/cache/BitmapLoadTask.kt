/*
 * Loads a bitmap for a URL, first from ImageLoader.diskCache and otherwise over HTTP on a new
 * thread. The result reaches the optional callback through ImageLoader.mainHandler. A downloaded
 * bitmap is first written to the disk cache on ImageLoader.loaderHandler, and the callback is
 * posted only after that write. The callback gets null when the URL is empty or the listener
 * receives no usable bitmap.
 */
package com.ss.android.dypay.base.cache

import android.graphics.Bitmap
import com.ss.android.dypay.base.callback.HttpGetTask

class BitmapLoadTask(private val url: String, private val callback: ((Bitmap?) -> Unit)?): Runnable {
    override fun run() {

        //从缓存获取
        val cachedBitmap = ImageLoader.diskCache.get(url)
        // A recycled cached bitmap counts as a miss and is fetched again.
        if (cachedBitmap == null || cachedBitmap.isRecycled) {
            val listener = BitmapLoadListener(this)
            // An empty URL skips the request and reports null through the listener's failure path.
            if (url.isEmpty()) {
                listener.onBitmapLoaded(null)
            } else {
                Thread(HttpGetTask(url, BitmapDecoder(listener))).start()
            }
        } else {
            ImageLoader.mainHandler.post {
                callback?.invoke(cachedBitmap)
            }
        }
    }

    class BitmapLoadListener(val task: BitmapLoadTask) : ImageFetcher.BitmapListener {

        override fun onBitmapLoaded(bitmap: Bitmap?) {
            if (bitmap == null || bitmap.isRecycled) {
                ImageLoader.mainHandler.post {
                    task.callback?.invoke(null)
                }
            } else {
                ImageLoader.loaderHandler.post(BitmapSaveRunnable(this, bitmap))
            }
        }

        class BitmapSaveRunnable(
            val listener: BitmapLoadListener,
            val bitmap: Bitmap
        ) : Runnable {
            override fun run() {
                ImageLoader.diskCache.put(listener.task.url, bitmap)
                // The callback receives the in-memory bitmap, not a fresh read of the saved file.
                ImageLoader.mainHandler.post(CallbackRunnable(this))
            }
        }

        class CallbackRunnable(private val saveRunnable: BitmapSaveRunnable): Runnable{
            override fun run() {
                saveRunnable.listener.task.callback?.invoke(saveRunnable.bitmap)
            }

        }
    }
}
