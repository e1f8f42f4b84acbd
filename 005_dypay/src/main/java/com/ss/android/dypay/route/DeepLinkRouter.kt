/*
 * Routes payment jumps into one of three host app variants, chosen by
 * AppAvailabilityChecker.AwemeAvailability: the LITE and HOTSOON values get their own scheme or
 * package, and any other value falls back to the default. openDeepLink either starts http urls as
 * they are or moves other urls onto the host scheme, then starts them directly. buildIntent builds
 * an explicit intent to the host's rooter activity, which the caller can pass to
 * launchWithCallbacks to start for a result. Outcomes reach the optional RouteCallback.
 */
package com.ss.android.dypay.route

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import com.ss.android.dypay.miniapplog.util.AppUtils
import com.ss.android.dypay.utils.AppAvailabilityChecker

/**
 * 抖音/极速版/火山版的跳转路由器。
 *
 * 1. url 打开（`openDeepLink`）：http/https 直接作为 data，其余按宿主替换 scheme；
 * 2. safeStart 回调封装（`launchWithCallbacks`）：统一包一层 onSuccess/onError/onFinish；
 * 3. 宿主包路由（`buildIntent`）：构造指向宿主 DyPayRooterActivity 的 Intent，
 *    由调用方通过 setIntentData 塞业务参数。
 *
 * 按 AppAvailabilityChecker 的枚举（REAL/LITE/HOTSOON）选不同 scheme/包名，其余值按 REAL 处理。
 */
object DeepLinkRouter {
    /**
     * Returns the object itself, so callers can write DeepLinkRouter.instance.
     */
    val instance get() = this

    /** 跳转结果回调 */
    interface RouteCallback {
        fun onSuccess()
        fun onError(msg: String)
        fun onFinish()
    }

    /**
     * 打开 url：http/https 直接打开，否则把 scheme 换成抖音/极速版/火山版的 scheme 再打开。
     *
     * @param url 原始 url 字段（可能是 http/https 也可能是其他 scheme）
     * @param appStatus 当前 host app 类型
     */
    fun openDeepLink(
        activity: Activity,
        url: String,
        appStatus: AppAvailabilityChecker.AwemeAvailability,
        callback: RouteCallback?,
    ) {
        try {
            val startIntent = Intent(Intent.ACTION_VIEW)
            val uri = Uri.parse(url)
            // Any scheme containing "http", such as "https", keeps the uri unchanged as the intent
            // data.
            if (uri.scheme != null && uri.scheme!!.contains("http")) {
                startIntent.data = uri
            } else {
                val path = if (uri.scheme != null) url.substring(uri.scheme!!.length) else null
                val prefix = when (appStatus) {
                    AppAvailabilityChecker.AwemeAvailability.AWEME_LITE_AVAILABLE -> "snssdk2329"
                    AppAvailabilityChecker.AwemeAvailability.AWEME_HOTSOON_AVAILABLE -> "snssdk8663" // 火山直播
                    else -> "snssdk1128"   // 抖音
                }
                startIntent.data = Uri.parse(prefix + path)
            }
            // A null result means no installed activity handles the rewritten uri, so the error is
            // reported and nothing is started.
            if (startIntent.resolveActivity(activity.packageManager) == null) {
                callback?.onError("宿主包解析异常，打开url失败")
                return
            }
            AppUtils.safeStartActivity(activity, startIntent)
            callback?.onSuccess()
        } catch (t: Throwable) {
            // Any throwable, from parsing or from starting the activity, ends up here as a generic
            // error, and onSuccess is not called.
            callback?.onError("打开url异常")
        }
    }

    /**
     * 接业务层构造好的 intent；这里只追加 callback 包装。
     */
    fun launchWithCallbacks(
        activity: Activity,
        routeIntent: Intent,
        requestCode: Int,
        callback: RouteCallback?,
    ) {
        // The callback methods are forwarded one to one into AppUtils' start hooks, and a null
        // callback makes every hook do nothing.
        AppUtils.safeStartActivityForResult(
            activity,
            routeIntent,
            requestCode,
            onStart = { callback?.onSuccess() },
            onError = { msg -> callback?.onError(msg) },
            onFinish = { callback?.onFinish() },
        )
    }

    /**
     * 构造 component 为 `ComponentName(pkg, "com.ss.android.ugc.aweme.cjpay.DyPayRooterActivity")` 的 Intent，
     * 包名按宿主类型选择，再交给 setIntentData 填业务参数。
     */
    fun buildIntent(
        appStatus: AppAvailabilityChecker.AwemeAvailability,
        setIntentData: Intent.() -> Unit,
    ): Intent {
        // The package must match the host variant that openDeepLink targets for the same
        // availability value, so both when blocks pick the same variant per value.
        val packageName = when (appStatus) {
            AppAvailabilityChecker.AwemeAvailability.AWEME_LITE_AVAILABLE -> "com.ss.android.ugc.aweme.lite"
            AppAvailabilityChecker.AwemeAvailability.AWEME_HOTSOON_AVAILABLE -> "com.ss.android.ugc.live"
            else -> "com.ss.android.ugc.aweme"
        }
        return Intent().apply {
            component = ComponentName(packageName, "com.ss.android.ugc.aweme.cjpay.DyPayRooterActivity")
            // Runs last with the intent as receiver, so the caller's extras are added after the
            // component is set and could still override it.
            setIntentData()
        }
    }
}
