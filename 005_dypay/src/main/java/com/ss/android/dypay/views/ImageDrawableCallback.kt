/*
 * Shows and starts the given drawable in the controller's logo view only when it is an
 * AnimatedImageDrawable. Any other value, including null, runs the fallback instead.
 */
package com.ss.android.dypay.views

import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable

class ImageDrawableCallback(private val controller: LoadingController,
                            private val fallback: () -> Unit) : (Any?) -> Unit {
    override fun invoke(any: Any?) {
        val drawable = any as Drawable?
        if (drawable != null && drawable is AnimatedImageDrawable) {
            controller.logoView?.setImageDrawable(drawable)
            drawable.start()
            return
        }

        fallback()
    }
}
