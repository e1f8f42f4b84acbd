/*
 * Loads a Drawable for a URL. A disk-cache hit is posted straight to the callback. On a miss, the
 * stream is downloaded into the cache file on a new thread, then that file is decoded on
 * ImageLoader.loaderHandler and the result is posted to ImageLoader.mainHandler. Decoding starts
 * only when the download callback receives a non-empty path.
 */
package com.ss.android.dypay.base.cache

import android.graphics.drawable.Drawable
import com.ss.android.dypay.base.callback.HttpGetTask

//drawable任务
class DrawableLoadTask(val url: String, val callback: ((Drawable) -> Unit)?) : Runnable {

    override fun run() {
        val cachedDrawable = ImageLoader.diskCache.getDrawable(url)
        if (cachedDrawable != null) {
            ImageLoader.mainHandler.post {
                callback?.invoke(cachedDrawable)
            }
        } else {
            val downloadCallback = DrawableDownloadCallback(this)
            if (url.isNotEmpty()) {
                Thread(HttpGetTask(url, StreamWriteCallback(downloadCallback, url))).start()
            }
        }



    }

    class DrawableDownloadCallback(val task: DrawableLoadTask) : (String) -> Unit {
        override fun invoke(path: String) {
            if (path.isNotEmpty()) {
                ImageLoader.loaderHandler.post(DrawTask(this))
            }
        }
    }

    class DrawTask(val callback: DrawableDownloadCallback): Runnable{
        override fun run() {
            // The drawable is read back by URL key rather than from the given path, so this step
            // depends on StreamWriteCallback naming the file with the same MD5 of the URL.
            val result = ImageLoader.diskCache.getDrawable(callback.task.url)
            if (result != null) {
                ImageLoader.mainHandler.post(DrawCallbackRunnable(result, callback))
            }
        }
    }

    class DrawCallbackRunnable(val result:Drawable,val callback: DrawableDownloadCallback):Runnable{
        override fun run() {
            callback.task.callback?.invoke(result)
        }
    }

}
