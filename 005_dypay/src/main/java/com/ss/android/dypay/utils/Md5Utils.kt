/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as lowercase hex; the image disk
 * cache names its files with this value.
 */
package com.ss.android.dypay.utils

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * MD5 摘要工具：返回小写十六进制串，输入为空或算法不可用时返回空串。
 */
object Md5Utils {
    @JvmStatic
    fun md5(text: String?): String {
        // Null and empty input both give "", so "" cannot tell empty input apart from a failure.
        if (text == null || text.isEmpty()) return ""
        return try {
            // A new MessageDigest per call keeps calls from different threads apart, since one
            // MessageDigest instance is not thread-safe.
            val md5 = MessageDigest.getInstance("MD5")
            val sb = StringBuilder()
            for (b in md5.digest(text.toByteArray(Charsets.UTF_8))) {
                // The mask maps the signed byte to 0..255. For example, -1 becomes 255, which
                // gives "ff".
                val hex = Integer.toHexString(0xFF and b.toInt())
                // Padding keeps two digits per byte, so 10 gives "0a" and the result is always 32
                // characters.
                sb.append(if (hex.length == 1) "0$hex" else hex)
            }
            sb.toString()
        } catch (e: NoSuchAlgorithmException) {
            // Java platforms must provide MD5, so this branch is not normally reached.
            e.printStackTrace()
            ""
        }
    }
}
