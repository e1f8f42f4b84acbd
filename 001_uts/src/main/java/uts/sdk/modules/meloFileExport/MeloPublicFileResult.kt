/*
 * Outcome record passed to callbacks and back into open, share and verify. Native replies fill it
 * through parseResult, and errors through failureResult.
 */
package uts.sdk.modules.meloFileExport

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * share_title is null from both builders and is set only by a JS caller, and numbers are 0 when
 * absent.
 */
open class MeloPublicFileResult(
    open var share_title: String? = null,
    @JsonNotNull
    open var success: Boolean = false,
    @JsonNotNull
    open var status: String,
    @JsonNotNull
    open var content_uri: String,
    @JsonNotNull
    open var display_name: String,
    @JsonNotNull
    open var mime_type: String,
    @JsonNotNull
    open var collection: String,
    @JsonNotNull
    open var relative_path: String,
    @JsonNotNull
    open var bytes_written: Number,
    @JsonNotNull
    open var file_md5: String,
    @JsonNotNull
    open var http_status: Number,
    @JsonNotNull
    open var error_code: String,
    @JsonNotNull
    open var error_message: String
) : UTSObject()
