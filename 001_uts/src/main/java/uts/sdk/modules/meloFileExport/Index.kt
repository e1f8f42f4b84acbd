/*
 * Bridges a public-file export API to MeloFileExportNative. Save and verify run the native call on
 * the "io" dispatcher. They turn its JSON reply, or any thrown error, into a MeloPublicFileResult
 * via parseResult or failureResult, then post success or fail and then complete on the "main"
 * dispatcher. Open, share and progress calls run synchronously on the caller's thread. The ByJs
 * functions copy JSON-object arguments into the typed classes before delegating.
 */
package uts.sdk.modules.meloFileExport

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject

/**
 * Returns at once, and results reach only the callbacks. Sources are tried in order: a non-empty
 * url, then a non-empty local_path, then any non-null text_content. So fallback_url alone never
 * downloads, and an empty text_content still saves.
 */
val saveMeloPublicFile: (options: MeloPublicFileOptions) -> Unit = fun(options: MeloPublicFileOptions): Unit {
    UTSAndroid.getDispatcher("io").async({ _ ->
        var result: MeloPublicFileResult
        try {
            val raw: String
            if ((options.url ?: "").length > 0) {
                raw = MeloFileExportNative.downloadToPublic(
                    options.url ?: "",
                    options.fallback_url ?: "",
                    options.display_name,
                    options.mime_type,
                    options.collection,
                    options.task_id
                )
            } else if ((options.local_path ?: "").length > 0) {
                raw = MeloFileExportNative.copyToPublic(
                    options.local_path ?: "",
                    options.display_name,
                    options.mime_type,
                    options.collection,
                    options.task_id
                )
            } else if (options.text_content != null) {
                raw = MeloFileExportNative.saveTextToPublic(
                    options.text_content ?: "",
                    options.display_name,
                    options.mime_type,
                    options.collection,
                    options.task_id
                )
            } else {
                // Thrown so that a missing source takes the catch path. Its message has no "|", so
                // the error code becomes PUBLIC_SAVE_FAILED.
                throw UTSError("缺少下载地址或本地文件内容")
            }
            // A reply that is not a JSON object makes parseResult throw, which the catch also
            // handles.
            result = parseResult(raw)
        } catch (e: Throwable) {
            result = failureResult(e)
        }
        dispatch(options, result)
    }, null)
}

/**
 * Sends the whole result, share_title included, as JSON and returns the native boolean on the
 * caller's thread.
 */
val openMeloPublicFile: (result: MeloPublicFileResult) -> Boolean = fun(result: MeloPublicFileResult): Boolean {
    return MeloFileExportNative.openSavedLocation(JSON.stringify(result))
}

val shareMeloPublicFile: (result: MeloPublicFileResult) -> Boolean = fun(result: MeloPublicFileResult): Boolean {
    return MeloFileExportNative.shareSavedFile(JSON.stringify(result))
}

/**
 * Re-inspects a previously saved file from its result JSON. Threading and callback order match
 * saveMeloPublicFile, with dispatch written inline because the options type differs.
 */
val verifyMeloPublicFile: (options: MeloPublicFileVerifyOptions) -> Unit = fun(options: MeloPublicFileVerifyOptions): Unit {
    UTSAndroid.getDispatcher("io").async({ _ ->
        var result: MeloPublicFileResult
        try {
            result = parseResult(MeloFileExportNative.inspectSavedFile(JSON.stringify(options.result)))
        } catch (e: Throwable) {
            result = failureResult(e)
        }
        UTSAndroid.getDispatcher("main").async({ _ ->
            if (result.success) {
                if (options.success != null) {
                    options.success?.invoke(result)
                }
            } else if (options.fail != null) {
                options.fail?.invoke(result)
            }
            if (options.complete != null) {
                options.complete?.invoke(result)
            }
        }, null)
    }, null)
}

/**
 * Missing keys default to false, empty strings or 0, so a partial reply still yields a result, and
 * share_title is always null. Throws UTSError when raw is not a JSON object.
 */
fun parseResult(raw: String): MeloPublicFileResult {
    val data: UTSJSONObject = JSON.parseObject(raw) ?: throw UTSError("公共文件结果解析失败")
    return MeloPublicFileResult(
        null,
        data.getBoolean("success", false),
        data.getString("status", ""),
        data.getString("content_uri", ""),
        data.getString("display_name", ""),
        data.getString("mime_type", ""),
        data.getString("collection", ""),
        data.getString("relative_path", ""),
        data.getNumber("bytes_written", 0),
        data.getString("file_md5", ""),
        data.getNumber("http_status", 0),
        data.getString("error_code", ""),
        data.getString("error_message", "")
    )
}

// Native errors carry "CODE|message" after the exception class prefix.
fun failureResult(error: Any): MeloPublicFileResult {
    var message = error.toString()
    val marker = message.indexOf("Exception: ")
    if (marker >= 0) {
        // 11 is the length of "Exception: ", so only the text after its first occurrence remains.
        message = message.substring(marker + 11)
    }
    // Requiring separator > 0 means "HTTP_404|Not found" yields code HTTP_404 and message Not
    // found. Text without "|", or starting with it, keeps the whole text as the message under
    // PUBLIC_SAVE_FAILED.
    val separator = message.indexOf("|")
    return MeloPublicFileResult(
        null,
        false,
        "failed",
        "",
        "",
        "",
        "",
        "",
        0,
        "",
        0,
        if (separator > 0) message.substring(0, separator) else "PUBLIC_SAVE_FAILED",
        if (separator > 0) message.substring(separator + 1) else message
    )
}

/**
 * At most one of success or fail runs, chosen by result.success, followed by complete, and all run
 * on the main dispatcher.
 */
fun dispatch(options: MeloPublicFileOptions, result: MeloPublicFileResult): Unit {
    UTSAndroid.getDispatcher("main").async({ _ ->
        if (result.success) {
            if (options.success != null) {
                options.success?.invoke(result)
            }
        } else if (options.fail != null) {
            options.fail?.invoke(result)
        }
        if (options.complete != null) {
            options.complete?.invoke(result)
        }
    }, null)
}

/**
 * Synchronously returns the native progress string for a task_id given to saveMeloPublicFile.
 */
fun getMeloFileProgress(taskId: String): String {
    return MeloFileExportNative.getProgress(taskId)
}

fun clearMeloFileProgress(taskId: String): Unit {
    MeloFileExportNative.clearProgress(taskId)
}

/**
 * Reads the lateinit fields on the caller's thread, so an unset one throws here before any
 * background work starts. Each callback becomes a non-null lambda that forwards to the JS callback
 * only if it is set.
 */
fun saveMeloPublicFileByJs(options: MeloPublicFileOptionsJSONObject): Unit {
    saveMeloPublicFile(
        MeloPublicFileOptions(
            options.task_id,
            options.url,
            options.fallback_url,
            options.local_path,
            options.text_content,
            options.display_name,
            options.mime_type,
            options.collection,
            options.notice,
            fun(result: MeloPublicFileResult) {
                options.success?.invoke(result)
            },
            fun(result: MeloPublicFileResult) {
                options.fail?.invoke(result)
            },
            fun(result: MeloPublicFileResult) {
                options.complete?.invoke(result)
            }
        )
    )
}

/**
 * Copies fields one by one, so a field added to MeloPublicFileResult must also be copied here and
 * in shareMeloPublicFileByJs.
 */
fun openMeloPublicFileByJs(result: MeloPublicFileResultJSONObject): Boolean {
    return openMeloPublicFile(
        MeloPublicFileResult(
            result.share_title,
            result.success,
            result.status,
            result.content_uri,
            result.display_name,
            result.mime_type,
            result.collection,
            result.relative_path,
            result.bytes_written,
            result.file_md5,
            result.http_status,
            result.error_code,
            result.error_message
        )
    )
}

fun shareMeloPublicFileByJs(result: MeloPublicFileResultJSONObject): Boolean {
    return shareMeloPublicFile(
        MeloPublicFileResult(
            result.share_title,
            result.success,
            result.status,
            result.content_uri,
            result.display_name,
            result.mime_type,
            result.collection,
            result.relative_path,
            result.bytes_written,
            result.file_md5,
            result.http_status,
            result.error_code,
            result.error_message
        )
    )
}

fun verifyMeloPublicFileByJs(options: MeloPublicFileVerifyOptionsJSONObject): Unit {
    verifyMeloPublicFile(
        MeloPublicFileVerifyOptions(
            options.result,
            fun(result: MeloPublicFileResult) {
                options.success?.invoke(result)
            },
            fun(result: MeloPublicFileResult) {
                options.fail?.invoke(result)
            },
            fun(result: MeloPublicFileResult) {
                options.complete?.invoke(result)
            }
        )
    )
}

fun getMeloFileProgressByJs(taskId: String): String {
    return getMeloFileProgress(taskId)
}

fun clearMeloFileProgressByJs(taskId: String): Unit {
    clearMeloFileProgress(taskId)
}
