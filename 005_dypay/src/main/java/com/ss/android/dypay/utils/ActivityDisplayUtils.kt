/*
 * setVisible does nothing when the activity, window or decor view is null; INVISIBLE hides the
 * content but keeps its layout space.
 */
package com.ss.android.dypay.utils

import android.app.Activity
import android.view.View

object ActivityDisplayUtils {
    val instance get() = this

    /**
     * Shows or hides the activity's window content, e.g. before another page opens over it.
     */
    fun setVisible(activity: Activity?, visible: Boolean) {
        activity?.window?.decorView?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }
}
