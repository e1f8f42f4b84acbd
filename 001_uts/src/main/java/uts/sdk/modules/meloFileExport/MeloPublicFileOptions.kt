/*
 * Typed argument set for saveMeloPublicFile. The fields marked JsonNotNull are required, and only
 * one of url, local_path or text_content is used per call.
 */
package uts.sdk.modules.meloFileExport

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Callbacks receive results on the main dispatcher.
 */
open class MeloPublicFileOptions(
    @JsonNotNull
    open var task_id: String,
    open var url: String? = null,
    open var fallback_url: String? = null,
    open var local_path: String? = null,
    open var text_content: String? = null,
    @JsonNotNull
    open var display_name: String,
    @JsonNotNull
    open var mime_type: String,
    @JsonNotNull
    open var collection: String,
    open var notice: Boolean? = null,
    open var success: ((result: MeloPublicFileResult) -> Unit)? = null,
    open var fail: ((result: MeloPublicFileResult) -> Unit)? = null,
    open var complete: ((result: MeloPublicFileResult) -> Unit)? = null
) : UTSObject()
