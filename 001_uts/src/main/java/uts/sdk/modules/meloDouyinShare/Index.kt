/*
 * Bridges Douyin sharing to JS. Availability always reports true, and requestDouyinShare passes
 * the current activity and the JSON parameters to MeloDouyinShareNative.share. release and resume
 * forward a requestId to the native object. Each ByJs function wraps its Kotlin counterpart for
 * the JS bridge, and the callback is adapted once and cached on fnJS.
 */
package uts.sdk.modules.meloDouyinShare

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback

// JS 同步可用性探测：始终可用，无需 uniActivity。
val isDouyinShareAvailable: () -> Boolean = {
	true
}

// 抖音分享入口：paramsJson 为分享参数 JSON 字符串。
// 取不到 uniActivity 时直接返回 {"status":"failed"}。
val requestDouyinShare: (paramsJson: String, callback: (result: String) -> Unit) -> Unit = request@{ paramsJson: String, callback: (result: String) -> Unit ->
	val activity = UTSAndroid.getUniActivity()
	// Without an activity the native share is never started, and the result is a bare failed
	// status.
	if (activity == null) {
		callback("{\"status\":\"failed\"}")
		return@request
	}
	MeloDouyinShareNative.share(activity, paramsJson) { result -> callback(result) }
}
val releaseDouyinShare: (requestId: String) -> Unit = { requestId: String ->
	MeloDouyinShareNative.release(requestId)
}

// 恢复 requestId 对应的分享请求。
val resumeDouyinShare: (requestId: String) -> Unit = { requestId: String ->
	MeloDouyinShareNative.resume(requestId)
}

fun isDouyinShareAvailableByJs(): Boolean {
	return isDouyinShareAvailable()
}

// JS 回调首次使用时包装为 Kotlin 函数并缓存在 fnJS 上
fun requestDouyinShareByJs(paramsJson: String, callback: UTSCallback) {
	if (callback.fnJS == null) {
		callback.fnJS = { resultJson: String -> callback.invoke(resultJson) }
	}
	@Suppress("UNCHECKED_CAST")
	requestDouyinShare(paramsJson, callback.fnJS as (resultJson: String) -> Unit)
}

fun releaseDouyinShareByJs(requestId: String) {
	releaseDouyinShare(requestId)
}

fun resumeDouyinShareByJs(requestId: String) {
	resumeDouyinShare(requestId)
}
