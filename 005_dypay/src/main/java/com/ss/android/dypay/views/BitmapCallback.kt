/*
 * Shows a loaded bitmap in the holder controller's logo view, and does nothing when either the
 * bitmap or the view is null.
 */
package com.ss.android.dypay.views

import android.graphics.Bitmap

class BitmapCallback(private val holder: ImageLoadTask) : (Any?) -> Unit {
    override fun invoke(any: Any?) {
        val bitmap: Bitmap? = any as Bitmap?
        val logo = holder.controller.logoView
        if (bitmap != null && logo != null) {
            logo.setImageBitmap(bitmap)
        }
    }
}
