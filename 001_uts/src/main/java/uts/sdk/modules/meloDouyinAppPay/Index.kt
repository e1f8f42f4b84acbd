/*
 * Bridges Douyin app payment to JS. A synchronous check defers to
 * MeloDouyinAppPayNative.isAvailable. A request needs the current uni activity and returns one
 * JSON result string through its callback. The ByJs functions adapt the JS bridge types.
 */
package uts.sdk.modules.meloDouyinAppPay

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback

// JS 同步可用性探测：能力为纯本地检测，无需 uniActivity，与 requestDouyinAppPay 形式保持对称。
val isDouyinAppPayAvailable: () -> Boolean = {
	MeloDouyinAppPayNative.isAvailable()
}

// 抖音 App 支付入口：paramsJson 为支付参数 JSON 字符串。
// 取不到 uniActivity 时直接回传业务错误。
val requestDouyinAppPay: (paramsJson: String, callback: (String) -> Unit) -> Unit = request@{ paramsJson: String, callback: (String) -> Unit ->
	val activity = UTSAndroid.getUniActivity()
	// Code 2 is the same code the native layer reports when the page is unusable.
	if (activity == null) {
		callback("{\"resultCode\":\"2\",\"errorMsg\":\"当前页面不可用\"}")
		return@request
	}
	MeloDouyinAppPayNative.pay(activity, paramsJson) { result -> callback(result) }
}

fun isDouyinAppPayAvailableByJs(): Boolean {
	return isDouyinAppPayAvailable()
}

// JS 回调首次使用时包装为 Kotlin 函数并缓存在 fnJS 上
fun requestDouyinAppPayByJs(paramsJson: String, callback: UTSCallback) {
	if (callback.fnJS == null) {
		callback.fnJS = { resultJson: String -> callback.invoke(resultJson) }
	}
	@Suppress("UNCHECKED_CAST")
	requestDouyinAppPay(paramsJson, callback.fnJS as (resultJson: String) -> Unit)
}
