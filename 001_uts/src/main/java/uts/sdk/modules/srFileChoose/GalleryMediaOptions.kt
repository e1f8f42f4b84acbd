/*
 * Options for a gallery pick: count must be given, while success, fail and complete default to
 * null.
 */
package uts.sdk.modules.srFileChoose

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class GalleryMediaOptions(
    @JsonNotNull
    open var count: Number,
    open var success: ((res: GalleryMediaResult) -> Unit)? = null,
    open var fail: ((res: GalleryMediaFail) -> Unit)? = null,
    open var complete: ((res: Any) -> Unit)? = null
) : UTSObject()
