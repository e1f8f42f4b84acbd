/*
 * Mirrors GalleryMediaOptions on a UTSJSONObject, with callbacks held as nullable UTSCallback
 * values.
 */
package uts.sdk.modules.srFileChoose

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class GalleryMediaOptionsJSONObject : UTSJSONObject() {
    /**
     * Reading count before it is assigned throws.
     */
    open lateinit var count: Number
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
}
