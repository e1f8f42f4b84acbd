/*
 * Saves a downloaded stream into the image cache folder under the MD5 of fileKey and reports the
 * saved path to the callback. Each failure reports an empty string instead, and
 * DrawableDownloadCallback ignores an empty string. Failures include a null stream, a missing
 * cache path, a path outside the folder, an exception while copying, and onLoadFailed.
 */
package com.ss.android.dypay.base.cache

import com.ss.android.dypay.base.callback.StreamCallback
import com.ss.android.dypay.utils.Md5Utils
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

class StreamWriteCallback(
    private val callback: ((String) -> Unit)?,
    private val fileKey: String
): StreamCallback {
    override fun onStreamLoaded(stream: InputStream?) {
        stream ?: run {
            callback?.invoke("")
            return
        }

        if (ImageDiskCache.cacheDirPath.isNullOrEmpty()) {
            callback?.invoke("")
            return
        }
        // Uses the same folder and naming as ImageDiskCache, so getDrawable finds the file by URL.
        val cacheDir = File(ImageDiskCache.cacheDirPath)
        val file = File(cacheDir, Md5Utils.md5(fileKey))
        try {
            if (!cacheDir.exists()) {
                cacheDir.mkdirs()
            }
            val filePath = file.canonicalPath
            val cachePath = cacheDir.canonicalPath
            if (!filePath.startsWith(cachePath)) {
                callback?.invoke("")
                return
            }
            // Both streams are closed after copying, even when the copy throws.
            stream.use { stream ->
                FileOutputStream(file).use { out ->
                    stream.copyTo(out)
                }
            }
            callback?.invoke(file.path)
        } catch (e:java.lang.Exception){
            callback?.invoke("")
        }
    }

    override fun onLoadFailed() {
        callback?.invoke("")
    }
}
