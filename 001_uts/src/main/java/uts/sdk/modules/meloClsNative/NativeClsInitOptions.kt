/*
 * Typed init options: five strings that hasRequiredOptions requires to be non-empty, an optional
 * consent flag, and the optional callbacks that dispatch invokes.
 */
package uts.sdk.modules.meloClsNative

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class NativeClsInitOptions(
	@JsonNotNull
	var endpoint: String,
	@JsonNotNull
	var topic_id: String,
	@JsonNotNull
	var tmp_secret_id: String,
	@JsonNotNull
	var tmp_secret_key: String,
	@JsonNotNull
	var session_token: String,
	var privacy_agreed: Boolean? = null,
	var success: ((NativeClsResult) -> Unit)? = null,
	var fail: ((NativeClsResult) -> Unit)? = null,
	var complete: ((NativeClsResult) -> Unit)? = null
) : UTSObject()
