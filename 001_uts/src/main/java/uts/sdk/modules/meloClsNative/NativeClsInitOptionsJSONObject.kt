/*
 * Init options as received from JS; initNativeClsLoggerByJs copies these fields and wraps the
 * callbacks into NativeClsInitOptions.
 */
package uts.sdk.modules.meloClsNative

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class NativeClsInitOptionsJSONObject : UTSJSONObject() {
	lateinit var endpoint: String

	lateinit var topic_id: String

	lateinit var tmp_secret_id: String

	lateinit var tmp_secret_key: String

	lateinit var session_token: String

	var privacy_agreed: Boolean? = null

	var success: UTSCallback? = null

	var fail: UTSCallback? = null

	var complete: UTSCallback? = null
}
