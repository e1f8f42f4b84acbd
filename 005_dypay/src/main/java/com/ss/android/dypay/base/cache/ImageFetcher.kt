/*
 * Declares only the listener type, a fun interface, so a lambda can serve as the listener.
 */
package com.ss.android.dypay.base.cache

import android.graphics.Bitmap

/**
 * Fetches images for the loader; its listener gets the decoded bitmap, or null.
 */
class ImageFetcher {
    fun interface BitmapListener {
        fun onBitmapLoaded(bitmap: Bitmap?)
    }
}
