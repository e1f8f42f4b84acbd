/*
 * Success payload for GalleryMediaOptions.success: a message, the GalleryMediaFile list, and a
 * type string.
 */
package uts.sdk.modules.srFileChoose

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class GalleryMediaResult(
    @JsonNotNull
    open var errMsg: String,
    @JsonNotNull
    open var tempFiles: UTSArray<GalleryMediaFile>,
    @JsonNotNull
    open var type: String
) : UTSObject()
