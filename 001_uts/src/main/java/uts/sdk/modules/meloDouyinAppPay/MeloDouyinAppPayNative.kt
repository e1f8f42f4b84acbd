/*
 * Runs one Douyin payment at a time. pay claims a shared busy flag, schedules a 120 s fallback,
 * then checks the seven required fields on the main thread and calls DyPay. Every outcome goes
 * through the local finish, which sends one JSON {resultCode, errorMsg} string and clears busy.
 * Outcomes include an SDK result, the timeout, bad input and an unusable activity.
 */
package uts.sdk.modules.meloDouyinAppPay

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.ss.android.dypay.api.DyPay
import com.ss.android.dypay.api.IDyPayResultCallback
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmStatic
import org.json.JSONObject

// 封装 DyPay SDK 的抖音支付 Native：
// - 支付 busy 标志，同一时刻仅一笔进行中。
// - 兜底 120s 超时，防止 SDK 未回调时前端被锁死。
object MeloDouyinAppPayNative {

	private val busy = AtomicBoolean(false)

	// 始终返回 true；能否真正调起由 pay 内的 DyPay.isDypayAppUsable 判断。
	@JvmStatic
	fun isAvailable(): Boolean = true

	@JvmStatic
	fun pay(activity: Activity, paramsJson: String, callback: (String) -> Unit) {
		// All finishing work and the SDK call run on the main looper, so the completed check, the
		// timeout removal and the callback happen one after another.
		val handler = Handler(Looper.getMainLooper())

		// busy 原子闸门：同一时刻仅一笔支付进行中，第二笔直接业务错误提示
		if (!busy.compareAndSet(false, true)) {
			callback(JSONObject().put("resultCode", "103").put("errorMsg", "支付处理中，请稍候").toString())
			return
		}

		val completed = AtomicBoolean(false)
		var timeout: Runnable? = null

		// 结果只回传一次：撤销兜底超时并释放 busy
		fun finish(resultCode: String, errorMsg: String) {
			handler.post {
				if (!completed.compareAndSet(false, true)) return@post
				timeout?.let { handler.removeCallbacks(it) }
				busy.set(false)
				callback(JSONObject().put("resultCode", resultCode).put("errorMsg", errorMsg).toString())
			}
		}

		// 兜底 120s：DyPay SDK 的 onResult 不触发时，防前端被锁死
		val fallback = object : Runnable {
			override fun run() {
				finish("3", "支付结果待确认")
			}
		}
		timeout = fallback
		// 120000 ms is 120 s; finish removes this runnable if a result arrives first.
		handler.postDelayed(fallback, 120000L)

		handler.post {
			try {
				if (activity.isFinishing || activity.isDestroyed) {
					finish("2", "当前页面不可用")
					return@post
				}

				// 解析支付参数：各字段必填，package 必须为 Sign=DYPay
				val parsed = JSONObject(paramsJson)
				val fields = listOf("appid", "partnerid", "prepayid", "package", "noncestr", "timestamp", "sign")
				val fieldMap = LinkedHashMap<String, String>()
				for (key in fields) {
					// getString throws when a key is missing and require throws on a blank value;
					// both go to the catch and report code 2.
					val value = parsed.getString(key)
					require(value.isNotBlank())
					fieldMap[key] = value
				}
				require(fieldMap["package"] == "Sign=DYPay")

				// 入口前置：无抖音 App 或抖音版本过低直接给出原因
				val dypayAvailable = DyPay.isDypayAppUsable(activity)

				if (!dypayAvailable) {
					finish("100", "请安装或升级抖音后重试")
					return@post
				}

				// IDyPayResultCallback 为单方法回调，Kotlin 下以对象表达式实现
				DyPay(activity).pay(
					fieldMap,
					object : IDyPayResultCallback {
						override fun onResult(rawResult: Map<String, String>) {
							// A missing resultCode is reported as 3, the same code as the timeout.
							finish(rawResult["resultCode"] ?: "3", rawResult["errorMsg"] ?: "")
						}
					},
					true
				)
			} catch (e: Exception) {
				// 异常兜底：参数非法或调用本身失败
				finish("2", "暂时无法调起抖音支付")
			}
		}
	}
}
