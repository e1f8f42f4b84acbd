/*
 * Answers device-maker questions by matching lowercased Build.BRAND and Build.MANUFACTURER and by
 * reading system properties through reflection. isHonor stores a property in magicOsVersion, which
 * getMagicOsVersion later trims, so the latter returns null until isHonor has run on a matching
 * brand.
 */
package com.ss.android.dypay.utils

import android.os.Build
import android.text.TextUtils

object BrandDetector {
    val instance get() = this

    fun isBrand(brand: String?): Boolean {
        // Exact comparison against the lowercased BRAND, so the argument must already be
        // lowercase; null matches only a null BRAND.
        return TextUtils.equals(brand, Build.BRAND?.lowercase())
    }

    fun isManufacturerPrefix(prefix: String?): Boolean {
        // A null or empty prefix gives false; the prefix must also be lowercase to match.
        return !TextUtils.isEmpty(prefix) && Build.MANUFACTURER?.lowercase()?.startsWith(prefix!!) == true
    }

    /**
     * Absent data will return null
     */
    fun getSystemProperty(propName: String): String? {
        try {
            val spClz = Class.forName("android.os.SystemProperties")
            val method = spClz.getDeclaredMethod("get", String::class.java)
            return method.invoke(spClz, propName) as? String
        } catch (_: Exception) {}
        return null
    }

    // 是否已检测 MIUI（miui.os.Build 类）
    var miuiChecked = false
    // 荣耀系统版本属性值（ro.build.version.magic）
    private var magicOsVersion : String? = null
    // 是否为荣耀系统
    fun isHonor() : Boolean {
        var result = false
        if (isBrand("honor")) {
            magicOsVersion = getSystemProperty("ro.build.version.magic") ?: ""
            result = !TextUtils.isEmpty(magicOsVersion)
        }
        return result
    }

    // 是否为 MIUI
    var isMiui = false
    // 是否为一加手机
    fun isOnePlus() : Boolean {
        return isManufacturerPrefix("oneplus") || isBrand("oneplus")
    }

    // 是否为魅族手机
    fun isFlyme(): Boolean {
        val display = Build.DISPLAY
        return (!TextUtils.isEmpty(display) && display.contains("Flyme")) || "flyme" == Build.USER
    }

    // MagicOS 版本号（去掉 "MagicOS_" 前缀）
    fun getMagicOsVersion(): String? {
        // Case-insensitive prefix test, then drops the eight-character prefix; for example, the
        // prefix followed by "7.1" yields "7.1".
        return magicOsVersion?.takeIf {
            it.startsWith("MagicOS_", true)
        }?.substring(8)
    }

    // ColorOS系统版本名称
    private var oppoRomVersion: String? = null
    fun getOppoRomVersion(): String? {
        oppoRomVersion = getSystemProperty("ro.build.version.opporom") ?: ""
        if (TextUtils.isEmpty(oppoRomVersion)) {
            oppoRomVersion = getSystemProperty("ro.build.version.oplusrom") ?: ""
        }
        // Falls back to the second property when the first is missing or empty, then strips a
        // leading V in either case: "V13.1" gives "13.1", and any other value gives null.
        return oppoRomVersion?.takeIf {
            it.startsWith("V", true)
        }?.substring(1)
    }
}
