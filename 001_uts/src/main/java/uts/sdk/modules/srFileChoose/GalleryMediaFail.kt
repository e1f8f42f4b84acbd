/*
 * Failure payload passed to GalleryMediaOptions.fail, with a message and numeric code.
 */
package uts.sdk.modules.srFileChoose

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class GalleryMediaFail(
    @JsonNotNull
    open var errMsg: String,
    @JsonNotNull
    open var errCode: Number
) : UTSObject()
