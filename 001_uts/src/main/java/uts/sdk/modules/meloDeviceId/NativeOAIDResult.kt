/*
 * Passed to every OAID callback; value is non-empty only on success, and is_limited_ad_tracking
 * stays null unless a vendor SDK returned info.
 */
package uts.sdk.modules.meloDeviceId

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class NativeOAIDResult(
	@JsonNotNull
	open var value: String,
	@JsonNotNull
	open var source: String,
	@JsonNotNull
	open var status: String,
	@JsonNotNull
	open var error_message: String,
	open var is_limited_ad_tracking: Boolean? = null
) : UTSObject()
