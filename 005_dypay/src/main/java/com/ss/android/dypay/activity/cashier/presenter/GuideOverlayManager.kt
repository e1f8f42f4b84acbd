/*
 * show clears any banner first. It then stacks a title and, when desc is non-empty, a description
 * in a vertical layout, and adds that layout to the decor view at the top. overlays records the
 * banner so dismiss can detach it later. At most one banner is up at a time, and when the window
 * has no decor ViewGroup nothing is shown.
 */
package com.ss.android.dypay.activity.cashier.presenter

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The guide banner, built in code and laid over the top of the entrance activity's window.
 */
class GuideOverlayManager(private val activity: Activity) {
    val overlays: MutableCollection<View> = mutableListOf()

    fun show(title: String, desc: String) {
        dismiss("replaced")
        val root = activity.window?.decorView as? ViewGroup ?: return
        val overlay = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundColor(Color.parseColor("#E6161823"))
            // 16 dp converted to pixels, with the top doubled; at density 2.0, for example, the
            // sides and bottom get 32 px and the top 64 px.
            val padding = (16 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding * 2, padding, padding)
            addView(TextView(activity).apply {
                text = title
                textSize = 17f
                setTextColor(Color.WHITE)
            })
            if (desc.isNotEmpty()) {
                addView(TextView(activity).apply {
                    text = desc
                    textSize = 14f
                    setTextColor(Color.parseColor("#FFBDBDC0"))
                })
            }
        }
        root.addView(overlay, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))
        overlays.add(overlay)
    }

    fun dismiss(reason: String) {
        // The safe cast skips views that are already detached, and the list is cleared either way.
        overlays.forEach { (it.parent as? ViewGroup)?.removeView(it) }
        overlays.clear()
    }

    /** The banner spans the new width. */
    fun onConfigurationChanged(newConfig: Configuration) {
        overlays.forEach { it.requestLayout() }
    }
}
