/*
 * Bridges JS calls to a native CLS log producer. Init checks consent and options on the caller's
 * thread. It then moves to the io dispatcher, where it either refreshes the running producer's
 * credential or starts a new one, and saves the credential, endpoint and topic in module-level
 * state. Report and flush read that state and do nothing until initialized is set. Every init
 * outcome returns through dispatch.
 */
package uts.sdk.modules.meloClsNative

import android.content.Context

import com.tencentcloudapi.cls.android.ClsConfigOptions
import com.tencentcloudapi.cls.android.ClsDataAPI
import com.tencentcloudapi.cls.android.Credential
import com.tencentcloudapi.cls.android.producer.common.LogItem

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.substring

import org.json.JSONObject

/**
 * Held by the running producer and changed in place when init repeats with the same endpoint and
 * topic.
 */
var activeCredential: Credential? = null

var activeEndpoint: String = ""

var activeTopicId: String = ""

/**
 * Set only after startWithConfigOptions returns; it gates reporting and flushing.
 */
var initialized: Boolean = false

val initNativeClsLogger: (NativeClsInitOptions) -> Unit = { options: NativeClsInitOptions ->
	if (options.privacy_agreed != true || !isNativePrivacyAgreed()) {
		dispatch(options, makeResult(false, "privacy_not_agreed", ""))
	} else if (!hasRequiredOptions(options)) {
		dispatch(options, makeResult(false, "invalid_options", "missing temporary credential or CLS destination"))
	} else {
		UTSAndroid.getDispatcher("io").async(fun(_: Any?) {
			val result = try {
				// Same endpoint and topic: the producer keeps running and only the secret id, key
				// and token change. Any other destination starts a new configuration.
				if (
					initialized &&
					activeCredential != null &&
					activeEndpoint == options.endpoint &&
					activeTopicId == options.topic_id
				) {
					activeCredential!!.setSecretId(options.tmp_secret_id)
					activeCredential!!.setSecretKey(options.tmp_secret_key)
					activeCredential!!.setToken(options.session_token)
					makeResult(true, "credential_refreshed", "")
				} else {
					val appContext = UTSAndroid.getAppContext() as Context
					val credential = Credential(options.tmp_secret_id, options.tmp_secret_key, options.session_token)
					val configOptions = ClsConfigOptions(options.endpoint, options.topic_id, credential)
					configOptions.enableLog(false)
					configOptions.setFlushInterval(3000)
					ClsDataAPI.startWithConfigOptions(appContext, configOptions)
					activeCredential = credential
					activeEndpoint = options.endpoint
					activeTopicId = options.topic_id
					initialized = true
					makeResult(true, "initialized", "")
				}
			} catch (throwable: Throwable) {
				// Any failure becomes a failed result with status exception, so fail and complete
				// still run.
				makeResult(false, "exception", formatThrowable(throwable))
			}
			dispatch(options, result)
		}, null)
	}
}

val reportNativeClsLog = { payloadJson: String ->
	if (!initialized || payloadJson.length == 0) {
		false
	} else {
		try {
			val appContext = UTSAndroid.getAppContext() as Context
			val payload = JSONObject(payloadJson)
			val logItem = LogItem()
			val keys = payload.keys()
			while (keys.hasNext()) {
				val key = keys.next()
				// Each top-level value is pushed as a string; a nested object becomes its JSON
				// text.
				logItem.PushBack(key, payload.optString(key, ""))
			}
			ClsDataAPI.sharedInstance(appContext).trackLog(logItem)
			true
		} catch (throwable: Throwable) {
			false
		}
	}
}

val flushNativeClsLogs = {
	if (initialized) {
		try {
			val appContext = UTSAndroid.getAppContext() as Context
			ClsDataAPI.sharedInstance(appContext).flush()
		} catch (_: Throwable) {
			// 上报刷新失败不能影响 App 生命周期。
		}
	}
}

fun initNativeClsLoggerByJs(options: NativeClsInitOptionsJSONObject) {
	initNativeClsLogger(
		NativeClsInitOptions(
			options.endpoint,
			options.topic_id,
			options.tmp_secret_id,
			options.tmp_secret_key,
			options.session_token,
			options.privacy_agreed,
			fun(result) {
				val success = options.success
				if (success != null) {
					success(result)
				}
			},
			fun(result) {
				val fail = options.fail
				if (fail != null) {
					fail(result)
				}
			},
			fun(result) {
				val complete = options.complete
				if (complete != null) {
					complete(result)
				}
			}
		)
	)
}

fun reportNativeClsLogByJs(payloadJson: String): Boolean {
	return reportNativeClsLog(payloadJson)
}

fun flushNativeClsLogsByJs() {
	flushNativeClsLogs()
}

/**
 * All five strings must be non-empty; consent and callbacks are not checked here.
 */
fun hasRequiredOptions(options: NativeClsInitOptions): Boolean {
	return options.endpoint.length > 0 &&
		options.topic_id.length > 0 &&
		options.tmp_secret_id.length > 0 &&
		options.tmp_secret_key.length > 0 &&
		options.session_token.length > 0
}

/**
 * A throwing consent check counts as not agreed.
 */
fun isNativePrivacyAgreed(): Boolean {
	return try {
		UTSAndroid.isPrivacyAgree()
	} catch (_: Throwable) {
		false
	}
}

fun dispatch(options: NativeClsInitOptions, result: NativeClsResult) {
	// Callbacks run on the main dispatcher: success or fail first, then complete.
	UTSAndroid.getDispatcher("main").async(fun(_: Any?) {
		if (result.success) {
			val success = options.success
			if (success != null) {
				success(result)
			}
		} else {
			val fail = options.fail
			if (fail != null) {
				fail(result)
			}
		}
		val complete = options.complete
		if (complete != null) {
			complete(result)
		}
	}, null)
}

fun makeResult(success: Boolean, status: String, errorMessage: String): NativeClsResult {
	return NativeClsResult(success, status, "android", errorMessage)
}

fun formatThrowable(error: Any): String {
	val message = error.toString()
	// A 450-character message keeps its first 300 characters.
	return if (message.length > 300) message.substring(0, 300) else message
}
