/*
 * Result handed to init callbacks; makeResult fills platform with android.
 */
package uts.sdk.modules.meloClsNative

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class NativeClsResult(
	@JsonNotNull
	var success: Boolean = false,
	@JsonNotNull
	var status: String,
	@JsonNotNull
	var platform: String,
	@JsonNotNull
	var error_message: String
) : UTSObject()
