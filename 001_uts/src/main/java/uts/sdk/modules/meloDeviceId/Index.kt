/*
 * Supplies Android device identifiers to a cross-platform module: the Android ID from secure
 * settings, and an OAID read from the Honor or Huawei advertising-identifier SDK. The iOS-only
 * entry points return empty strings here. getOAIDFromNative first checks consent, then runs
 * readVendorOAID on the "io" dispatcher. dispatchOAIDResult then delivers the result on the "main"
 * dispatcher to success or fail, followed by complete. Each outcome is a NativeOAIDResult whose
 * status is "success", "empty", "unsupported", "exception" or "privacy_not_agreed". The ByJs
 * functions adapt JSON-object options and plain calls to these entry points.
 */
package uts.sdk.modules.meloDeviceId

import android.content.Context
import android.os.Build
import android.provider.Settings

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.compareTo
import io.dcloud.uts.indexOf
import io.dcloud.uts.substring
import io.dcloud.uts.toLowerCase

// Android 平台 OAID（廠商廣告識別碼）兜底。
// - 荣耀设备走 com.hihonor.ads.identifier.AdvertisingIdClient
// - 华为设备走 com.huawei.hms.ads.identifier.AdvertisingIdClient

val getAndroidIdFromNative = fun(): String {
	var androidId = ""
	try {
		// The `!!` throws when no activity is available; the catch turns that, like any other
		// failure, into an empty string.
		val app = UTSAndroid.getUniActivity()!!
		val resolver = app.getContentResolver()
		val value = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID)
		// A null from secure settings leaves the empty default in place.
		if (value != null) {
			androidId = value
		}
	} catch (e: Throwable) {
		androidId = ""
	}
	return androidId
}

// iOS 兜底在 Android 上固定返回空值。
val getIDFVFromNative = fun(): String {
	return ""
}

/**
 * Ignores both arguments and always yields an empty string on Android.
 */
val getOrCreateKeychainUUIDFromNative = { _: String, _: String -> "" }

val getOAIDFromNative = fun(options: NativeOAIDOptions) {
	// The caller's flag must be exactly true, so null counts as refused, and the host's own
	// consent check must also pass. A refusal calls fail and complete directly on the caller's
	// thread, not through the main dispatcher.
	if (options.privacy_agreed != true || !isNativePrivacyAgreed()) {
		val deniedResult = makeOAIDResult("", "none", "privacy_not_agreed", "")
		options.fail?.invoke(deniedResult)
		options.complete?.invoke(deniedResult)
		return
	}
	// Vendor SDK calls run off the main thread. A missing app context or any throw becomes an
	// "exception" result, so the callbacks still fire.
	UTSAndroid.getDispatcher("io").async({ _ ->
		var result: NativeOAIDResult
		try {
			val appContext = UTSAndroid.getAppContext()!!
			result = readVendorOAID(appContext, options)
		} catch (error: Throwable) {
			result = makeOAIDResult("", "none", "exception", formatThrowable(error))
		}
		dispatchOAIDResult(options, result)
	}, null)
}

// iOS Apple Attribution Token 在 Android 上固定返回空值。
val getAppleAttributionTokenFromNative = fun(): String {
	return ""
}

fun dispatchOAIDResult(options: NativeOAIDOptions, result: NativeOAIDResult) {
	UTSAndroid.getDispatcher("main").async({ _ ->
		if (result.status == "success") {
			options.success?.invoke(result)
		} else {
			options.fail?.invoke(result)
		}
		options.complete?.invoke(result)
	}, null)
}

fun isNativePrivacyAgreed(): Boolean {
	try {
		// A throw from the host consent check is treated as not agreed.
		return UTSAndroid.isPrivacyAgree()
	} catch (e: Throwable) {
		return false
	}
}

fun readVendorOAID(context: Context, options: NativeOAIDOptions): NativeOAIDResult {
	// Caller hints and Build values are lowercased and joined, then matched by substring. For
	// example, channel "honor_store" selects the Honor path whatever the device brand.
	val fingerprint = "${lowerText(options.brand)} ${lowerText(options.manufacturer)} ${lowerText(options.channel)} ${lowerText(Build.BRAND)} ${lowerText(Build.MANUFACTURER)}"
	val isHONOR = fingerprint.indexOf("honor") >= 0
	val isHuawei = fingerprint.indexOf("huawei") >= 0
	if (isHONOR) {
		// 荣耀优先走荣耀 SDK，失败后再尝试华为 HMS。
		val honorResult = readHonorOAID(context)
		if (honorResult.status == "success") { return honorResult }
		val huaweiResult = readHuaweiOAID(context)
		if (huaweiResult.status == "success") { return huaweiResult }
		// Huawei's failure wins unless it was merely "unsupported". Honor "unsupported" plus
		// Huawei "exception" returns the exception, while two "unsupported" results return
		// Honor's.
		return if (huaweiResult.status != "unsupported") { huaweiResult } else { honorResult }
	}
	// Honor is tested first, so a fingerprint containing both words takes the Honor path.
	if (isHuawei) {
		return readHuaweiOAID(context)
	}
	return makeOAIDResult("", "none", "unsupported", "not_honor_or_huawei_device")
}

fun readHonorOAID(context: Context): NativeOAIDResult {
	try {
		// Unavailability is reported as "unsupported" before any fetch, which lets readVendorOAID
		// fall through to Huawei.
		if (!com.hihonor.ads.identifier.AdvertisingIdClient.isAdvertisingIdAvailable(context)) {
			return makeOAIDResult("", "honor_sdk", "unsupported", "honor_ads_identifier_unavailable")
		}
		val info = com.hihonor.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context)
			?: return makeOAIDResult("", "honor_sdk", "empty", "honor_ads_identifier_info_empty")
		val value = normalizeIdentifier(info.id)
		val isLimited = info.isLimit
		// The limited-tracking flag is attached to both success and empty results.
		if (value.length > 0) {
			return makeOAIDResultWithLimited(value, "honor_sdk", "success", "", isLimited)
		}
		return makeOAIDResultWithLimited("", "honor_sdk", "empty", "honor_ads_identifier_empty", isLimited)
	} catch (error: Throwable) {
		return makeOAIDResult("", "honor_sdk", "exception", formatThrowable(error))
	}
}

fun readHuaweiOAID(context: Context): NativeOAIDResult {
	try {
		if (!com.huawei.hms.ads.identifier.AdvertisingIdClient.isAdvertisingIdAvailable(context)) {
			return makeOAIDResult("", "huawei_hms", "unsupported", "huawei_ads_identifier_unavailable")
		}
		val info = com.huawei.hms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context)
			?: return makeOAIDResult("", "huawei_hms", "empty", "huawei_ads_identifier_info_empty")
		val value = normalizeIdentifier(info.getId())
		val isLimited = info.isLimitAdTrackingEnabled()
		if (value.length > 0) {
			return makeOAIDResultWithLimited(value, "huawei_hms", "success", "", isLimited)
		}
		return makeOAIDResultWithLimited("", "huawei_hms", "empty", "huawei_ads_identifier_empty", isLimited)
	} catch (error: Throwable) {
		return makeOAIDResult("", "huawei_hms", "exception", formatThrowable(error))
	}
}

fun makeOAIDResult(value: String, source: String, status: String, errorMessage: String): NativeOAIDResult {
	return NativeOAIDResult(value = value, source = source, status = status, error_message = errorMessage)
}

fun makeOAIDResultWithLimited(value: String, source: String, status: String, errorMessage: String, isLimited: Boolean): NativeOAIDResult {
	val result = makeOAIDResult(value, source, status, errorMessage)
	result.is_limited_ad_tracking = isLimited
	return result
}

/**
 * Trims the value and maps placeholder strings, compared case-insensitively, to empty, so they
 * count as "empty" rather than "success".
 */
fun normalizeIdentifier(value: String?): String {
	if (value == null) { return "" }
	val text = value.trim()
	if (text.length <= 0) { return "" }
	if (text.toLowerCase() == "undefined") { return "" }
	if (text.toLowerCase() == "unknown") { return "" }
	if (text.toLowerCase() == "null") { return "" }
	if (text.toLowerCase() == "00000000-0000-0000-0000-000000000000") { return "" }
	return text
}

fun lowerText(value: String?): String {
	if (value == null) { return "" }
	return value.toLowerCase()
}

fun formatThrowable(error: Any): String {
	val message = error.toString()
	// Caps messages at 300 characters; a 450-character message keeps only its first 300.
	if (message.length > 300) {
		return message.substring(0, 300)
	}
	return message
}

fun getAndroidIdFromNativeByJs(): String {
  return getAndroidIdFromNative();
}

fun getIDFVFromNativeByJs(): String {
  return getIDFVFromNative();
}

fun getOrCreateKeychainUUIDFromNativeByJs(service: String, account: String): String {
  return getOrCreateKeychainUUIDFromNative(service, account);
}

fun getOAIDFromNativeByJs(options: NativeOAIDOptionsJSONObject) {
	// Each wrapper reads the JSON callback at call time and skips it when absent.
	getOAIDFromNative(NativeOAIDOptions(options.privacy_agreed, options.brand, options.manufacturer, options.channel, { result: NativeOAIDResult ->
		val cb = options.success;
		if (cb != null) {
			cb.invoke(result);
		}
	}, { result: NativeOAIDResult ->
		val cb = options.fail;
		if (cb != null) {
			cb.invoke(result);
		}
	}, { result: NativeOAIDResult ->
		val cb = options.complete;
		if (cb != null) {
			cb.invoke(result);
		}
	}));
}

fun getAppleAttributionTokenFromNativeByJs(): String {
  return getAppleAttributionTokenFromNative();
}
