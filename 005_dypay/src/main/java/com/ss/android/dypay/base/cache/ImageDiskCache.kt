/*
 * Stores images as files named by the MD5 of their key, in a DyPayImageLoader folder under the app
 * cache directory. The folder is trimmed to the five most recently modified files. Writes and
 * successful reads update a file's last-modified time, which evictOldFiles uses as the recency
 * order. When ContextHolder yields no context, cacheDirPath is null, so put and evictOldFiles do
 * nothing and both getters return null.
 */
package com.ss.android.dypay.base.cache

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.drawable.Drawable
import android.os.Build
import com.ss.android.dypay.base.ContextHolder
import com.ss.android.dypay.utils.Md5Utils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class ImageDiskCache{
    val cacheDir: File?
    constructor() {
        cacheDir = cacheDirPath?.let { File(it) }
        if (cacheDir != null && !cacheDir!!.exists()) {
            cacheDir!!.mkdirs()
        }
    }

    companion object{
        /**
         * Evaluated once, when the companion object is first initialised. StreamWriteCallback also
         * reads it, so downloads land in this same folder.
         */
        val cacheDirPath =
            ((ContextHolder.contextRef?.get())?.applicationContext)?.cacheDir?.let {
                File(it, "DyPayImageLoader").absolutePath }
    }

    public fun put(key: String, value: Bitmap) {
        if (value.isRecycled) {
            return
        }
        cacheDir?.let {
            // Eviction runs before the write, so after a put with a new key the folder can hold
            // six files until the next eviction.
            evictOldFiles()
            try {
                val file = File(it, Md5Utils.md5(key))
                val filePath = file.canonicalPath
                val cachePath = it.canonicalPath
                // Rejects a resolved path that falls outside the cache folder.
                if (!filePath.startsWith(cachePath)) {
                    return
                }
                // PNG is lossless, so the quality value 100 has no effect on the output.
                FileOutputStream(file).use { out ->
                    value.compress(Bitmap.CompressFormat.PNG, 100, out)
                }
            } catch (e: Throwable) {
                // ignore
            }
        }

    }

    public fun get(key: String): Bitmap? {
        val cache = cacheDir ?: return null
        val file = File(cache, Md5Utils.md5(key))
        try {
            val filePath = file.canonicalPath
            val cachePath = cache.canonicalPath
            if (!filePath.startsWith(cachePath)) {
                return null
            }
            if (!file.exists()) {
                return null
            }
            FileInputStream(file).use {
                val bitmap = BitmapFactory.decodeStream(it)
                if (bitmap == null || bitmap.isRecycled) {
                    return null
                }
                // Touching the file on a hit moves it later in the eviction order.
                file.setLastModified(System.currentTimeMillis())
                return bitmap
            }
        } catch (e: Throwable) {
            // Any failure while resolving, opening or decoding deletes the entry, so the next load
            // starts from scratch.
            file.delete()
            return null
        }
    }

    public fun getDrawable(key: String): Drawable? {
        val cache = cacheDir ?: return null
        // ImageDecoder exists only from API 28, so on older versions this method returns null
        // without touching the folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val file = File(cache, Md5Utils.md5(key))
            // Marked as used before eviction, so a file downloaded just now is not deleted unread.
            file.setLastModified(System.currentTimeMillis())
            evictOldFiles()
            try {
                if (!file.exists()) {
                    return null
                }
                val source = ImageDecoder.createSource(file)
                file.setLastModified(System.currentTimeMillis())
                return ImageDecoder.decodeDrawable(source)
            } catch (e: Throwable) {
                // ignore
                file.delete()
                return null
            }
        }
        return null
    }

    public fun evictOldFiles() {
        val cache = cacheDir ?: return
        try {
            if (cache.isDirectory && cache.exists()) {
                val files = cache.listFiles()?.toMutableList()
                files?.let {
                    // 只保留最近使用的5个文件
                    if (it.size > 5) {
                        if (it.size > 1) {
                            it.sortWith(compareBy { file -> file.lastModified() })
                        }
                        for (i in 0 until it.size - 5) {
                            it[i].delete()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // ignore
        }
    }



}
