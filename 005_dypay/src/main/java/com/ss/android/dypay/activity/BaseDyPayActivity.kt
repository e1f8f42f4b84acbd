/*
 * Base for the payment activities. onCreate registers the instance in ActivityStack.stack,
 * inflates the subclass layout, and then calls initViews followed by handleIntent, so views are
 * found before the intent is read. finish and onDestroy both remove the instance from the stack,
 * which covers activities that close themselves as well as those the system destroys. initViews
 * works out the orientation, caches the root content child and sets up a transparent status bar
 * drawn under the layout.
 */
package com.ss.android.dypay.activity

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import com.ss.android.dypay.base.ActivityStack
import com.ss.android.dypay.miniapplog.util.AppUtils

abstract class BaseDyPayActivity : Activity() {

    var contentView: ViewGroup? = null

    var landscape = false

    abstract fun getLayoutResId(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityStack.stack.add(this)
        setContentView(getLayoutResId())
        initViews()
        handleIntent(savedInstanceState)
    }

    override fun finish() {
        super.finish()
        ActivityStack.stack.remove(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityStack.stack.remove(this)
    }

    open fun initViews() {
        resources.displayMetrics.apply {
            // Orientation is taken from the pixel sizes once, and a square screen counts as
            // portrait.
            landscape = widthPixels > heightPixels
        }
        window.decorView.findViewById<ViewGroup>(android.R.id.content)?.let { container ->
            if (container.childCount > 0) {
                // The layout root is kept only when it is a ViewGroup; otherwise contentView stays
                // null.
                contentView = container.getChildAt(0) as? ViewGroup
            }
        }
        val sdkInt = Build.VERSION.SDK_INT
        if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
            window.apply {
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                statusBarColor = Color.TRANSPARENT
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                // Only in landscape on Android P and later does the window extend into the short
                // edges of the display cutout.
                if (landscape && sdkInt >= Build.VERSION_CODES.P) {
                    attributes = attributes.apply { layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES }
                }
            }
        }
        AppUtils.applyStatusBarStyle(this, contentView, true, !landscape)
    }

    abstract fun handleIntent(savedInstanceState: Bundle?)
}
