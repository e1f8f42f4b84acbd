/*
 * Typed verify options: the required result plus optional success, fail and complete callbacks,
 * each taking a MeloPublicFileResult.
 */
package uts.sdk.modules.meloFileExport

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MeloPublicFileVerifyOptions(@JsonNotNull var result: MeloPublicFileResult, var success: ((result: MeloPublicFileResult) -> Unit)? = null, var fail: ((result: MeloPublicFileResult) -> Unit)? = null, var complete: ((result: MeloPublicFileResult) -> Unit)? = null) : UTSObject()
