/*
 * Untyped JSON-object form of an export result: file location, MD5 and bytes written, status,
 * error details, HTTP status and an optional share title. Only success and share_title have
 * defaults, and reading any other field before it is set throws.
 */
package uts.sdk.modules.meloFileExport

import io.dcloud.uts.UTSJSONObject

open class MeloPublicFileResultJSONObject : UTSJSONObject() {
    lateinit var collection: String
    lateinit var display_name: String
    lateinit var relative_path: String
    lateinit var content_uri: String
    lateinit var mime_type: String
    lateinit var file_md5: String
    lateinit var bytes_written: Number
    lateinit var status: String
    var success: Boolean = false
    lateinit var error_code: String
    lateinit var error_message: String
    lateinit var http_status: Number
    var share_title: String? = null
}
