package com.bytedance.sdk.open.tt

import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import com.bytedance.sdk.open.aweme.CommonConstants.InvokeStrategy
import com.bytedance.sdk.open.aweme.utils.AppUtil
import com.bytedance.sdk.open.aweme.utils.Md5Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OpenCheckHelperTest {
    private val app = RuntimeEnvironment.getApplication()
    private val signature = byteArrayOf(1, 2, 3)

    /** Installs a fake app that declares open API version 5 and exports the given activities. */
    private fun install(packageName: String, vararg activities: String) {
        val application = ApplicationInfo().apply {
            this.packageName = packageName
            metaData = Bundle().apply { putInt(AppUtil.API_VERSION_KEY, 5) }
        }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = application
            signatures = arrayOf(Signature(signature))
            this.activities = activities.map { name ->
                ActivityInfo().apply {
                    this.name = name
                    this.packageName = packageName
                    applicationInfo = application
                    exported = true
                }
            }.toTypedArray()
        })
    }

    @Test
    fun douyinAnswersByInstallVersionAndSignature() {
        install("com.ss.android.ugc.aweme", h.b(1), h.b(2))
        val helpers = h.a(app, InvokeStrategy.AUTO)
        assertEquals(listOf("douyin", "douyinLite", "dyhts"), helpers.map { it.c() })
        val douyin = helpers[0]

        assertTrue(douyin.d())
        assertFalse(helpers[1].d())
        assertTrue(douyin.a(2, 5))
        assertFalse(douyin.a(2, 6))
        assertFalse(douyin.a(3, 1))
        assertEquals("com.ss.android.ugc.aweme.share.SystemShareActivity", douyin.c(2))
        // Auth also needs the signature: not the default one, but the config's once it is set.
        assertFalse(douyin.a(1, 1))
        val config = i.a("douyin")!!
        config.f = Md5Utils.hexDigest(signature)
        try {
            assertTrue(douyin.a(1, 1))
        } finally {
            config.f = ""
        }
    }

    @Test
    fun liteShareAt10003FindsTheExportedShareActivity() {
        install("com.ss.android.ugc.aweme.lite", "com.ss.android.ugc.aweme.opensdk.share.SystemShareActivity")
        val lite = h.a(app, InvokeStrategy.LITE_ONLY).single()

        assertTrue(lite.a(2, 10003))
        assertEquals("com.ss.android.ugc.aweme.opensdk.share.SystemShareActivity", lite.c(2))
    }
}
