/*
 * Checks that the Picasso-backed image service, once registered in DouYinSdkContext, loads a file
 * URI into an ImageView. A 3 by 2 PNG is written with ImageIO, and the load is started through the
 * service looked up from the registry. The main looper is then pumped until a drawable appears,
 * because the load completes asynchronously.
 */
package com.bytedance.sdk.open.aweme.adapter.image.picasso

import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.widget.ImageView
import com.bytedance.sdk.open.aweme.core.OpenImageService
import com.bytedance.sdk.open.aweme.core.image.LoadImageOptions
import com.bytedance.sdk.open.aweme.init.DouYinSdkContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class PicassoOpenImageServiceImplTest {
    @Test
    fun loadsFileImageIntoItsView() {
        val app = RuntimeEnvironment.getApplication()
        val file = File(app.cacheDir, "cover.png")
        ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", file)
        DouYinSdkContext.inst().registerService(OpenImageService::class.java, PicassoOpenImageServiceImpl())
        val view = ImageView(app)

        DouYinSdkContext.inst().getService(OpenImageService::class.java)
            .loadImage(app, LoadImageOptions(Uri.fromFile(file).toString(), view))
        // Gives up after 10 s; the cast below then fails on the null drawable.
        val deadline = System.currentTimeMillis() + 10_000
        while (view.drawable == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }

        val bitmap = (view.drawable as BitmapDrawable).bitmap
        assertEquals(3, bitmap.width)
        assertEquals(2, bitmap.height)
    }
}
