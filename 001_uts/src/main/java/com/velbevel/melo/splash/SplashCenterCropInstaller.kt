/*
 * Hooks into activity lifecycle callbacks, but acts only on activities whose class name starts
 * with io.dcloud.; on create, start and resume it paints one cached splash bitmap center-cropped.
 * Because splash views can be rebuilt or repainted after those callbacks, the same fixSplashView
 * pass is re-run from a pre-draw listener and from posted, delayed runnables. Weak maps keyed by
 * activity and by view record which listeners and drawables are already installed, without keeping
 * those objects alive.
 */
package com.velbevel.melo.splash

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.velbevel.melo.R
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * Draws the splash image center-cropped behind DCloud entry activities and
 * re-applies it to any SplashView found in their view hierarchy.
 */
internal class SplashCenterCropInstaller : Application.ActivityLifecycleCallbacks {
    /**
     * Holds true while a pre-draw listener is attached; it is cleared when the listener removes
     * itself or the activity is destroyed, so a later callback can attach a fresh one.
     */
    private val preDrawInstalled = WeakHashMap<Activity, Boolean>()
    /**
     * Remembers the drawable set on each splash view, so a background swapped in by other code is
     * caught by identity and replaced.
     */
    private val installedBackgrounds = WeakHashMap<View, Drawable>()
    /**
     * Decoded once and shared by every drawable and activity; this class never recycles it.
     */
    private var splashBitmap: Bitmap? = null

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (!isDCloudEntry(activity)) {
            return
        }

        applyWindowBackground(activity)
        fixSplashView(activity)
        installPreDrawFix(activity)
        scheduleFix(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        if (!isDCloudEntry(activity)) {
            return
        }

        fixSplashView(activity)
        installPreDrawFix(activity)
        scheduleFix(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        if (!isDCloudEntry(activity)) {
            return
        }

        fixSplashView(activity)
        installPreDrawFix(activity)
        scheduleFix(activity)
    }

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) {
        preDrawInstalled.remove(activity)
    }

    private fun installPreDrawFix(activity: Activity) {
        // Guard so each activity has at most one listener at a time, even though three callbacks
        // call this.
        if (preDrawInstalled[activity] == true) {
            return
        }
        val decorView = activity.window?.decorView ?: return
        preDrawInstalled[activity] = true

        // A weak reference keeps the long-lived listener from holding the activity alive.
        val activityRef = WeakReference(activity)
        val startedAt = SystemClock.uptimeMillis()
        var appliedFrameCount = 0

        // Keeps re-applying the fix before each frame until it has been applied
        // on six frames or 1.5 seconds have passed.
        decorView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                val target = activityRef.get()
                if (target == null || target.isFinishing || target.isDestroyed) {
                    removeSelf()
                    return true
                }

                // Only frames that actually found a splash view count toward the six.
                if (fixSplashView(target)) {
                    appliedFrameCount++
                }

                val timedOut = SystemClock.uptimeMillis() - startedAt > 1_500L
                if (appliedFrameCount >= 6 || timedOut) {
                    removeSelf()
                }
                // Returning true lets every frame draw.
                return true
            }

            private fun removeSelf() {
                preDrawInstalled.remove(activityRef.get())
                val observer = decorView.viewTreeObserver
                // Removing a listener from an observer that is no longer alive throws, so the call
                // is skipped then.
                if (observer.isAlive) {
                    observer.removeOnPreDrawListener(this)
                }
            }
        })
    }

    private fun scheduleFix(activity: Activity) {
        val activityRef = WeakReference(activity)
        val decorView = activity.window?.decorView ?: return
        val fix = {
            val target = activityRef.get()
            if (target != null && !target.isFinishing && !target.isDestroyed) {
                fixSplashView(target)
            }
        }
        decorView.post(fix)
        // The fix runs now and again at 50, 150 and 300 ms, and each run rechecks that the
        // activity is still live.
        listOf(50L, 150L, 300L).forEach { delay ->
            decorView.postDelayed(fix, delay)
        }
    }

    private fun applyWindowBackground(activity: Activity) {
        val bitmap = obtainSplashBitmap(activity) ?: return
        activity.window?.setBackgroundDrawable(CenterCropDrawable(bitmap))
    }

    /**
     * Returns true if at least one splash view was found, which feeds the pre-draw frame count. It
     * returns false when the bitmap cannot be decoded or the decor view is not a ViewGroup.
     */
    fun fixSplashView(activity: Activity): Boolean {
        val bitmap = obtainSplashBitmap(activity) ?: return false
        val root = activity.window?.decorView as? ViewGroup ?: return false
        var found = false

        root.walk { view ->
            if (!view.isSplashView()) {
                return@walk
            }

            found = true
            // Replacing only when no drawable is recorded, or the current background is not the
            // recorded one, avoids allocating a drawable on every frame.
            if (installedBackgrounds[view] == null || installedBackgrounds[view] !== view.background) {
                val drawable = CenterCropDrawable(bitmap)
                view.background = drawable
                installedBackgrounds[view] = drawable
            }
            // Children are hidden on every match, even when the background is kept.
            hideSplashForegroundChildren(view)
        }

        return found
    }

    private fun obtainSplashBitmap(activity: Activity): Bitmap? {
        splashBitmap?.let {
            if (!it.isRecycled) {
                return it
            }
        }

        // If decoding returns null, nothing is cached, so the next call tries again.
        val decoded = BitmapFactory.decodeResource(activity.resources, R.drawable.splash_image)
            ?: return null
        splashBitmap = decoded
        return decoded
    }

    private fun hideSplashForegroundChildren(view: View) {
        if (view !is ViewGroup) {
            return
        }

        // Only direct children are affected; each is made gone, fully transparent and stripped of
        // its background.
        for (index in 0 until view.childCount) {
            view.getChildAt(index).apply {
                visibility = View.GONE
                alpha = 0f
                background = null
            }
        }
    }

    /**
     * Pre-order depth-first walk that visits this view itself before its descendants.
     */
    private fun View.walk(visitor: (View) -> Unit) {
        visitor(this)
        if (this is ViewGroup) {
            for (index in 0 until childCount) {
                getChildAt(index).walk(visitor)
            }
        }
    }

    /**
     * Checks the runtime class's fully qualified name, case-sensitively.
     */
    private fun View.isSplashView(): Boolean = javaClass.name.contains("SplashView", ignoreCase = false)

    private fun isDCloudEntry(activity: Activity): Boolean = activity.javaClass.name.startsWith("io.dcloud.")
}
