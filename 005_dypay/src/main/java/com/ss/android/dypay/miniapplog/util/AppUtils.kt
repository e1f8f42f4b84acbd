/*
 * A stateless helper object with static entry points for merging JSON objects, closing resources
 * and transactions without raising errors, styling the status bar, wrapping JS callbacks,
 * launching activities behind guards, and checking strings. Status bar styling runs in one pass:
 * applyStatusBarStyle pads the view, picks a bar color, sets or clears the light-status flag
 * through addSystemUiFlags or directly, tries the MIUI and Flyme reflection helpers, then writes
 * the window color. MIUI detection is cached in fields shared through BrandDetector. Both activity
 * launchers report only through optional callbacks, and their finish callback runs on every path.
 */
package com.ss.android.dypay.miniapplog.util

import com.ss.android.dypay.utils.BrandDetector
import com.ss.android.dypay.webview.JsCallback

/**
 * 应用工具类聚合：设备 / Activity / DB / JSON / UI / WebView 等
 * 方法以 @JvmStatic 生成，供 Java 静态调用。
 */
object AppUtils {

    // ================== JSON ==================
    @JvmStatic
    fun copyJsonFields(target: org.json.JSONObject, source: org.json.JSONObject): org.json.JSONObject {
        // Existing keys in target are overwritten by source values. A JSONException stops the
        // loop, but keys copied before it stay in target.
        try {
            for (key in source.keys()) {
                target.put(key, source.opt(key))
            }
        } catch (ignored: org.json.JSONException) {
        }
        return target
    }

    @JvmStatic
    fun addOaidToJson(json: org.json.JSONObject?): org.json.JSONObject? {
        if (json == null) return null
        // The result is a new top-level object, so the caller's JSON is not changed at this level;
        // nested values are the same objects as in the input.
        val copy = org.json.JSONObject()
        copyJsonFields(copy, json)
        try {
            // Flattens {"oaid":{"id":"x"}} into {"oaid":"x"}. When "oaid" is not an object, or its
            // id is missing or empty, the field is left as it was.
            val oaid = copy.optJSONObject("oaid")
            val id = oaid?.optString("id", null)
            if (!android.text.TextUtils.isEmpty(id)) {
                copy.put("oaid", id)
            }
        } catch (ignore: Exception) {
        }
        return copy
    }

    @JvmStatic
    fun mapToJson(map: kotlin.collections.Map<*, *>): org.json.JSONObject {
        // Any failure while building from the map yields an empty object instead of a partial one.
        return try {
            org.json.JSONObject(map)
        } catch (ignored: Exception) {
            org.json.JSONObject()
        }
    }

    // ================== Settings ==================
    @JvmStatic
    fun nonBlankOrDefault(value: String?, defaultValue: String): String {
        // Null, "" and "   " all give defaultValue; " a " is returned unchanged, without trimming.
        return if (value?.isNotBlank() == true) value else defaultValue
    }

    // ================== DB ==================
    @JvmStatic
    fun closeQuietly(closeable: java.io.Closeable?) {
        // Only IOException is swallowed; other exceptions from close() still propagate.
        if (closeable != null) {
            try {
                closeable.close()
            } catch (ignored: java.io.IOException) {
            }
        }
    }

    /**
     * Every Throwable is swallowed, including the error raised when no transaction is open.
     */
    @JvmStatic
    fun endTransactionQuietly(db: android.database.sqlite.SQLiteDatabase?) {
        if (db != null) {
            try {
                db.endTransaction()
            } catch (ignored: Throwable) {
            }
        }
    }

    // ================== Version / 版本兼容 ==================
    @JvmStatic
    fun isLollipopOrLater(): Boolean {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP
    }

    @JvmStatic
    fun applyStatusBarStyle(activity: android.app.Activity?, statusBarView: android.view.View?, darkTextColor: Boolean, supportTransparentStatusBar: Boolean) {
        // A null view returns at once, so window flags and color are left untouched too.
        val view = statusBarView ?: return
        if (isLollipopOrLater() && supportTransparentStatusBar) {
            // The top padding equals the status bar height, so content starts below a transparent
            // bar; otherwise the padding is reset to zero.
            val statusBarHeight = getStatusBarHeight(activity)
            view.setPadding(0, statusBarHeight, 0, 0)
        } else {
            view.setPadding(0, 0, 0, 0)
        }
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) return
        // Dark text pairs with a white base color and light text with black.
        val defaultColor = if (darkTextColor) android.graphics.Color.WHITE else android.graphics.Color.BLACK
        // On API 23 and above statusBarColor stays 0, so the status bar is made fully transparent;
        // only API 21 and 22 get the opaque darkened color.
        var statusBarColor = 0
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            // 无法设置深色字体时，将默认色压暗到 80% 亮度（不透明）
            val ratio = 1.0f - 51 / 255.0f
            statusBarColor = 0xFF000000.toInt() or
                    (((defaultColor shr 16 and 0xff) * ratio + 0.5).toInt() shl 16) or
                    (((defaultColor shr 8 and 0xff) * ratio + 0.5).toInt() shl 8) or
                    ((defaultColor and 0xff) * ratio + 0.5).toInt()
        }
        // Dark text adds the light-status flag together with LAYOUT_FULLSCREEN. Light text clears
        // only the light-status flag and leaves fullscreen as it is.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && null != activity?.window?.decorView) {
            if (darkTextColor) {
                addSystemUiFlags(activity, android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
            } else {
                val decorView = activity?.window?.decorView
                decorView?.let {
                    val oldSystemUiFlags = it.systemUiVisibility
                    if (oldSystemUiFlags and android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0) {
                        it.systemUiVisibility = oldSystemUiFlags and android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                    }
                }
            }
            // Both vendor helpers are called on every device; each returns false where its vendor
            // hook is absent.
            setMiuiDarkStatusBar(activity, darkTextColor)
            setMeizuDarkStatusBar(activity, darkTextColor)
        }
        val win = activity?.window
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && win != null) {
            // The window is written only when the color differs from the current one.
            if (win.statusBarColor != statusBarColor) {
                win.statusBarColor = statusBarColor
            }
        }
    }

    @JvmStatic
    fun addSystemUiFlags(activity: android.app.Activity?, flags: Int) {
        val view = activity?.window?.decorView ?: return
        val systemUiVisibility = view.systemUiVisibility
        // When every requested bit is already set, nothing is written; otherwise the bits are ORed
        // into the existing flags.
        if (systemUiVisibility and flags == flags) return
        view.systemUiVisibility = systemUiVisibility or flags
    }

    /**
     * 设置小米状态栏深色字体
     */
    @JvmStatic
    fun setMiuiDarkStatusBar(activity: android.app.Activity?, darkText: Boolean): Boolean {
        var result = false
        val win = activity?.window ?: return result
        try {
            // The class probe runs once per process. If loading the class fails, isMiui keeps its
            // prior value but miuiChecked is still set, so the probe is not retried.
            if (!BrandDetector.miuiChecked) {
                try {
                    BrandDetector.isMiui = Class.forName("miui.os.Build").name.isNotEmpty()
                } catch (ignored: Exception) {
                }
                BrandDetector.miuiChecked = true
            }
            if (BrandDetector.isMiui) {
                @android.annotation.SuppressLint("PrivateApi")
                val clazz = win.javaClass
                val layoutParamsClass = Class.forName("android.view.MiuiWindowManager\$LayoutParams")
                // The field is static, so the object passed to getInt is ignored.
                val darkModeFlag = layoutParamsClass.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(layoutParamsClass)
                val setExtraFlagsMethod = clazz.getMethod("setExtraFlags", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                // setExtraFlags takes a value and a mask. With darkModeFlag as the mask, passing
                // the flag sets the bit and passing 0 clears it.
                setExtraFlagsMethod.invoke(activity?.window, if (darkText) darkModeFlag else 0, darkModeFlag)
                result = true
            }
        } catch (ignored: Throwable) {
            // 仅处理小米
        }
        return result
    }

    /**
     * 设置魅族状态栏深色字体
     */
    @JvmStatic
    fun setMeizuDarkStatusBar(activity: android.app.Activity?, darkText: Boolean): Boolean {
        var result = false
        if (BrandDetector.isFlyme()) {
            try {
                // For a null activity lp is null, and reading the instance field meizuFlags then
                // throws, which lands in the catch and returns false.
                val lp = activity?.window?.attributes
                val darkFlag = android.view.WindowManager.LayoutParams::class.java.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON")
                val meizuFlags = android.view.WindowManager.LayoutParams::class.java.getDeclaredField("meizuFlags")
                darkFlag.isAccessible = true
                meizuFlags.isAccessible = true
                // The flag constant is static and read with a null receiver; the bit is then set
                // or cleared in the instance's meizuFlags.
                val bit = darkFlag.getInt(null)
                var value = meizuFlags.getInt(lp)
                value = if (darkText) {
                    value or bit
                } else {
                    value and bit.inv()
                }
                meizuFlags.setInt(lp, value)
                // The modified attributes only take effect once they are reassigned to the window.
                activity?.window?.attributes = lp
                result = true
            } catch (ignored: Throwable) {
                // 仅处理魅族
            }
        }
        return result
    }

    @Suppress("DiscouragedApi")
    @JvmStatic
    fun getStatusBarHeight(context: android.content.Context?): Int {
        if (context == null || context.resources == null) return 0
        val result: Int
        try {
            // getIdentifier returns 0 when the dimen is absent, and getDimension(0) then throws,
            // giving 0. The pixel value is truncated toward zero by toInt.
            val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
            result = context.resources.getDimension(resourceId).toInt()
        } catch (e: Exception) {
            e.printStackTrace()
            return 0
        }
        return if (result < 0) 0 else result
    }

    // ================== JS Response ==================
    @JvmStatic
    fun sendSuccess(callback: JsCallback, message: String = "success", code: Int = 1, data: org.json.JSONObject? = null) {
        // The defaults report "success" with code 1 and no data.
        callback.onJsSuccess(message, code, data)
    }

    @JvmStatic
    fun sendFailed(callback: JsCallback, message: String = "failed", code: Int = 0, data: org.json.JSONObject? = null) {
        // The defaults report "failed" with code 0 and no data.
        callback.onJsFailure(message, code, data)
    }

    // ================== Activity ==================
    @JvmStatic
    fun safeStartActivity(
        activity: android.app.Activity,
        intent: android.content.Intent,
        startBlock: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null,
        finishBlock: (() -> Unit)? = null
    ) {
        try {
            // The start is skipped when the activity is finishing or has no display; that and any
            // exception go to onError, and finishBlock runs on every path.
            if (!activity.isFinishing && null != activity.windowManager && null != activity.windowManager.defaultDisplay) {
                activity.startActivity(intent)
                // startBlock runs only after startActivity returns normally; an exception thrown
                // by startBlock itself is also routed to onError.
                startBlock?.invoke()
            } else {
                onError?.invoke("activity is finishing or has no display")
            }
        } catch (e: Exception) {
            onError?.invoke(e.message ?: "start activity failed")
        } finally {
            finishBlock?.invoke()
        }
    }

    @JvmStatic
    fun safeStartActivityForResult(
        activity: android.app.Activity,
        intent: android.content.Intent,
        requestCode: Int,
        onStart: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null,
        onFinish: (() -> Unit)? = null
    ) {
        // Unlike safeStartActivity, this gives separate error messages for a finishing activity
        // and a missing display. The early returns inside try still run onFinish through finally.
        try {
            if (activity.isFinishing) {
                onError?.invoke("activity is finishing")
                return
            }
            if (null != activity.windowManager && activity.windowManager.defaultDisplay != null) {
                activity.startActivityForResult(intent, requestCode)
                onStart?.invoke()
                return
            }
            onError?.invoke("window manager is null")
        } catch (e: Exception) {
            onError?.invoke(e.message ?: "start activity for result failed")
        } finally {
            onFinish?.invoke()
        }
    }

    // ================== Bytes ==================
    @JvmStatic
    fun toUtf8Bytes(s: String): ByteArray {
        // 8192 is only the initial capacity. Any failure while encoding or writing yields an empty
        // array.
        val buffer = java.io.ByteArrayOutputStream(8192)
        try {
            val data = s.toByteArray(charset("UTF-8"))
            buffer.write(data)
        } catch (ignored: Throwable) {
        }
        return buffer.toByteArray()
    }

    // ================== 校验 ==================
    @JvmStatic
    fun isHexIdentifier(s: String?): Boolean {
        if (s == null) return false
        val len = s.length
        // Accepts 13 to 128 characters, each a hex digit of either case or a hyphen. A
        // 36-character UUID passes, "12345" fails on length, and 13 hyphens pass.
        if (len < 13 || len > 128) return false
        var i = 0
        while (i < len) {
            val c = s[i]
            if (!((c in '0'..'9') || (c in 'a'..'f') || (c in 'A'..'F') || c == '-')) return false
            i++
        }
        return true
    }

    // 两者皆空，或内容相等
    @JvmStatic
    fun isSameOrBothEmpty(a: String?, b: String?): Boolean {
        // Null and "" count as equal to each other; otherwise both strings must be non-null and
        // equal in content.
        return android.text.TextUtils.isEmpty(a) && android.text.TextUtils.isEmpty(b) ||
                (a != null && a == b)
    }

    // 检查字符串是否为有效值：非空、非 unknown/Null、且不是纯0序列
    @JvmStatic
    fun isNotAllZeros(str: String?): Boolean {
        // "unknown" and "null" are rejected in any letter case. After that, "000" gives false and
        // "0a0" gives true.
        if (android.text.TextUtils.isEmpty(str)
            || str.equals("unknown", ignoreCase = true)
            || str.equals("Null", ignoreCase = true)
        ) return false
        return str?.any { it != '0' } ?: false
    }
}
