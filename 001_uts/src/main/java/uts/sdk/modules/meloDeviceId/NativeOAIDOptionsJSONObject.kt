/*
 * Mirrors NativeOAIDOptions with UTSCallback values; getOAIDFromNativeByJs copies these fields and
 * wraps each callback in a null-checking lambda.
 */
package uts.sdk.modules.meloDeviceId

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class NativeOAIDOptionsJSONObject : UTSJSONObject() {
	open var privacy_agreed: Boolean? = null
	open var brand: String? = null
	open var manufacturer: String? = null
	open var channel: String? = null
	open var success: UTSCallback? = null
	open var fail: UTSCallback? = null
	open var complete: UTSCallback? = null
}
