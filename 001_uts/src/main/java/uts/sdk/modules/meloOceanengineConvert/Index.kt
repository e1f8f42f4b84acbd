/*
 * Initializes the BDConvert SDK behind a privacy check and reports the outcome through optional
 * success, fail and complete callbacks. initOceanEngineConvert answers on the caller's thread when
 * privacy is refused or the shared hasInitialized flag is already set. Otherwise it builds a
 * config and calls BDConvert.init on the "io" dispatcher, and dispatchResult hands the result back
 * on the "main" dispatcher. The ByJs functions adapt JS-side input and forward to the typed
 * functions.
 */
package uts.sdk.modules.meloOceanengineConvert

import android.app.Activity
import android.content.Context
import com.bytedance.ads.convert.BDConvert
import com.bytedance.ads.convert.config.BDConvertConfig
import io.dcloud.uts.UTSAndroid

/**
 * Written on the io thread only after BDConvert.init returns without throwing, and read by
 * initOceanEngineConvert to skip repeat inits.
 */
var hasInitialized : Boolean = false

/**
 * A throwable from the host privacy query counts as not agreed, so a failing query blocks init
 * instead of propagating.
 */
fun isNativePrivacyAgreed() : Boolean {
	try {
		return UTSAndroid.isPrivacyAgree()
	} catch (_: Throwable) {
		return false
	}
}

fun makeResult(
	success: Boolean,
	status: String,
	platform: String,
	errorMessage: String
): OceanEngineConvertResult {
	return OceanEngineConvertResult(
		success = success,
		status = status,
		platform = platform,
		error_message = errorMessage
	)
}

/**
 * Caps the text at 300 characters; for example, a 450-character toString keeps only its first 300.
 */
fun formatThrowable(error: Any): String {
	val message = error.toString()
	return if (message.length > 300) {
		message.substring(0, 300)
	} else {
		message
	}
}

/**
 * complete always runs after success or fail, and all three are posted to "main" rather than run
 * on the io thread.
 */
fun dispatchResult(
	options: OceanEngineConvertInitOptions,
	result: OceanEngineConvertResult
) {
	UTSAndroid.getDispatcher("main").async(
		{
			if (result.success) {
				options.success?.invoke(result)
			} else {
				options.fail?.invoke(result)
			}
			options.complete?.invoke(result)
		},
		null
	)
}

val initOceanEngineConvert : (options: OceanEngineConvertInitOptions) -> Unit = fun(options: OceanEngineConvertInitOptions) {
	// A null privacy_agreed counts as refused, and both checks must pass.
	if (options.privacy_agreed != true || !isNativePrivacyAgreed()) {
		val failedResult = makeResult(false, "privacy_not_agreed", "android", "")
		options.fail?.invoke(failedResult)
		options.complete?.invoke(failedResult)
		return
	}

	// Reported as a success, so a repeat call acts as a no-op for the caller.
	if (hasInitialized) {
		val existedResult = makeResult(true, "already_initialized", "android", "")
		options.success?.invoke(existedResult)
		options.complete?.invoke(existedResult)
		return
	}

	UTSAndroid.getDispatcher("io").async(
		{
			var result : OceanEngineConvertResult
			try {
				// A null or wrongly typed value makes these casts throw, which is reported below
				// as "exception".
				val activity = UTSAndroid.getUniActivity() as Activity
				val appContext = UTSAndroid.getAppContext() as Context

				val config = BDConvertConfig()
				config.setAutoSendLaunchEvent(true)
				// A null enable_log turns logging off.
				config.setEnableLog(options.enable_log == true)
				config.setPlaySessionEnable(true)
				config.setEnableOAID(true)

				BDConvert.init(appContext, config, activity)
				// Set only after init returns, so a throwing init leaves it false and a later call
				// tries again.
				hasInitialized = true
				result = makeResult(true, "success", "android", "")
			} catch (error: Throwable) {
				result = makeResult(false, "exception", "android", formatThrowable(error))
			}

			dispatchResult(options, result)
		},
		null
	)
}

// Android 端不解析 deeplink，固定返回 unsupported_on_android
val analyseOceanEngineDeeplink : (openUrl: String) -> OceanEngineConvertResult = fun(_: String): OceanEngineConvertResult {
	return makeResult(true, "unsupported_on_android", "android", "")
}

/**
 * Each UTSCallback is wrapped in a typed lambda; a null callback becomes a lambda that does
 * nothing.
 */
fun initOceanEngineConvertByJs(options: OceanEngineConvertInitOptionsJSONObject) {
	initOceanEngineConvert(
		OceanEngineConvertInitOptions(
			privacy_agreed = options.privacy_agreed,
			channel = options.channel,
			user_unique_id = options.user_unique_id,
			enable_log = options.enable_log,
			success = fun(result: OceanEngineConvertResult) {
				options.success?.invoke(result)
			},
			fail = fun(result: OceanEngineConvertResult) {
				options.fail?.invoke(result)
			},
			complete = fun(result: OceanEngineConvertResult) {
				options.complete?.invoke(result)
			}
		)
	)
}

fun analyseOceanEngineDeeplinkByJs(openUrl: String): OceanEngineConvertResult {
	return analyseOceanEngineDeeplink(openUrl)
}
