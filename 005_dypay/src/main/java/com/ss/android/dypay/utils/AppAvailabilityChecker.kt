/*
 * Decides which of three host packages can take a payment deep link, and reports a package's login
 * flag and install details. getAvailableApp walks a priority order and tests each host through
 * canLaunchApp. canLaunchApp combines isAppInstalled, resolution of an ACTION_VIEW intent for the
 * scheme, and an optional minimum version code. For the first host, the scheme comes from the
 * mutable scene field via getCashierScheme, so scene must be set before the check to select the
 * scheme. checkLoginStatus reads a flag from a content provider, and getAppInfoJson collects
 * version and install times into a JSONObject.
 */
package com.ss.android.dypay.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import com.ss.android.dypay.base.config.SdkConfigManager
import com.ss.android.dypay.base.event.EventLogger
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AppAvailabilityChecker {
    val instance get() = this

    /**
     * Read by getCashierScheme on each call; null or any unmatched value selects the third scheme,
     * and only "sign_and_pay" and the empty string select the other two.
     */
    var scene: String? = null

    /**
     * Result of getAvailableApp: one constant per host package checked, plus UNAVAILABLE when none
     * passes canLaunchApp.
     */
    enum class AwemeAvailability {
        AWEME_AVAILABLE,
        AWEME_LITE_AVAILABLE,
        AWEME_HOTSOON_AVAILABLE,
        UNAVAILABLE
    }

    /**
     * 按优先级顺序逐个检查宿主 App，不可用则检查下一个
     * order: 123,132,213,231,312,321
     * @return 第一个可用宿主对应的枚举值，均不可用时返回 UNAVAILABLE
     */
    fun getAvailableApp(context: Context?, order: String?): AwemeAvailability {
        // Anything other than one of the six permutations of 1, 2 and 3 falls back to "123", so
        // each host is tried at most once; for example "12" or "1123" becomes "123".
        val validOrder = if (order.isNullOrEmpty() || order !in listOf("123","132","213","231","312","321")) {
            "123"
        } else {
            order
        }
        // Digits are checked in string order, and the first passing host returns at once; with
        // "312" the third package is probed before the other two.
        for(key in validOrder){
            when(key){
                '1' -> {
                    // Passing a null url makes isAwemeAvailable take its scheme from scene, so the
                    // result depends on that field at call time.
                    if(isAwemeAvailable(context, url = null)) {
                        return AwemeAvailability.AWEME_AVAILABLE
                    }
                }
                '2' -> {
                    if (canLaunchApp(
                            context,
                            "com.ss.android.ugc.aweme.lite",
                            "ttcjpay://dypay/awemelite",
                            version = null
                        )
                    ) {
                        return AwemeAvailability.AWEME_LITE_AVAILABLE
                    }
                }
                '3' -> {
                    if (canLaunchApp(context, "com.ss.android.ugc.live", "dypay8663://dypay/cashier", version = null)) {
                        return AwemeAvailability.AWEME_HOTSOON_AVAILABLE
                    }
                }
            }
        }
        return AwemeAvailability.UNAVAILABLE
    }


    /**
     * The returned scheme also decides, in isAwemeAvailable, whether a minimum version applies,
     * because only the third value is version-checked.
     */
    fun getCashierScheme() : String {
        return when (scene) {
            "sign_and_pay" -> {
                "ttcjpay://dypay/sign"
            }
            "" -> {
                "ttcjpay://dypay/cashier"
            }
            else -> {
                "dypay://aweme"
            }
        }
    }


    fun isAwemeAvailable(context: Context?, url: String?) : Boolean {
        val realUrl = (if (url.isNullOrEmpty()) {
            null
        } else {
            url
        }) ?: getCashierScheme()

        return canLaunchApp(
             context, "com.ss.android.ugc.aweme", realUrl,
            if (realUrl == "dypay://aweme") {
                if (SdkConfigManager.useVersionControl) {
                    230900L
                } else {
                    null
                }
            } else {
                null
            }
        )
    }

    fun isAwemeLiteAvailable(context: Context?): Boolean {
        return canLaunchApp(
            context, "com.ss.android.ugc.aweme.lite", "ttcjpay://dypay/awemelite",
            version = null)
    }

    fun isHotsoonAvailable(context: Context?): Boolean {
        return canLaunchApp(
            context, "com.ss.android.ugc.live", "dypay8663://dypay/cashier",
            version = null)

    }

    /**
     * All three conditions must hold: isAppInstalled is true, some activity resolves an
     * ACTION_VIEW intent for the scheme, and the version test passes; a null context fails the
     * first two.
     */
    fun canLaunchApp(context: Context?, packageName: String, scheme: String?, version: Long?): Boolean {
        val isAppInstalled = isAppInstalled(context, packageName)
        val isSchemeValid = when (context) {
            null -> {
                false
            }
            else -> {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(scheme)
                val resolveInfo = intent.resolveActivity(context.packageManager)
                resolveInfo != null
            }
        }
        val isTargetVersionValid = when (version) {
            null -> {
                true
            }
            else -> {

                var targetVersion: Long? = null
                when (context) {
                    null -> {
                        targetVersion = null
                    }
                    else -> {
                        if(packageName.isEmpty()){
                            targetVersion = null
                        }else{
                            try {
                                // Any lookup failure leaves targetVersion null, which the
                                // comparison below treats as passing.
                                val packageInfo = context.packageManager.getPackageInfo(packageName, 0)
                                targetVersion =
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                        packageInfo.longVersionCode
                                    } else {
                                        packageInfo.versionCode.toLong()
                                    }
                            }catch (e: Exception){
                                targetVersion = null
                            }
                        }
                    }
                }

                // 仅在版本号位数相同时比较，低于要求的版本视为不可用
                if (targetVersion != null && targetVersion.toString().length == version.toString().length) {
                    // Example: with 230900 required, an installed 231000 (also six digits) gives
                    // true and 230000 gives false, while an installed 99999 has five digits and
                    // passes without comparison.
                    targetVersion >= version.toLong()
                } else {
                    true
                }
            }
        }
        return isAppInstalled && isSchemeValid && isTargetVersionValid
    }

    /**
     * Queries the provider URI and reads the first column of the first row: "1" gives true, "0"
     * false, and any other value, a null context or cursor, or any thrown error gives null.
     */
    fun checkLoginStatus(context: Context?, providerStr: String?): Boolean? {
        return try {
            val uri = Uri.parse(providerStr)
            val cursor =
                context?.contentResolver?.query(uri, null, null, null, null)
            cursor?.moveToFirst()

            // Closed also when an empty cursor makes the read throw.
            val isLogin = try { cursor?.getString(0) } finally { cursor?.close() }

            when (isLogin) {
                "1" -> true
                "0" -> false
                else -> null
            }
        } catch (e: Throwable) {
            "checkTargetLoginStatus error: ${e.message}"
            null
        }
    }

    fun isAppInstalled(context: Context?, packageName: String?): Boolean {
        if (context == null || packageName == null) {
            return false
        }
        // getApplicationInfo throws for an unknown package; that is mapped to null and so to
        // false.
        val applicationInfo = try {
            context.packageManager.getApplicationInfo(packageName, 0)
        } catch (e: Exception) {
            null
        }
        if (applicationInfo == null) {
            return false
        }
        // Below Lollipop there is no installer-session check, so finding the application info is
        // enough.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            return true
        } else {
            try {
                val installingCheckEnabled = SdkConfigManager.isInstallingCheckEnabled()
                val sessionInfos = context.packageManager.packageInstaller.allSessions
                var isFinished = true
                // Any open installer session with the same package name marks the install as
                // unfinished, whatever that session's progress.
                for (sessionInfo in sessionInfos) {
                    if (TextUtils.equals(sessionInfo.appPackageName, packageName)) {
                        isFinished = false
                        break
                    }
                }

                if (!isFinished) {
                    EventLogger.sendProcessEvent("api", "app_is_installing")
                }
                // An in-progress install counts as unavailable only when isInstallingCheckEnabled() is
                // true. Otherwise the event is still logged and the app counts as installed.
                return if (installingCheckEnabled) isFinished else true
            } catch (e: Exception) {
                return true
            }

        }
    }

    /**
     * Returns null only for a null context or an empty package; otherwise it returns an object
     * that stays empty if the package is not found, and partly filled if a later step throws.
     */
    fun getAppInfoJson(context: Context?, packageName: String?) : JSONObject? {
        if (context == null || packageName.isNullOrEmpty()) {
            return null
        }
        val appInfoJson = JSONObject()
        try {
            val packageInfo = context.packageManager.getPackageInfo(packageName, 0)
            // Before API 28 the int versionCode is stored; from API 28 on, the long form is
            // stored, which also carries the major version bits.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                packageInfo.versionCode
            }
            appInfoJson.put("version_code", versionCode)
            appInfoJson.put("version_name", packageInfo.versionName)

            val firstInstallTime = packageInfo.firstInstallTime
            val firstInstallTimeStr = try {
                // Times are formatted in the device's default time zone and locale; a formatting
                // failure stores an empty string rather than dropping the key.
                val sdf = SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss",
                    Locale.getDefault()
                )
                sdf.format(Date(firstInstallTime))
            } catch (e: Exception) {
                ""
            }

            appInfoJson.put("first_install_time", firstInstallTimeStr)
            val lastUpdateTime = packageInfo.lastUpdateTime
            val lastUpdateTimeStr = try {
                val sdf = SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss",
                    Locale.getDefault()
                )
                sdf.format(Date(lastUpdateTime))
            } catch (e: Exception) {
                ""
            }
            appInfoJson.put("last_update_time", lastUpdateTimeStr)
        } catch (_: Exception) {
        }
        return appInfoJson
    }

}
