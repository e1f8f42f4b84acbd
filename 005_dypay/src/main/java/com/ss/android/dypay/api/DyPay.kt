/*
 * Public entry point of the payment SDK. Static setters store the app id and event callback in
 * AppConfig, and isDypayAppUsable checks whether any supported payment app can be launched and
 * logs the outcome. The instance pay overloads validate payInfo and hand it to PaymentLauncher.
 * Both constructing DyPay and calling isDypayAppUsable run initLifeCycle, which stores a weak
 * context reference and loads the logging service by reflection if none is set yet. Both pay
 * methods are synchronized on the instance, so calls on the same DyPay run one at a time.
 */
package com.ss.android.dypay.api

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import com.ss.android.dypay.base.DeviceInfo
import com.ss.android.dypay.base.ContextHolder
import com.ss.android.dypay.base.LogHolder
import com.ss.android.dypay.base.LogService
import com.ss.android.dypay.base.event.EventLogger
import com.ss.android.dypay.core.AppConfig
import com.ss.android.dypay.core.PaymentLauncher
import com.ss.android.dypay.utils.AppAvailabilityChecker
import org.json.JSONObject
import java.lang.ref.WeakReference

class DyPay(var activity: Activity?) {

  companion object {

    private fun initLifeCycle(context: Context?) {
      if (context != null) {
        // Held weakly so the holder does not keep an Activity alive; a null context leaves any
        // earlier reference in place.
        ContextHolder.contextRef = WeakReference(context)
      }
      try {
        // Loaded only while no service is set. A missing class throws and is swallowed; a class
        // that is not a LogService casts to null. In either case logging setup is skipped.
        if (LogHolder.logService == null) {
          LogHolder.logService =
              Class.forName("com.ss.android.dypay.base.ToBAppLogImpl").newInstance() as? LogService
        }
      } catch (ignore: Throwable) {
        // ignore
      }
      LogHolder.logService?.run {
        initMiniAppLog(context)
      }
    }

    /**
     * 设置 appId
     * @param appId appId
     * @return Companion
     */
    @JvmStatic
    fun setAppId(appId: String?): Companion {
      AppConfig.appId = appId
      // Returning the companion lets the setters be chained, e.g.
      // DyPay.setAppId(id).setDyPayCallback(cb).
      return this
    }

    @JvmStatic
    fun setDyPayCallback(eventCallback: IDyPayEventCallback?): Companion {
      AppConfig.eventCallback = eventCallback
      return this
    }

    @Deprecated(
        message = "此方法已弃用",
        level = DeprecationLevel.WARNING
    )
    /**
     * 动画资源文件id
     */
    fun setAnimationResourceMap(animationResourceMap: Map<String, Int>?): Companion {
      return this
    }

    /**
     * 判断抖音支付是否可用，并上报结果
     * @param context context，为null时不可用
     *
     * @return true 可用  false 不可用
     */
    @JvmStatic
    fun isDypayAppUsable(context: Context?): Boolean {
      initLifeCycle(context)
      val appAvailabilityChecker = AppAvailabilityChecker.instance
      // Usable needs a non-null context and at least one of three launch checks to pass. The
      // checks run in order and stop at the first success.
      val usable =
          context != null && (appAvailabilityChecker.isAwemeAvailable(
              context,
              "dypay://aweme"
          ) || appAvailabilityChecker.canLaunchApp(
              context,
              "com.ss.android.ugc.aweme.lite",
              "ttcjpay://dypay/awemelite",
              null
          ) || appAvailabilityChecker.canLaunchApp(
              context,
              "com.ss.android.ugc.live",
              "dypay8663://dypay/cashier",
              null
          ))

      // log
      run {
        EventLogger.instance.collectAvailability(context)
        val eventJson = JSONObject()
        // Each field is put in its own try block, so one failure does not drop the other fields or
        // the event.
        try {
          eventJson.put("result", if (usable) "1" else "0")
        } catch (e: Exception) {
        }
        try {
          val pkgName = context?.packageName ?: ""
          eventJson.put("outer_pkg_name", pkgName)
        } catch (e: Exception) {
        }
        var appName = ""
        // The app label is looked up only when the context is an Activity; otherwise
        // outer_app_name is sent blank.
        if (context is Activity) {
          try {
            val packageManager = context.packageManager
            if (packageManager != null) {
              val applicationInfo =
                  packageManager.getApplicationInfo(context.packageName ?: "", PackageManager.GET_META_DATA)
              appName = packageManager.getApplicationLabel(applicationInfo).toString()
            }
          } catch (e: Exception) {
          }
        }
        try {
          eventJson.put("outer_app_name", appName)
        } catch (e: Exception) {
        }
        try {
          eventJson.put("outer_sdk_version", "1.1.0.9")
        } catch (e: Exception) {
        }
        try {
          eventJson.put("outer_did", DeviceInfo.instance.getDeviceId())
        } catch (e: Exception) {
        }
        // The event is sent whatever the result, and logging never changes the returned value.
        EventLogger.instance.dispatchEvent(
            null, "out_wallet_cashier_isdypayusable", eventJson, -1L
        )
      }

      return usable
    }

    @JvmStatic
    @Deprecated(
        "此方法已弃用,推荐使用isDypayAppUsable方法来判断抖音支付是否可用", ReplaceWith(
        "DyPay.isDypayAppUsable(context)",
        "com.ss.android.dypay.api.DyPay"
    )
    )
    /**
     * 是否能使用抖音支付
     * @param context Context
     */
    fun isDyInstalled(context: Context?): Boolean {
      // Unlike isDypayAppUsable, this checks only isAwemeAvailable, with null as its second
      // argument, and logs nothing.
      return AppAvailabilityChecker.instance.isAwemeAvailable(context, null)
    }

    @JvmStatic
    val sdkVersion: String
      get() = "1.1.0.9"
  }

  @Synchronized
  @Deprecated(
      message = "此方法已弃用，请使用 Map<String, String> 重载", replaceWith =
      ReplaceWith("pay(safeInstance(payInfo ?: \"\").toMap(), callback, isShowLoading)")
  )
  /**
   * 调起支付
   * @param payInfo 支付信息
   */
  fun pay(
    payInfo: String?,
    callback: IDyPayResultCallback?,
    isShowLoading: Boolean = true
  ) {
    // A null or empty string is reported through the callback as a failed result, and no launcher
    // is created.
    if (payInfo.isNullOrEmpty()) {
      callback?.onResult(DyPayConstant.getErrorResult("payInfo is null or empty"))
      return
    }

    fun safeInstance(data: String): JSONObject {
      // Malformed JSON becomes an empty object and so an empty map, not an error. For example,
      // payInfo "abc" passes the emptiness check and reaches PaymentLauncher with no parameters.
      return try {
        JSONObject(data)
      } catch (e: Exception) {
        JSONObject()
      }
    }

    fun JSONObject.toMap(): Map<String, String> {
      val map = mutableMapOf<String, String>()
      try {
        val iterator = this.keys()
        while (iterator.hasNext()) {
          val key = iterator.next()
          // optString turns every value into text, e.g. {"amount":100} gives amount mapped to
          // "100"; nested objects arrive as their JSON text.
          map[key] = this.optString(key)
        }
      } catch (e: Exception) {
      }
      return map
    }

    val payParams = safeInstance(payInfo ?: "").toMap()
    // The final argument is false here and true in the map overload; otherwise the two overloads
    // launch the same way.
    PaymentLauncher(activity, payParams, callback, isShowLoading, false).startPayment()
  }

  @Synchronized
  /**
   * 调起支付
   *
   * @param payInfo 支付信息
   * @param callback 支付结果回调
   */
  fun pay(
    payInfo: Map<String, String>?,
    callback: IDyPayResultCallback?,
    isShowLoading: Boolean = true
  ) {
    if (payInfo.isNullOrEmpty()) {
      callback?.onResult(DyPayConstant.getErrorResult("payInfo is null or empty"))
      return
    }

    PaymentLauncher(activity, payInfo, callback, isShowLoading, true).startPayment()
  }

  init {
    // Runs on construction. A null activity stores no context, but the logging service is still
    // loaded and initialised with null.
    initLifeCycle(activity)
  }
}
