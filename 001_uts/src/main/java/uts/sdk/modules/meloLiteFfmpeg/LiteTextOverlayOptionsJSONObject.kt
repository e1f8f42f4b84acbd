/*
 * Untyped JSON counterpart of LiteTextOverlayOptions, with the same fields on a UTSJSONObject and
 * each callback held as a UTSCallback.
 */
package uts.sdk.modules.meloLiteFfmpeg

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

public open class LiteTextOverlayOptionsJSONObject : UTSJSONObject() {
    /**
     * The five lateinit fields have no default, so reading one before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    open lateinit var text: String
    open lateinit var outputPath: String
    open lateinit var width: Number
    open lateinit var height: Number
    open lateinit var maxFontSize: Number
    open var minFontSize: Number? = null
    open var color: String? = null
    open var bold: Boolean? = null
    open var shadow: Boolean? = null
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
}
