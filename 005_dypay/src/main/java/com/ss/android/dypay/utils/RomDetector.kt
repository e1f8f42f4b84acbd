/*
 * Builds one string naming the device ROM and its version from system properties and Build fields.
 * getRomDisplayVersion first probes for a reflected ROM-specific class, then tries the vendor
 * predicates in a fixed order. Each branch returns an underscore-joined label, and the first match
 * wins. Build.DISPLAY is the fallback. The predicates depend only on Build fields or reflected
 * properties, so they can also be called on their own.
 */
package com.ss.android.dypay.utils

import android.annotation.SuppressLint
import android.os.Build
import android.text.TextUtils

/**
 * 识别手机 ROM 并拼接其版本信息
 */
object RomDetector {
    val instance get() = this

    fun getRomDisplayVersion(): String {
        // Loading the class is the whole test: a loaded class always has a non-empty name, so
        // isMiui is true exactly when Class.forName succeeds.
        var isMiui = true
        try {
            val clz = Class.forName("miui.os.Build")
            isMiui = clz.name.isNotEmpty()
        } catch (e: Exception) {
            isMiui = false
        }

        try {
            if (isMiui) {
                // Each branch yields underscore-separated parts; a missing property shows up as
                // the text "null" through the string template or toString(), rather than being
                // dropped.
                return TextUtils.join(
                    "_",
                    listOf(
                        "miui".uppercase(),
                        "${getSystemProperty("ro.miui.ui.version.name")}_${Build.VERSION.INCREMENTAL}"
                    )
                )
            }

            // When several predicates match, order decides the label, because the first true
            // branch returns.
            if (isOppo()) {
                return TextUtils.join(
                    "_",
                    listOf(
                        "coloros".uppercase(),
                        "${getSystemProperty("ro.build.version.opporom")}_${Build.DISPLAY}"
                    )
                )
            }

            if (isVivo()) {
                return TextUtils.join(
                    "_",
                    listOf(
                        getSystemProperty("ro.vivo.os.build.display.id").toString(),
                        getSystemProperty("ro.vivo.product.version").toString()
                    )
                )
            }

            if (isEmui()) {
                return TextUtils.join(
                    "_",
                    listOf(
                        getSystemProperty("ro.build.version.emui").toString(),
                        Build.DISPLAY
                    )
                )
            }

            if (isAmigo()) {
                return TextUtils.join(
                    "_",
                    listOf(
                        Build.DISPLAY.toString(),
                        getSystemProperty("ro.gn.sv.version").toString()
                    )
                )
            }

            if (is360OrQiku()) {
                return TextUtils.join(
                    "_",
                    listOf(
                        "360".uppercase(),
                        "${getSystemProperty("ro.build.uiversion")}_${Build.DISPLAY}"
                    )
                )
            }

            // A non-empty value of this property alone selects the last branch; the property is
            // read a second time to build the label.
            if (!TextUtils.isEmpty(getSystemProperty("ro.letv.release.version"))) {
                return TextUtils.join(
                    "_",
                    listOf(
                        "eui".uppercase(),
                        "${getSystemProperty("ro.letv.release.version")}_${Build.DISPLAY}"
                    )
                )
            }
        } catch (_: Exception) {

        }

        // Reached when no branch matched or when any branch threw; a null DISPLAY becomes the
        // empty string.
        return Build.DISPLAY ?: ""
    }

    fun isOppo(): Boolean {
        // Case-insensitive substring match on the manufacturer; a null or empty value yields
        // false.
        return Build.MANUFACTURER.takeIf { !TextUtils.isEmpty(it) }?.lowercase()?.contains("oppo") == true
    }

    fun isVivo(): Boolean {
        // The property must contain one of two markers, ignoring case; a missing property yields
        // false.
        return getSystemProperty("ro.vivo.os.build.display.id")?.let {
            it.lowercase().contains("originos") || it.lowercase().contains("funtouch")
        } == true
    }

    fun isEmui(): Boolean {
        return getSystemProperty("ro.build.version.emui")?.let {
            it.lowercase().contains("emui") || it.lowercase().contains("magicui")
        } == true
    }

    fun isAmigo(): Boolean {
        return Build.DISPLAY.takeIf { !TextUtils.isEmpty(it) }?.lowercase()?.contains("amigo") == true
    }

    fun is360OrQiku(): Boolean {
        // Manufacturer and brand are joined before the search, so a marker in either field, or one
        // spanning both, matches.
        return (Build.MANUFACTURER + Build.BRAND).takeIf { !TextUtils.isEmpty(it) }?.let {
            it.lowercase().contains("360") || it.lowercase().contains("qiku")
        } == true
    }

    @SuppressLint("PrivateApi")
    fun getSystemProperty(propName: String): String? {
        return try {
            val spClz = Class.forName("android.os.SystemProperties")
            val method = spClz.getDeclaredMethod("get", String::class.java)
            method.invoke(spClz, propName) as? String
        } catch (_: Exception) {
            null
        }
    }

    fun joinWithUnderscore(first: String, second: String): String {
        return "${first}_${second}"
    }

}
