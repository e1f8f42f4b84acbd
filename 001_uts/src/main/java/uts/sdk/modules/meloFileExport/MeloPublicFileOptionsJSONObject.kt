/*
 * Untyped JS-side form of the save options, converted field by field by saveMeloPublicFileByJs.
 */
package uts.sdk.modules.meloFileExport

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class MeloPublicFileOptionsJSONObject : UTSJSONObject() {
    /**
     * Reading an unset lateinit field throws UninitializedPropertyAccessException, and
     * saveMeloPublicFileByJs reads all four.
     */
    open lateinit var task_id: String
    open var url: String? = null
    open var fallback_url: String? = null
    open var local_path: String? = null
    open var text_content: String? = null
    open lateinit var display_name: String
    open lateinit var mime_type: String
    open lateinit var collection: String
    open var notice: Boolean? = null
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
}
