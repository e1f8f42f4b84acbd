/*
 * Checks, under Robolectric, how OpenCheckHelper judges the DouyinApp package that Phone installs.
 * The AUTO strategy yields three helpers in a fixed order, and the installed one passes its
 * install and API-version checks. The LITE_ONLY strategy yields a single helper whose share
 * activity at version 10003 is DouyinApp.SHARE_ENTRY.
 */
package com.bytedance.sdk.open.tt

import com.bytedance.sdk.open.aweme.CommonConstants.InvokeStrategy
import com.bytedance.sdk.open.aweme.utils.Md5Utils
import com.ss.android.ugc.aweme.DouyinApp
import io.dcloud.host.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OpenCheckHelperTest {
    private val app = RuntimeEnvironment.getApplication()
    private val version = DouyinApp.API_VERSION

    @Test
    fun douyinAnswersByInstallVersionAndSignature() {
        Phone.installDouyin()
        val helpers = OpenCheckHelper.getCheckHelpers(app, InvokeStrategy.AUTO)
        assertEquals(listOf("douyin", "douyinLite", "dyhts"), helpers.map { it.name })
        val douyin = helpers[0]

        assertTrue(douyin.isAppInstalled)
        assertFalse(helpers[1].isAppInstalled)
        assertTrue(douyin.isAppSupportAPI(2, version))
        // Asking for one more than DouyinApp.API_VERSION fails, so the second argument is a
        // minimum the installed app must meet.
        assertFalse(douyin.isAppSupportAPI(2, version + 1))
        assertFalse(douyin.isAppSupportAPI(3, 1))
        assertEquals("com.ss.android.ugc.aweme.share.SystemShareActivity", douyin.getActivity(2))
        // Auth also needs the signature: not the default one, but the config's once it is set.
        assertFalse(douyin.isAppSupportAPI(1, 1))
        val config = OpenAppConfigRegistry.getConfig("douyin")!!
        config.signature = Md5Utils.hexDigest(DouyinApp.CERTIFICATE)
        // The signature is put back in finally, so a failed assertion cannot leave the shared
        // registry config altered for later tests.
        try {
            assertTrue(douyin.isAppSupportAPI(1, 1))
        } finally {
            config.signature = ""
        }
    }

    @Test
    fun liteShareAt10003FindsTheExportedShareActivity() {
        Phone.installDouyin(DouyinApp.LITE)
        val lite = OpenCheckHelper.getCheckHelpers(app, InvokeStrategy.LITE_ONLY).single()

        assertTrue(lite.isAppSupportAPI(2, 10003))
        assertEquals(DouyinApp.SHARE_ENTRY, lite.getActivity(2))
    }
}
