/*
 * Carries a chosen file's size, path and name, plus temporaryCopy, which is false unless passed.
 */
package uts.sdk.modules.srFileChoose

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ChooseFileResult(
    @JsonNotNull
    open var size: Number,
    @JsonNotNull
    open var path: String,
    @JsonNotNull
    open var name: String,
    @JsonNotNull
    open var temporaryCopy: Boolean = false
) : UTSObject()
