/*
 * Mirrors ChooseFileOptions field by field on a UTSJSONObject, keeping each callback as a nullable
 * UTSCallback instead of a typed function.
 */
package uts.sdk.modules.srFileChoose

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class ChooseFileOptionsJSONObject : UTSJSONObject() {
    open var maxFileSizeBytes: Number? = null
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
}
