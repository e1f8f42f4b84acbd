/*
 * Describes one gallery item by tempFilePath, name, size and fileType; GalleryMediaResult lists
 * these in tempFiles.
 */
package uts.sdk.modules.srFileChoose

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class GalleryMediaFile(
    @JsonNotNull
    open var tempFilePath: String,
    @JsonNotNull
    open var name: String,
    @JsonNotNull
    open var size: Number,
    @JsonNotNull
    open var fileType: String
) : UTSObject()
