package com.velbevel.melo

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.velbevel.melo.splash.CenterCropDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MeloApplicationTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun startEntry(): Activity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, launch).setup().get()
    }

    private fun perfLog() = ShadowLog.getLogsForTag("MELO_PERF").map { it.msg }

    @Test
    fun appFromManifestInstallsThePerformanceMonitor() {
        assertTrue(app is MeloApplication)
        assertTrue(perfLog().any { it.startsWith("enabled version=2") })
    }

    @Test
    fun entryActivitySplashIsCenterCropped() {
        val activity = startEntry()
        assertTrue(activity.window.decorView.background is CenterCropDrawable)
        var splash: ViewGroup? = null
        fun walk(view: View) {
            if (view.javaClass.name.contains("SplashView")) splash = view as ViewGroup
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        assertTrue(splash!!.background is CenterCropDrawable)
        assertEquals(View.GONE, splash!!.getChildAt(0).visibility)
    }

    @Test
    fun blockedMainThreadIsReportedAsStall() {
        startEntry()
        shadowOf(Looper.getMainLooper()).idle()
        // The watchdog posts a ping; the main looper does not run it while the clock moves on.
        Thread.sleep(400)
        // The monitor is process-wide: a ping or log time left by an earlier test's clock must lie behind.
        ShadowSystemClock.advanceBy(Duration.ofDays(1))
        Thread.sleep(400)
        assertTrue(perfLog().any { it.startsWith("main_stall=") })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun centerCropCoversAndCentres() {
        // 1000x2000, top half red, bottom half blue, in 1080x1920: scale 1.08, 120 px cut top and bottom.
        val source = Bitmap.createBitmap(1000, 2000, Bitmap.Config.ARGB_8888)
        Canvas(source).apply {
            drawColor(Color.RED)
            clipRect(0, 1000, 1000, 2000)
            drawColor(Color.BLUE)
        }
        val out = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        CenterCropDrawable(source).apply { setBounds(0, 0, 1080, 1920) }.draw(Canvas(out))
        assertEquals(Color.RED, out.getPixel(1079, 955))
        assertEquals(Color.BLUE, out.getPixel(0, 965))
    }
}
