/*
 * Backs a file and gallery picker on Android, and also reads files as Base64 and audio durations.
 * Each picker starts a system activity, waits for its result through a UTSAndroid activity-result
 * listener, and then reports back by calling fail or success, followed by complete with the same
 * object. The gallery path hands launching and reading to MediaPicker. It reads on the "io"
 * dispatcher and parses the JSON text on "main". The module-level galleryMediaBusy and
 * galleryResultListener allow only one gallery request to be pending at a time. The ByJs functions
 * adapt JSON option objects to the typed option classes.
 */
package uts.sdk.modules.srFileChoose

import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64

import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.plus

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream

val UniErrorSubject = "uts-api"

/**
 * Set true when a gallery request starts. It is cleared only on the main dispatcher after the
 * result is handled, or when launching throws. While it is true, new gallery calls fail at once
 * with 1101010.
 */
var galleryMediaBusy = false
/**
 * Keeps the registered gallery listener so the result handler or the launch-failure path can
 * unregister it.
 */
var galleryResultListener: ((Int, Int, Intent?) -> Unit)? = null

/**
 * Messages for the two codes that chooseFileFromModule reports: 9010001 for cancel or any
 * processing failure, and 9010002 when the size limit is exceeded.
 */
val ChooseFileErrors: Map<Number, String> = Map(_uA(
    _uA(9010001, "File selection canceled or failed"),
    _uA(9010002, "File too large")
))

val chooseGalleryMediaFromModule = fun (options: GalleryMediaOptions) {
    // Calls fail before complete, the same order the success path uses.
    fun emitFail(errMsg: String, errCode: Number) {
        val err = GalleryMediaFail(errMsg, errCode);
        options.fail?.invoke(err);
        options.complete?.invoke(err);
    }

    val activity = UTSAndroid.getUniActivity();
    // Each of these cases fails without setting the busy flag or registering a listener, so a
    // later call can still proceed.
    if(activity == null || galleryMediaBusy || options.count <= 0) {
        emitFail("chooseMedia:fail gallery unavailable or busy", 1101010);
        return
    }
    galleryMediaBusy = true;
    // The count is clamped to a whole number no greater than nine. For example, 3.7 floors to 3
    // and min(9, 3) is 3, while 20 becomes 9.
    val count = Math.min(9, Math.floor(options.count)).toInt();
    val listener = fun (requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for other request codes pass through and leave this listener registered.
        if(requestCode != MediaPicker.REQUEST_CODE) {
            return
        }
        // The listener is unregistered before the background work, so the same result cannot be
        // handled twice.
        UTSAndroid.offAppActivityResult(galleryResultListener)
        galleryResultListener = null
        UTSAndroid.getDispatcher("io").async(fun(param: Any?) {
            var resultText: String;
            try {
                // MediaPicker returns its outcome as JSON text. Any throw is replaced by a fixed
                // failure JSON, so the main-thread step always has text to parse.
                resultText = MediaPicker.readResult(activity, resultCode, data, count)
            } catch (e: Throwable) {
                resultText = "{\"errMsg\":\"chooseMedia:fail read gallery media\",\"errCode\":1101010}"
            }
            UTSAndroid.getDispatcher("main").async(fun(param: Any?) {
                // The busy flag is cleared before any callback runs, so a success or fail callback
                // may start a new gallery request.
                galleryMediaBusy = false;
                val result = JSON.parseObject(resultText);
                val errMsg = result?.getString("errMsg") ?: "chooseMedia:fail invalid gallery result"
                // Only an exact "chooseMedia:ok" counts as success. A missing errMsg becomes the
                // default message, and a missing errCode becomes 1101010.
                if(result == null || errMsg != "chooseMedia:ok") {
                    emitFail(errMsg, result?.getNumber("errCode") ?: 1101010);
                    return
                }
                val tempFilesValue = result.getArray<UTSJSONObject>("tempFiles");
                val tempFiles = UTSArray<GalleryMediaFile>();
                // A missing tempFiles array yields an empty list rather than a failure. Missing
                // fields default to an empty path and name, size 0 and fileType "image".
                for(item in tempFilesValue ?: UTSArray<UTSJSONObject>()) {
                    tempFiles.push(GalleryMediaFile(
                        tempFilePath = item.getString("tempFilePath") ?: "",
                        name = item.getString("name") ?: "",
                        size = item.getNumber("size") ?: 0,
                        fileType = item.getString("fileType") ?: "image"
                    ))
                }
                val success = GalleryMediaResult(
                    errMsg = errMsg,
                    tempFiles = tempFiles,
                    type = result.getString("type") ?: ""
                );
                options.success?.invoke(success);
                options.complete?.invoke(success);
            }, null);
        }, null);
    }
    // The listener is registered before launching so the picker's result reaches it.
    galleryResultListener = listener
    UTSAndroid.onAppActivityResult(listener)
    try {
        MediaPicker.launch(activity, count)
    } catch (e: Throwable) {
        // If launching throws, the registration and the busy flag are undone so the next call is
        // not blocked.
        UTSAndroid.offAppActivityResult(listener)
        galleryResultListener = null
        galleryMediaBusy = false
        emitFail("chooseMedia:fail open gallery", 1101010);
    }
}

val callbackMap: Map<Number, ChooseFileOptions> = Map();

val chooseFileFromModule = fun (options: ChooseFileOptions) {
    // A maxBytes of 0, which is also the value when the option is null, turns off the size check
    // further down.
    val maxBytes: Number = options.maxFileSizeBytes ?: 0;

    val activity = UTSAndroid.getUniActivity();
    if(activity == null) {
        val failObject = ChooseFileFailImpl(9010001);
        options.fail?.invoke(failObject);
        options.complete?.invoke(failObject);
        return
    }
    // Any MIME type is accepted, but only openable documents, so the returned URI can be read as a
    // stream. Request code 100 must match the check in the listener.
    val intent = Intent(Intent.ACTION_GET_CONTENT);
    intent.setType("*/*");
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    activity.startActivityForResult(intent, 100);

    // lateinit lets the lambda refer to itself so it can unregister itself from inside.
    lateinit var listener: (Int, Int, Intent?) -> Unit
    listener = fun (requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result with code 100 ends by unregistering the listener. The early returns
        // unregister on their own because returning skips the call at the end.
        if(requestCode == 100) {
            if(resultCode == Activity.RESULT_OK) {
                val uri = data?.getData();
                if(uri != null) {
                    var filePath: String = uri.toString();
                    var fileSize: Number = 0;
                    var fileName: String = "";
                    try {
                        val uniActivity = UTSAndroid.getUniActivity()!!;
                        val contentResolver = uniActivity.getContentResolver()!!;
                        // Only the display name and size columns are requested.
                        val cursor = contentResolver.query(uri, _uA(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE).toTypedArray(), null, null, null);

                        // If the cursor is null or empty, the name stays "" and the size stays 0.
                        // The size limit then never triggers, and the cached copy is named
                        // "selected_file".
                        if(cursor != null && cursor.moveToFirst()) {
                            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);

                            // 获取文件名
                            fileName = cursor.getString(nameIndex);

                            // 获取文件大小
                            fileSize = if(sizeIndex != -1) {
                                cursor.getLong(sizeIndex)
                            } else {
                                // 备用方案：通过InputStream读取文件大小
                                var inputStream: InputStream? = null;
                                // When there is no SIZE column, the fallback counts the bytes by
                                // reading the whole stream in 1024-byte chunks. For example, a
                                // 2500-byte file reads 1024, 1024 and 452 bytes. Any failure
                                // yields 0, which passes the size check.
                                try {
                                    inputStream = contentResolver.openInputStream(uri)!!;
                                    var totalSize: Number = 0;
                                    val buffer = ByteArray(1024);
                                    while(true) {
                                        val bytesRead = inputStream.read(buffer);
                                        if(bytesRead == -1) {
                                            break
                                        }
                                        totalSize = totalSize + bytesRead;
                                    }
                                    totalSize
                                } catch (e: Throwable) {
                                    console.error("Failed to calculate file size via InputStream:", e);
                                    0
                                } finally {
                                    inputStream?.close();
                                }
                            }
                            console.log("File Size:" + fileSize + " bytes");
                        }
                        cursor?.close();

                        // For example, with maxBytes 1048576 and fileSize 2000000, the call fails
                        // with 9010002 before anything is copied.
                        if(maxBytes > 0 && fileSize > maxBytes) {
                            val failObject = ChooseFileFailImpl(9010002);
                            options.fail?.invoke(failObject);
                            options.complete?.invoke(failObject);
                            UTSAndroid.offAppActivityResult(listener);
                            return
                        }

                        // content:// 文件复制到缓存目录后再返回路径
                        var isTemp: Boolean = false;
                        if(filePath.startsWith("content://")) {
                            // 获取应用缓存目录
                            val cacheDir = uniActivity.getCacheDir();
                            // File(fileName).getName() drops any directory part of the display
                            // name, so the copy lands directly in the cache directory. An existing
                            // file with the same name there is overwritten.
                            val destinationFile = File(cacheDir, if(fileName.length > 0) File(fileName).getName() else "selected_file");

                            try {
                                val inputStream = contentResolver.openInputStream(uri);
                                if(inputStream == null) {
                                    console.error("Failed to open input stream");
                                    val failObject = ChooseFileFailImpl(9010001);
                                    options.fail?.invoke(failObject);
                                    options.complete?.invoke(failObject);
                                    UTSAndroid.offAppActivityResult(listener);
                                    return
                                }
                                // use closes both streams even when the copy throws partway.
                                inputStream.use { FileOutputStream(destinationFile).use { outputStream ->
                                    val buffer = ByteArray(8192);
                                    var bytesRead = inputStream.read(buffer);
                                    while(bytesRead != -1) {
                                        outputStream.write(buffer, 0, bytesRead);
                                        bytesRead = inputStream.read(buffer);
                                    }
                                } }
                                // The returned path points to the cache copy, and temporaryCopy
                                // tells the caller that it is a copy.
                                filePath = destinationFile.getAbsolutePath();
                                isTemp = true;
                            } catch (e: Throwable) {
                                console.error("Failed to copy selected file to cache");
                                // 删除可能已创建的不完整文件
                                if(destinationFile.exists()) {
                                    destinationFile.delete();
                                }
                                val failObject = ChooseFileFailImpl(9010001);
                                options.fail?.invoke(failObject);
                                options.complete?.invoke(failObject);
                                UTSAndroid.offAppActivityResult(listener);
                                return
                            }
                        }

                        // size is the value measured before copying, not the length of the cached
                        // copy.
                        val result = ChooseFileResult(
                            size = fileSize,
                            path = filePath,
                            name = fileName,
                            temporaryCopy = isTemp
                        );

                        // 调用成功回调
                        options.success?.invoke(result);
                        options.complete?.invoke(result);
                    } catch (e: Throwable) {
                        // Any throw during processing reports 9010001, including a null activity
                        // hitting !! or a missing name column. Execution then reaches the
                        // unregister call at the end.
                        console.error("Failed to process selected file");
                        val failObject = ChooseFileFailImpl(9010001);
                        options.fail?.invoke(failObject);
                        options.complete?.invoke(failObject);
                    }
                } else {
                    val failObject = ChooseFileFailImpl(9010001);
                    options.fail?.invoke(failObject);
                    options.complete?.invoke(failObject);
                }
            } else {
                console.log("User canceled or failed");
                val failObject = ChooseFileFailImpl(9010001);
                options.fail?.invoke(failObject);
                options.complete?.invoke(failObject);
            }

            // 解除监听
            UTSAndroid.offAppActivityResult(listener);
        }
    }
    UTSAndroid.onAppActivityResult(listener);
}

val readFileFromModule = fun (filePath: String): String? {
    var inputStream: InputStream? = null;

    try {
        // 判断是 content:// 还是 file:// 或普通路径
        if(filePath.startsWith("content://")) {
            val activity = UTSAndroid.getUniActivity();
            val contentResolver = activity!!.getContentResolver();
            val uri = Uri.parse(filePath);
            inputStream = contentResolver.openInputStream(uri);
        } else {
            val path = if(filePath.startsWith("file://")) filePath.substring(7) else filePath;
            val file = File(path);
            if(!file.exists()) {
                console.error("Local file does not exist");
                return null
            }
            inputStream = FileInputStream(file);
        }

        // openInputStream on a content URI may return null, which is reported as null here.
        if(inputStream == null) {
            console.error("Unable to open local file stream");
            return null
        }

        val byteStream = ByteArrayOutputStream();
        val buffer = ByteArray(8192);
        var bytesRead = inputStream.read(buffer);
        while(bytesRead != -1) {
            byteStream.write(buffer, 0, bytesRead);
            bytesRead = inputStream.read(buffer);
        }

        val fileBytes = byteStream.toByteArray();
        byteStream.close();

        return Base64.encodeToString(fileBytes, Base64.NO_WRAP)
    } catch (e: Throwable) {
        console.error("Failed to read local file");
        return null
    } finally {
        // Close failures are swallowed so they cannot replace the returned value.
        try {
            inputStream?.close();
        } catch (ignored: Throwable) {
        }
    }
}

val readAudioDurationFromModule = fun (filePath: String?): Number {
    val normalized = (filePath ?: "").trim();
    if(normalized.length == 0) {
        return 0
    }
    val retriever = MediaMetadataRetriever();
    try {
        if(normalized.startsWith("content://")) {
            val activity = UTSAndroid.getUniActivity();
            retriever.setDataSource(activity!!, Uri.parse(normalized))
        } else {
            val path = if(normalized.startsWith("file://")) normalized.substring(7) else normalized;
            retriever.setDataSource(path)
        }
        val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if(duration == null) {
            return 0
        }
        // A non-numeric metadata string throws here and ends in the catch, which returns 0.
        val durationMs = duration.toDouble();
        return if(durationMs > 0) {
            durationMs
        } else {
            0
        }
    } catch (e: Throwable) {
        console.error("Read audio duration failed:", e);
        return 0
    } finally {
        try {
            // The retriever is released on every path, and a failing release is ignored so it does
            // not hide the result.
            retriever.release();
        } catch (ignored: Throwable) {
        }
    }
}

/**
 * Returns false when there is no activity. Otherwise it returns whatever MediaPicker decides for
 * that activity.
 */
fun shouldUseGalleryFallbackFromModule(): Boolean {
    val activity = UTSAndroid.getUniActivity();
    return activity != null && MediaPicker.needsGalleryFallback(activity)
}

fun shouldUseGalleryFallbackFromModuleByJs(): Boolean {
    return shouldUseGalleryFallbackFromModule()
}

/**
 * Forwards count and wraps each callback, so a callback missing on the JS side is simply skipped.
 */
fun chooseGalleryMediaFromModuleByJs(options: GalleryMediaOptionsJSONObject) {
    chooseGalleryMediaFromModule(GalleryMediaOptions(
        count = options.count,
        success = fun(result: GalleryMediaResult) {
            options.success?.invoke(result)
        },
        fail = fun(error: GalleryMediaFail) {
            options.fail?.invoke(error)
        },
        complete = fun(res: Any) {
            options.complete?.invoke(res)
        }
    ))
}

fun readAudioDurationFromModuleByJs(path: String): Number {
    return readAudioDurationFromModule(path)
}

/**
 * Passes maxFileSizeBytes through unchanged, so a null limit also turns the size check off.
 */
fun chooseFileFromModuleByJs(options: ChooseFileOptionsJSONObject) {
    chooseFileFromModule(ChooseFileOptions(
        maxFileSizeBytes = options.maxFileSizeBytes,
        success = fun(result: ChooseFileResult) {
            options.success?.invoke(result)
        },
        fail = fun(error: ChooseFileFail) {
            options.fail?.invoke(error)
        },
        complete = fun(res: Any) {
            options.complete?.invoke(res)
        }
    ))
}

/**
 * Returns the Base64 text from readFileFromModule unchanged, or null when the read fails.
 */
fun readFileFromModuleByJs(path: String): String? {
    return readFileFromModule(path);
}
