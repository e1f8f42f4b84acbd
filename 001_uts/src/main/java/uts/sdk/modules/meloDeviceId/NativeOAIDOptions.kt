/*
 * Carries the consent flag, the brand, manufacturer and channel hints used for vendor detection,
 * and the outcome callbacks.
 */
package uts.sdk.modules.meloDeviceId

import io.dcloud.uts.UTSObject

open class NativeOAIDOptions(
	open var privacy_agreed: Boolean? = null,
	open var brand: String? = null,
	open var manufacturer: String? = null,
	open var channel: String? = null,
	open var success: ((NativeOAIDResult) -> Unit)? = null,
	open var fail: ((NativeOAIDResult) -> Unit)? = null,
	open var complete: ((NativeOAIDResult) -> Unit)? = null
) : UTSObject()
