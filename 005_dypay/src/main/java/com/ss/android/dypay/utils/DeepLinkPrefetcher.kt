/*
 * Fetches a deep link in the background on MIUI devices only and caches it in marketDyScheme. When
 * the fetch is started by the button, it also opens the link at once. prefetchDeepLink detects
 * MIUI once and posts a JSON body on a new thread. Its callback clears the in-flight flag, updates
 * the cache and logs a result event. tryOpenUrl opens a url, or else offers a browser download
 * page.
 */
package com.ss.android.dypay.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.ss.android.dypay.R
import com.ss.android.dypay.base.event.EventLogger
import com.ss.android.dypay.base.callback.HttpPostTask
import com.ss.android.dypay.base.callback.ResultCallback
import org.json.JSONObject

/**
 * 抖音 deep_link 预拉取（仅 MIUI 设备）。
 */
object DeepLinkPrefetcher {
    /**
     * Returns the object itself, so callers can write DeepLinkPrefetcher.instance.
     */
    val instance get() = this

    /** The deep-link service; a run or a test may point it elsewhere. */
    var prefetchUrl = "https://deeplink.example/zebra/praise/url"

    /** 预拉取到的抖音 deep_link 缓存。 */
    @Volatile
    var marketDyScheme: String = ""
    /** 预拉取任务是否在途（避免重复请求）。 */
    var prefetching: Boolean = false

    /**
     * MIUI 设备上异步 POST 拉取 deep_link，成功（code==0）时把 `data.deep_link` 写入 [marketDyScheme]；
     * isBeforeButton 为 true 时拉取成功后直接打开该 deep_link。
     * 结果通过 out_wallet_cashier_fetch_deeplink_result 事件上报。
     */
    fun prefetchDeepLink(activity: Activity, isBeforeButton: Boolean) {
        // 通过 miui.os.Build 类是否存在判断 MIUI，只检测一次
        if (!BrandDetector.miuiChecked) {
            // Class.forName throws when the class is absent, which leaves isMiui at its previous
            // value. miuiChecked is set either way, so the lookup runs once per process.
            try {
                val clz = Class.forName("miui.os.Build")
                BrandDetector.isMiui = clz.name.isNotEmpty()
            } catch (e: Exception) {
            }
            BrandDetector.miuiChecked = true
        }
        // The flag is set to isBeforeButton, so only a button-triggered fetch blocks later calls.
        // A background prefetch leaves it false, and a button press can still start its own
        // request.
        if (BrandDetector.isMiui && !prefetching) {
            prefetching = isBeforeButton
            val body = JSONObject().apply {
                put("app_id", "cj")
                put("source", "caijing")
                put("package_name", "com.ss.android.ugc.aweme")
                put("token", DeepLinkPrefetcher.getToken())
                put("source_package_name", activity.packageName)
            }.toString()
            val callback = object : ResultCallback {
                override fun onSuccess(response: String) {
                    // Both callbacks clear the flag, so a finished request, whether it succeeded
                    // or failed, allows the next one.
                    prefetching = false
                    try {
                        val resultJson = JSONObject(response)
                        // optInt yields 0 for a missing code, so a response without "code" is
                        // handled as success.
                        if (resultJson.optInt("code") == 0) {
                            val data = resultJson.optJSONObject("data")
                            val dy = data?.optString("deep_link")
                            // A missing or empty deep_link keeps the earlier cached value rather
                            // than clearing it.
                            if (!dy.isNullOrEmpty()) marketDyScheme = dy
                            // This can open a deep link cached by an earlier fetch when the
                            // current response carried none.
                            if (isBeforeButton && marketDyScheme.isNotEmpty()) {
                                tryOpenUrl(activity, marketDyScheme)
                            }
                        }
                    } catch (_: Exception) {
                    }
                    // The event is sent with result "1" even if parsing failed or code was
                    // nonzero, since exceptions above are swallowed.
                    EventLogger.instance.sendEvent(
                        "out_wallet_cashier_fetch_deeplink_result",
                        JSONObject().apply {
                            put("result", "1")
                            // "0" marks a button-triggered fetch and "1" a background prefetch.
                            put("is_prefetch", if (isBeforeButton) "0" else "1")
                            put("market_dy_scheme", marketDyScheme)
                        },
                    )
                }

                override fun onError(msg: String) {
                    prefetching = false
                    EventLogger.instance.sendEvent(
                        "out_wallet_cashier_fetch_deeplink_result",
                        JSONObject().apply {
                            put("result", "0")
                            put("is_prefetch", if (isBeforeButton) "0" else "1")
                        },
                    )
                }
            }
            // The request runs on a new thread per call, and its outcome arrives only through the
            // callback.
            Thread(HttpPostTask(prefetchUrl, null, body, callback)).start()
        }
    }

    /**
     * 请求体中的 token 字符串（四段拼接）。
     */
    fun getToken(): String {
        // The four literal parts are joined and sent as the body's token field.
        val token = "TOKEN_PART_1" + "TOKEN_PART_2" + "TOKEN_PART_3" + "TOKEN_PART_4"
        return token
    }

    /**
     * 打开 url；无法打开时尝试用浏览器打开下载页。返回是否已打开。
     */
    fun tryOpenUrl(activity: Activity, url: String): Boolean {
        val startIntent = Intent(Intent.ACTION_VIEW)
        startIntent.data = Uri.parse(url)
        // NEW_TASK lets the target open in its own task.
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If no installed app handles the url, the method falls back to the download page.
        if (startIntent.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(startIntent)
            return true
        }
        val downloadIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://download.example/cashdesk/download"))
        if (downloadIntent.resolveActivity(activity.packageManager) != null) {
            // A chooser titled with the string resource lets the user pick which browser opens the
            // download page.
            activity.startActivity(Intent.createChooser(downloadIntent, activity.getString(R.string.dypay_download_with_browser)))
            return true
        }
        // Returns false when neither the url nor the download page can be resolved, and nothing is
        // started.
        return false
    }
}
