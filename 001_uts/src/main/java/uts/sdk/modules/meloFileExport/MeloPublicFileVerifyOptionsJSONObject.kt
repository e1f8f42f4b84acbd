/*
 * JSON-object counterpart of the verify options, with the three callbacks held as nullable
 * UTSCallback values.
 */
package uts.sdk.modules.meloFileExport

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class MeloPublicFileVerifyOptionsJSONObject : UTSJSONObject() {
    lateinit var result: MeloPublicFileResult
    var success: UTSCallback? = null
    var fail: UTSCallback? = null
    var complete: UTSCallback? = null
}
