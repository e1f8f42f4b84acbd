/*
 * Parameter holder for a text overlay request, built on UTSObject; every field is an open var, so
 * a subclass may override it.
 */
package uts.sdk.modules.meloLiteFfmpeg

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class LiteTextOverlayOptions(
    @JsonNotNull
    open var text: String,
    @JsonNotNull
    open var outputPath: String,
    @JsonNotNull
    open var width: Number,
    @JsonNotNull
    open var height: Number,
    @JsonNotNull
    open var maxFontSize: Number,
    open var minFontSize: Number? = null,
    open var color: String? = null,
    open var bold: Boolean? = null,
    open var shadow: Boolean? = null,
    open var success: ((result: LiteTextOverlayResult) -> Unit)? = null,
    open var fail: ((error: LiteFfmpegFail) -> Unit)? = null,
    open var complete: ((data: Any?) -> Unit)? = null
) : UTSObject()
