/*
 * Draws a bitmap scaled uniformly so it fills the drawable's bounds, centred, with whatever
 * overflows cut off. The scale and offset are recomputed from the current bounds on every draw, so
 * bounds changes need no extra state.
 */
package com.velbevel.melo.splash

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import kotlin.math.max

class CenterCropDrawable(
    private val bitmap: Bitmap,
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val matrix = Matrix()

    override fun draw(canvas: Canvas) {
        // Drawing a recycled bitmap throws, so the draw is skipped instead.
        if (bitmap.isRecycled) {
            return
        }
        val target = bounds
        if (target.isEmpty) {
            return
        }

        val bitmapWidth = bitmap.width.toFloat()
        val bitmapHeight = bitmap.height.toFloat()
        if (bitmapWidth <= 0f || bitmapHeight <= 0f) {
            return
        }

        val targetWidth = target.width().toFloat()
        val targetHeight = target.height().toFloat()
        // The larger ratio makes the bitmap cover both sides. For example, a 1000x2000 bitmap in
        // 1080x1920 bounds gives ratios 1.08 and 0.96; taking 1.08 yields 1080x2160, so translateY
        // is -240.
        val scale = max(targetWidth / bitmapWidth, targetHeight / bitmapHeight)
        val translateX = targetWidth - bitmapWidth * scale
        val translateY = targetHeight - bitmapHeight * scale

        matrix.reset()
        matrix.setScale(scale, scale)
        // Half the overflow, which is zero or negative, shifts the image so the crop splits evenly
        // on both edges. In the example above the image starts 120 px above the bounds top.
        matrix.postTranslate(target.left + translateX * 0.5f, target.top + translateY * 0.5f)
        canvas.drawBitmap(bitmap, matrix, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.OPAQUE

    /**
     * Intrinsic size is the bitmap's pixel size, not the scaled size.
     */
    override fun getIntrinsicWidth(): Int = bitmap.width

    override fun getIntrinsicHeight(): Int = bitmap.height
}
