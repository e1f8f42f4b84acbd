// Stand-in for the Douyin app and its lite edition (other apps on the phone, not served): what
// their package declares (version, signing certificate, open SDK API version, the exported auth and
// share pages, the pay entry with the VIEW filter of its scheme) for a run or a test to install,
// and the answer its pay entry gives the cashier: unpaid, resultCode "1" (cancel). Only a test's
// own call sets another code.
package com.ss.android.ugc.aweme

import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import com.bytedance.sdk.open.aweme.utils.AppUtil
import com.ss.android.ugc.aweme.cjpay.DyPayRooterActivity
import com.ss.android.ugc.aweme.share.SystemShareActivity

object DouyinApp {
    const val AWEME = "com.ss.android.ugc.aweme"
    const val LITE = "com.ss.android.ugc.aweme.lite"
    const val VERSION_CODE = 230900L
    const val API_VERSION = 5
    const val AUTH_ENTRY = "com.ss.android.ugc.aweme.openauthorize.AwemeAuthorizedActivity"
    val PAY_ENTRY: String = DyPayRooterActivity::class.java.name
    val SHARE_ENTRY: String = SystemShareActivity::class.java.name
    val CERTIFICATE = "douyin stand-in certificate".toByteArray()

    /** What the pay entry hands back; "1" (cancel, unpaid) unless a test's own call sets another. */
    @JvmStatic
    var payResultCode = "1"

    /** The scheme each edition's pay entry takes. */
    fun payScheme(packageName: String): Uri =
        Uri.parse(if (packageName == LITE) "ttcjpay://dypay/awemelite" else "dypay://aweme")

    fun packageInfo(packageName: String): PackageInfo {
        val application = ApplicationInfo().apply {
            this.packageName = packageName
            metaData = Bundle().apply { putInt(AppUtil.API_VERSION_KEY, API_VERSION) }
        }
        return PackageInfo().apply {
            this.packageName = packageName
            longVersionCode = VERSION_CODE
            applicationInfo = application
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature(CERTIFICATE))
            activities = arrayOf(AUTH_ENTRY, SHARE_ENTRY, PAY_ENTRY).map { entry ->
                ActivityInfo().apply {
                    name = entry
                    this.packageName = packageName
                    applicationInfo = application
                    exported = true
                }
            }.toTypedArray()
        }
    }

    fun payFilter(packageName: String): IntentFilter = IntentFilter(Intent.ACTION_VIEW).apply {
        val scheme = payScheme(packageName)
        addCategory(Intent.CATEGORY_DEFAULT)
        addDataScheme(scheme.scheme)
        addDataAuthority(scheme.host, null)
    }

    /** A status signal to the cashier through the receiver its launch carries (hide_loading_callback, open_dy_callback). */
    fun signal(launch: Intent, receiver: String, code: Int, data: Bundle? = null) {
        @Suppress("DEPRECATION")
        launch.getParcelableExtra<ResultReceiver>(receiver)?.send(code, data)
    }
}
