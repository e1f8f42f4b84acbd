/*
 * Holds options for choosing a file: a nullable maxFileSizeBytes and optional success, fail and
 * complete callbacks.
 */
package uts.sdk.modules.srFileChoose

import io.dcloud.uts.UTSObject

open class ChooseFileOptions(
    open var maxFileSizeBytes: Number? = null,
    open var success: ((res: ChooseFileResult) -> Unit)? = null,
    open var fail: ((res: ChooseFileFail) -> Unit)? = null,
    open var complete: ((res: Any) -> Unit)? = null
) : UTSObject()
