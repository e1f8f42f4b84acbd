package com.ss.android.dypay

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import com.android.internal.os.IResultReceiver
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for the Douyin app (another app) on the test side: installed through the package
 * manager with its pay entry (DyPayRooterActivity) taking the given VIEW scheme, it answers the
 * cashier's launch unpaid, resultCode "1" (cancel) unless the test's own call names another code.
 */
object FakeDouyin {
    const val AWEME = "com.ss.android.ugc.aweme"
    const val LITE = "com.ss.android.ugc.aweme.lite"
    const val ROOTER = "com.ss.android.ugc.aweme.cjpay.DyPayRooterActivity"

    fun install(pkg: String = AWEME, scheme: String = "dypay://aweme") {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            longVersionCode = 230900
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        })
        val rooter = ComponentName(pkg, ROOTER)
        pm.addActivityIfNotPresent(rooter)
        val uri = Uri.parse(scheme)
        pm.addIntentFilterForActivity(rooter, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme(uri.scheme)
            addDataAuthority(uri.host, null)
        })
    }

    /** The cashier's launch of the pay entry, as Douyin receives it. */
    fun launch(entrance: Activity): Intent = shadowOf(entrance).nextStartedActivityForResult.intent

    /**
     * A status callback: 0 on hide_loading_callback, 1000-1003 on open_dy_callback. Sent through
     * the binder that the receiver copy holds, as from another process (Robolectric's send would
     * call the copy's own empty onReceiveResult).
     */
    @Suppress("DEPRECATION")
    fun signal(launch: Intent, receiver: String, code: Int, data: Bundle? = null) {
        val copy = launch.getParcelableExtra<ResultReceiver>(receiver)!!
        val binder = ResultReceiver::class.java.getDeclaredField("mReceiver").apply { isAccessible = true }
        (binder.get(copy) as IResultReceiver).send(code, data)
    }

    /** Hides the loading, says Douyin opened, then returns RESULT_OK with the result code. */
    fun answer(entrance: Activity, launch: Intent, resultCode: String = "1") {
        signal(launch, "hide_loading_callback", 0)
        signal(launch, "open_dy_callback", 1000)
        val result = Intent().putExtra("resultCode", resultCode).putExtra("errorMsg", "unpaid $resultCode")
        shadowOf(entrance).receiveResult(launch, Activity.RESULT_OK, result)
    }
}
