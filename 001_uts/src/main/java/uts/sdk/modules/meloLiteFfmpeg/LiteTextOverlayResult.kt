/*
 * Result object holding a single filePath string, which @JsonNotNull marks as required.
 */
package uts.sdk.modules.meloLiteFfmpeg

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class LiteTextOverlayResult (
    @JsonNotNull
    open var filePath: String
) : UTSObject()
