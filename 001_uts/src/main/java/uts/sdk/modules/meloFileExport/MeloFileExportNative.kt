/*
 * Saves a remote download, a local file or a text string into the device's public storage, and
 * returns the outcome as a JSON string. Each public save call makes a TransferProgress for its
 * task id and passes an InputStream to writeToPublic. That method cleans the name and picks
 * MediaStore or a plain public directory based on the API level. copyStream then writes the bytes,
 * computes an MD5 and records throttled progress in a shared map that getProgress reads. Failures
 * become IllegalStateException messages in the form "CODE|message", which retry checks and
 * normalizeFailure parse. The saved JSON is later passed back in to share, re-verify or open the
 * file.
 */
package uts.sdk.modules.meloFileExport

import android.app.Activity
import android.content.ClipData
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore

import androidx.core.content.FileProvider

import io.dcloud.uts.UTSAndroid

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import kotlin.jvm.JvmStatic

import org.json.JSONObject

/**
 * Android backend for saving exported files to public storage. Writes go
 * through MediaStore on API 29+ or into the public external directory below that.
 */
object MeloFileExportNative {
  /**
   * The read timeout limits each stall between reads, not the whole download, so a slow but steady
   * transfer can run past 600 s.
   */
  private const val CONNECT_TIMEOUT_MS = 30_000
  private const val READ_TIMEOUT_MS = 600_000
  /**
   * The count is checked before each redirect is followed, so three redirects succeed and a fourth
   * 3xx response fails.
   */
  private const val MAX_REDIRECTS = 3
  /**
   * Maps each task id to its latest progress JSON (bytesWritten, totalBytes, phase). It is a
   * ConcurrentHashMap so getProgress can read it while a transfer writes it from another thread.
   */
  private val progressStates = ConcurrentHashMap<String, String>()

  @JvmStatic
  fun getProgress(taskId: String): String {
    // Returns "{}" before the first update and after the task ends, because every save call clears
    // its entry in finally.
    return progressStates[taskId] ?: "{}"
  }

  @JvmStatic
  fun clearProgress(taskId: String) {
    progressStates.remove(taskId)
  }

  /**
   * Downloads url into public storage and, on a retryable failure, tries fallbackUrl once. Returns
   * the success JSON or throws a coded IllegalStateException.
   */
  @JvmStatic
  fun downloadToPublic(
    url: String,
    fallbackUrl: String,
    displayName: String,
    mimeType: String,
    collection: String,
    taskId: String,
  ): String {
    // Both attempts share one progress object, so a fallback keeps reporting under the same task
    // id.
    val progress = TransferProgress(taskId)
    try {
      progress.update(0L, 0L, "preparing", force = true)
      if (!url.startsWith("http://") && !url.startsWith("https://")) {
        throw IllegalStateException("INVALID_URL|下载地址无效")
      }
      return try {
        downloadOnce(url, displayName, mimeType, collection, progress)
      } catch (error: Throwable) {
        // Falls back only for a different, non-blank URL and a retryable error. For example,
        // HTTP_503 falls back, while HTTP_404 or INVALID_URL is rethrown.
        if (fallbackUrl.isBlank() || fallbackUrl == url || !isRetryableDownloadFailure(error)) {
          throw error
        }
        downloadOnce(fallbackUrl, displayName, mimeType, collection, progress)
      }
    } catch (error: Throwable) {
      // Errors already coded by the inner steps pass through unchanged; anything else is given a
      // code here.
      throw normalizeFailure(error)
    } finally {
      // Runs on success too, so progress is gone once the call returns.
      clearProgress(taskId)
    }
  }

  @JvmStatic
  fun copyToPublic(
    sourcePath: String,
    displayName: String,
    mimeType: String,
    collection: String,
    taskId: String,
  ): String {
    val progress = TransferProgress(taskId)
    try {
      progress.update(0L, 0L, "preparing", force = true)
      val source = File(sourcePath.removePrefix("file://"))
      // Rejects a missing source, a directory or a zero-length file before any public entry is
      // created.
      if (!source.isFile || source.length() <= 0L) {
        throw IllegalStateException("SOURCE_NOT_FOUND|待保存文件不存在或为空")
      }
      // The source length becomes expectedBytes, so verifyLength fails if the file changes size
      // during the copy.
      return source.inputStream().use { input ->
        writeToPublic(
          input = input,
          expectedBytes = source.length(),
          displayName = displayName,
          mimeType = mimeType,
          collection = collection,
          httpStatus = 0,
          progress = progress,
        )
      }
    } catch (error: Throwable) {
      throw normalizeFailure(error)
    } finally {
      clearProgress(taskId)
    }
  }

  @JvmStatic
  fun saveTextToPublic(
    content: String,
    displayName: String,
    mimeType: String,
    collection: String,
    taskId: String,
  ): String {
    val progress = TransferProgress(taskId)
    try {
      progress.update(0L, 0L, "preparing", force = true)
      // expectedBytes counts UTF-8 bytes, not characters. For example, "中" is 3 bytes.
      val bytes = content.toByteArray(StandardCharsets.UTF_8)
      return ByteArrayInputStream(bytes).use { input ->
        writeToPublic(
          input = input,
          expectedBytes = bytes.size.toLong(),
          displayName = displayName,
          mimeType = mimeType,
          collection = collection,
          httpStatus = 0,
          progress = progress,
        )
      }
    } catch (error: Throwable) {
      throw normalizeFailure(error)
    } finally {
      clearProgress(taskId)
    }
  }

  /**
   * Makes one GET against sourceUrl, following redirects by hand, and streams a 2xx body straight
   * into writeToPublic.
   */
  private fun downloadOnce(
    sourceUrl: String,
    displayName: String,
    mimeType: String,
    collection: String,
    progress: TransferProgress,
  ): String {
    var currentUrl = sourceUrl
    var redirectCount = 0
    // Redirects are followed manually so their number stays limited.
    while (true) {
      var connection: HttpURLConnection? = null
      try {
        connection = (URL(currentUrl).openConnection() as HttpURLConnection).apply {
          instanceFollowRedirects = false
          connectTimeout = CONNECT_TIMEOUT_MS
          readTimeout = READ_TIMEOUT_MS
          requestMethod = "GET"
          // Asking for an uncompressed body keeps Content-Length equal to the bytes written, which
          // lets verifyLength check the transfer.
          setRequestProperty("Accept-Encoding", "identity")
        }
        connection.connect()
        val status = connection.responseCode
        // A 3xx response needs a Location header and spare redirect budget; otherwise it fails
        // with an HTTP_<status> code.
        if (status in 300..399) {
          val location = connection.getHeaderField("Location")?.trim().orEmpty()
          if (location.isBlank()) {
            throw IllegalStateException("HTTP_$status|下载失败（HTTP $status）")
          }
          if (redirectCount >= MAX_REDIRECTS) {
            throw IllegalStateException("HTTP_$status|下载重定向次数过多")
          }
          currentUrl = resolveRedirect(currentUrl, location)
          redirectCount += 1
          // The finally block disconnects the redirecting connection before the loop opens the
          // next one.
          continue
        }
        // The HTTP_<status> prefix is what isRetryableDownloadFailure parses to decide whether to
        // fall back.
        if (status !in 200..299) {
          throw IllegalStateException("HTTP_$status|下载失败（HTTP $status）")
        }
        val contentEncoding = connection.getHeaderField("Content-Encoding").orEmpty().lowercase(Locale.ROOT)
        // Content-Length is trusted only for an unencoded body. A missing or invalid header gives
        // 0, a negative one is clamped to 0, and 0 turns off the exact length check.
        val expectedBytes = if (contentEncoding.isBlank() || contentEncoding == "identity") {
          connection.getHeaderField("Content-Length")?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
        } else {
          0L
        }
        // The wrapper turns IOExceptions during reads into NETWORK_ERROR, which counts as
        // retryable.
        return NetworkInputStream(connection.inputStream).use { input ->
          writeToPublic(input, expectedBytes, displayName, mimeType, collection, status, progress)
        }
      } catch (error: SocketTimeoutException) {
        // Connect and read timeouts become TIMEOUT, which also counts as retryable.
        throw IllegalStateException("TIMEOUT|下载超时，请稍后重试", error)
      } finally {
        connection?.disconnect()
      }
    }
  }

  private fun resolveRedirect(baseUrl: String, location: String): String {
    return if (location.startsWith("http://") || location.startsWith("https://")) {
      location
    } else {
      URL(URL(baseUrl), location).toString()
    }
  }

  /**
   * Shared sink for all three save paths. It cleans the name and collection, then writes through
   * MediaStore on API 29+ or directly to a file below that.
   */
  private fun writeToPublic(
    input: InputStream,
    expectedBytes: Long,
    displayName: String,
    mimeType: String,
    collection: String,
    httpStatus: Int,
    progress: TransferProgress,
  ): String {
    val appContext = UTSAndroid.getAppContext()
      ?: throw IllegalStateException("CONTEXT_UNAVAILABLE|无法获取 Android 应用上下文")
    val context = appContext.applicationContext
    val safeName = sanitizeDisplayName(displayName)
    val safeCollection = normalizeCollection(collection)
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      writeWithMediaStore(context!!, input, expectedBytes, safeName, mimeType, safeCollection, httpStatus, progress)
    } else {
      writeLegacyPublicFile(context!!, input, expectedBytes, safeName, mimeType, safeCollection, httpStatus, progress)
    }
  }

  /**
   * Inserts a pending MediaStore row, writes into it, verifies the length, then clears IS_PENDING.
   * The row is deleted if any step fails.
   */
  private fun writeWithMediaStore(
    context: Context,
    input: InputStream,
    expectedBytes: Long,
    displayName: String,
    mimeType: String,
    collection: String,
    httpStatus: Int,
    progress: TransferProgress,
  ): String {
    val resolver = context.contentResolver
    val relativePath = relativePath(collection)
    val collectionUri = collectionUri(collection)
    val values = ContentValues().apply {
      put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
      put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
      put(MediaStore.MediaColumns.RELATIVE_PATH, "$relativePath/")
      // The pending flag keeps the item hidden from other apps until the publish update below.
      put(MediaStore.MediaColumns.IS_PENDING, 1)
    }
    val uri = resolver.insert(collectionUri, values)
      ?: throw IllegalStateException("PUBLIC_CREATE_FAILED|无法创建公共文件")
    try {
      // use closes the output before verification. A null stream becomes PUBLIC_OPEN_FAILED.
      val result = resolver.openOutputStream(uri, "w")?.use { output ->
        copyStream(input, output, expectedBytes, progress, if (httpStatus > 0) "downloading" else "saving")
      } ?: throw IllegalStateException("PUBLIC_OPEN_FAILED|无法写入公共文件")
      // Verification runs before publishing, so a short or empty file is never made visible.
      verifyLength(result.bytes, expectedBytes)
      progress.update(result.bytes, expectedBytes, "publishing", force = true)
      val publishValues = ContentValues().apply {
        put(MediaStore.MediaColumns.IS_PENDING, 0)
      }
      // update returns the affected row count; 0 means the item stayed pending.
      if (resolver.update(uri, publishValues, null, null) <= 0) {
        throw IllegalStateException("PUBLIC_PUBLISH_FAILED|公共文件发布失败")
      }
      return successJson(
        uri = uri.toString(),
        displayName = displayName,
        mimeType = mimeType,
        collection = collection,
        relativePath = "$relativePath/",
        bytesWritten = result.bytes,
        httpStatus = httpStatus,
        fileMd5 = result.md5,
      )
    } catch (error: Throwable) {
      // Deleting the row removes the partial entry. Delete errors are swallowed so the original
      // failure is what gets thrown.
      runCatching { resolver.delete(uri, null, null) }
      throw normalizeFailure(error)
    }
  }

  /**
   * Pre-API-29 path: writes a real file under the external storage root, without overwriting
   * existing files.
   */
  private fun writeLegacyPublicFile(
    context: Context,
    input: InputStream,
    expectedBytes: Long,
    displayName: String,
    mimeType: String,
    collection: String,
    httpStatus: Int,
    progress: TransferProgress,
  ): String {
    val relativePath = relativePath(collection)
    // For example, the "download" collection resolves to <external root>/Download/MELO.
    val directory = File(Environment.getExternalStorageDirectory(), relativePath)
    if (!directory.exists() && !directory.mkdirs()) {
      throw IllegalStateException("PUBLIC_CREATE_FAILED|无法创建公共目录")
    }
    // The name may gain a " (n)" suffix, which is why the result reports target.name instead of
    // the requested name.
    val target = uniqueFile(directory, displayName)
    try {
      val result = target.outputStream().use { output ->
        copyStream(input, output, expectedBytes, progress, if (httpStatus > 0) "downloading" else "saving")
      }
      verifyLength(result.bytes, expectedBytes)
      progress.update(result.bytes, expectedBytes, "publishing", force = true)
      // Only media collections trigger a scan broadcast; downloads are written without one.
      @Suppress("DEPRECATION")
      if (collection != "download") {
        context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(target)))
      }
      return successJson(
        uri = Uri.fromFile(target).toString(),
        displayName = target.name,
        mimeType = mimeType,
        collection = collection,
        relativePath = "$relativePath/",
        bytesWritten = result.bytes,
        httpStatus = httpStatus,
        fileMd5 = result.md5,
      )
    } catch (error: Throwable) {
      // Removes the partial file so a failed save leaves nothing behind.
      runCatching { target.delete() }
      throw normalizeFailure(error)
    }
  }

  /**
   * Copies input to output in 64 KiB chunks while building an MD5 and the byte count. Progress
   * updates within a chunk loop are throttled.
   */
  private fun copyStream(
    input: InputStream,
    output: OutputStream,
    expectedBytes: Long,
    progress: TransferProgress,
    phase: String,
  ): TransferResult {
    // The forced zero update announces the new phase ("downloading" or "saving") immediately.
    progress.update(0L, expectedBytes, phase, force = true)
    val digest = MessageDigest.getInstance("MD5")
    val buffer = ByteArray(64 * 1024)
    var total = 0L
    while (true) {
      val read = input.read(buffer)
      if (read < 0) {
        break
      }
      if (read == 0) {
        continue
      }
      output.write(buffer, 0, read)
      digest.update(buffer, 0, read)
      total += read.toLong()
      progress.update(total, expectedBytes, phase)
    }
    output.flush()
    // Formats each digest byte as two lowercase hex digits, giving 32 characters. Java's Formatter
    // treats a negative Byte as unsigned, so -1 becomes "ff".
    val md5 = digest.digest().joinToString(separator = "") { value -> "%02x".format(value) }
    return TransferResult(bytes = total, md5 = md5)
  }

  /**
   * An empty result always fails. Exact size is checked only when expected is known; for example,
   * expected 1000 and written 998 gives INCOMPLETE_FILE.
   */
  private fun verifyLength(written: Long, expected: Long) {
    if (written <= 0L) {
      throw IllegalStateException("EMPTY_FILE|下载文件为空")
    }
    if (expected > 0L && written != expected) {
      throw IllegalStateException("INCOMPLETE_FILE|文件下载不完整")
    }
  }

  /**
   * Sends the saved file through the system chooser. Returns false on a missing scheme or on any
   * exception, including a failed FileProvider lookup.
   */
  private fun shareSavedFile(activity: Activity, result: JSONObject): Boolean {
    return try {
      var shareUri = Uri.parse(result.optString("content_uri"))
      if (shareUri.scheme.isNullOrBlank()) {
        return false
      }
      // Direct file URIs are turned into FileProvider content URIs so the receiving app can read
      // them. Content URIs are used as they are.
      if (shareUri.scheme == ContentResolver.SCHEME_FILE) {
        val path = shareUri.path ?: throw IllegalArgumentException("缺少文件路径")
        shareUri = FileProvider.getUriForFile(
          activity,
          "${activity.packageName}.dc.fileprovider",
          File(path),
        )
      }
      val mime = result.optString("mime_type").ifBlank { "application/octet-stream" }
      val title = result.optString("display_name").ifBlank { "MELO" }
      val intent = Intent(Intent.ACTION_SEND).apply {
        type = mime
        putExtra(Intent.EXTRA_STREAM, shareUri)
        // The ClipData together with the grant flag carries read permission on the URI to the
        // chosen app.
        clipData = ClipData.newRawUri(title, shareUri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
      val shareTitle = result.optString("share_title").ifBlank { "Share file" }
      activity.startActivity(Intent.createChooser(intent, shareTitle))
      true
    } catch (error: Exception) {
      false
    }
  }

  @JvmStatic
  fun shareSavedFile(resultJson: String): Boolean {
    // Returns false without a current activity or when the JSON does not parse.
    val activity = UTSAndroid.getUniActivity() ?: return false
    val result = runCatching { JSONObject(resultJson) }.getOrNull() ?: return false
    return shareSavedFile(activity, result)
  }

  @JvmStatic
  fun inspectSavedFile(resultJson: String): String {
    val result = runCatching { JSONObject(resultJson) }.getOrElse { JSONObject() }
    return try {
      val context = UTSAndroid.getAppContext()?.applicationContext
        ?: return inspectionFailure(result, "NO_CONTEXT", "无法访问本地文件")
      val uri = Uri.parse(result.optString("content_uri"))
      val expectedBytes = result.optLong("bytes_written", 0L)
      // Stored digests are lowercased to match the lowercase hex from inspectStream.
      val expectedMd5 = result.optString("file_md5").lowercase(Locale.ROOT)
      // Only file and content schemes can be read; any other scheme is reported as INVALID_URI.
      val inspection = when (uri.scheme) {
        ContentResolver.SCHEME_FILE -> {
          val path = uri.path ?: return inspectionFailure(result, "FILE_MISSING", "本地文件不存在")
          val file = File(path)
          if (!file.isFile || !file.canRead()) {
            return inspectionFailure(result, "FILE_MISSING", "本地文件不存在")
          }
          file.inputStream().use { input -> inspectStream(input) }
        }
        ContentResolver.SCHEME_CONTENT -> {
          context.contentResolver.openInputStream(uri)?.use { input ->
            inspectStream(input)
          } ?: return inspectionFailure(result, "FILE_MISSING", "无法读取本地文件")
        }
        else -> return inspectionFailure(result, "INVALID_URI", "本地文件地址无效")
      }
      // Empty files always fail. The size comparison is skipped when the stored size is 0 or
      // missing.
      if (inspection.bytes <= 0L || (expectedBytes > 0L && inspection.bytes != expectedBytes)) {
        return inspectionFailure(result, "FILE_CHANGED", "本地文件大小已变化")
      }
      if (expectedMd5.isNotBlank() && inspection.md5 != expectedMd5) {
        return inspectionFailure(result, "FILE_CHANGED", "本地文件内容已变化")
      }
      // On success the stored size and MD5 are replaced with the measured values, and error fields
      // are reset.
      result.put("success", true)
      result.put("status", "verified")
      result.put("bytes_written", inspection.bytes)
      result.put("file_md5", inspection.md5)
      result.put("error_code", "")
      result.put("error_message", "")
      result.toString()
    } catch (error: Exception) {
      // Any exception while reading becomes FILE_VERIFY_FAILED, using its message if there is one.
      inspectionFailure(result, "FILE_VERIFY_FAILED", error.message ?: "本地文件校验失败")
    }
  }

  /**
   * Mutates and returns the given object, so the original fields such as content_uri survive
   * alongside the error.
   */
  private fun inspectionFailure(
    result: JSONObject,
    code: String,
    message: String,
  ): String {
    result.put("success", false)
    result.put("status", "failed")
    result.put("error_code", code)
    result.put("error_message", message)
    return result.toString()
  }

  @JvmStatic
  fun openSavedLocation(resultJson: String): Boolean {
    val context = UTSAndroid.getAppContext()?.applicationContext ?: return false
    val result = runCatching { JSONObject(resultJson) }.getOrNull() ?: return false
    if (
      listOf("image", "video").contains(result.optString("collection")) &&
      MeloSavedAppDestination.open(context, true, result)
    ) {
      return true
    }
    return MeloSavedAppDestination.open(context, false, result)
  }

  /**
   * Only reached on the API 29+ path. Any collection other than image, video or audio maps to
   * Downloads.
   */
  private fun collectionUri(collection: String): Uri {
    return when (collection) {
      "image" -> MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
      "video" -> MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
      "audio" -> MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
      else -> MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
    }
  }

  /**
   * Images and videos share DCIM/Camera; audio and downloads go into MELO subfolders.
   */
  private fun relativePath(collection: String): String {
    return when (collection) {
      "image" -> "${Environment.DIRECTORY_DCIM}/Camera"
      "video" -> "${Environment.DIRECTORY_DCIM}/Camera"
      "audio" -> "${Environment.DIRECTORY_MUSIC}/MELO"
      else -> "${Environment.DIRECTORY_DOWNLOADS}/MELO"
    }
  }

  /**
   * Case-insensitive. For example, "IMAGE" becomes "image", and an unknown value like "docs"
   * becomes "download".
   */
  private fun normalizeCollection(value: String): String {
    return when (value.lowercase(Locale.ROOT)) {
      "audio", "image", "video", "download" -> value.lowercase(Locale.ROOT)
      else -> "download"
    }
  }

  /**
   * Replaces path separators, reserved characters and control characters with "_", then trims
   * spaces and dots. For example, "a/b:c.mp3" becomes "a_b_c.mp3". A blank result becomes
   * MELO_<millis>.
   */
  private fun sanitizeDisplayName(value: String): String {
    val cleaned = value
      .replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001F]"), "_")
      .trim(' ', '.')
    if (cleaned.isBlank()) {
      return "MELO_${System.currentTimeMillis()}"
    }
    val extensionIndex = cleaned.lastIndexOf('.')
    // Without a usable extension the whole name is cut to 160 characters.
    if (extensionIndex <= 0 || extensionIndex == cleaned.lastIndex) {
      return cleaned.take(160)
    }
    // Keeps at most 20 extension characters and shortens the base so the total stays at 160. A
    // 200-character base with ".mp3" keeps 156 base characters.
    val extension = cleaned.substring(extensionIndex).take(20)
    val name = cleaned.substring(0, extensionIndex).take(160 - extension.length)
    return "$name$extension"
  }

  /**
   * Tries the name as given, then "a (1).mp3", "a (2).mp3", and so on until a file does not exist.
   * A name with no dot gets the suffix at the end.
   */
  private fun uniqueFile(directory: File, requestedName: String): File {
    val first = File(directory, requestedName)
    if (!first.exists()) {
      return first
    }
    val dot = requestedName.lastIndexOf('.')
    val name = if (dot > 0) requestedName.substring(0, dot) else requestedName
    val extension = if (dot > 0) requestedName.substring(dot) else ""
    var index = 1
    var candidate = first
    while (candidate.exists()) {
      candidate = File(directory, "$name ($index)$extension")
      index += 1
    }
    return candidate
  }

  /**
   * Builds the result JSON. Its keys (content_uri, mime_type, collection, bytes_written, file_md5)
   * are read back by share, inspect and open.
   */
  private fun successJson(
    uri: String,
    displayName: String,
    mimeType: String,
    collection: String,
    relativePath: String,
    bytesWritten: Long,
    httpStatus: Int,
    fileMd5: String,
  ): String {
    return JSONObject().apply {
      put("success", true)
      put("status", "saved")
      put("content_uri", uri)
      put("display_name", displayName)
      put("mime_type", mimeType)
      put("collection", collection)
      put("relative_path", relativePath)
      put("bytes_written", bytesWritten)
      put("http_status", httpStatus)
      put("file_md5", fileMd5)
      put("error_code", "")
      put("error_message", "")
    }.toString()
  }

  /**
   * Same MD5 and byte counting as copyStream, but with no output and no progress updates.
   */
  private fun inspectStream(input: InputStream): TransferResult {
    val digest = MessageDigest.getInstance("MD5")
    val buffer = ByteArray(64 * 1024)
    var total = 0L
    while (true) {
      val read = input.read(buffer)
      if (read < 0) {
        break
      }
      if (read <= 0) {
        continue
      }
      digest.update(buffer, 0, read)
      total += read.toLong()
    }
    val md5 = digest.digest().joinToString(separator = "") { value -> "%02x".format(value) }
    return TransferResult(bytes = total, md5 = md5)
  }

  /**
   * Retries raw connect, DNS and timeout exceptions, coded TIMEOUT and NETWORK_ERROR, and HTTP
   * 408, 429 and any 5xx. For example, HTTP_502 is retried and HTTP_403 is not.
   */
  private fun isRetryableDownloadFailure(error: Throwable): Boolean {
    if (error is SocketTimeoutException || error is UnknownHostException || error is ConnectException) {
      return true
    }
    val code = error.message.orEmpty().substringBefore('|')
    if (code == "TIMEOUT" || code == "NETWORK_ERROR") {
      return true
    }
    if (!code.startsWith("HTTP_")) {
      return false
    }
    val status = code.removePrefix("HTTP_").toIntOrNull() ?: return false
    return status == 408 || status == 429 || status in 500..599
  }

  private fun normalizeFailure(error: Throwable): IllegalStateException {
    // Any message already containing "|" is treated as coded and returned as is, so codes set
    // deeper in the chain survive.
    if (error is IllegalStateException && error.message?.contains('|') == true) {
      return error
    }
    val message = error.message.orEmpty()
    val code = when {
      // Checked before the type tests, so an IOException with "No space left on device" maps to
      // NO_SPACE.
      message.contains("ENOSPC", ignoreCase = true) || message.contains("No space", ignoreCase = true) -> "NO_SPACE"
      error is SecurityException -> "STORAGE_PERMISSION_REQUIRED"
      error is SocketTimeoutException -> "TIMEOUT"
      error is UnknownHostException || error is ConnectException -> "NETWORK_ERROR"
      else -> "PUBLIC_SAVE_FAILED"
    }
    val userMessage = when (code) {
      "NO_SPACE" -> "手机存储空间不足，文件未保存"
      "STORAGE_PERMISSION_REQUIRED" -> "没有公共存储写入权限"
      "TIMEOUT" -> "下载超时，请稍后重试"
      "NETWORK_ERROR" -> "网络连接失败，请检查网络后重试"
      else -> message.ifBlank { "保存到公共目录失败" }
    }
    // The original error is kept as the cause.
    return IllegalStateException("$code|$userMessage", error)
  }

  private data class TransferResult(val bytes: Long, val md5: String)

  /**
   * Only the read methods are overridden; skip, close and the rest pass straight through to the
   * wrapped stream.
   */
  private class NetworkInputStream(input: InputStream) : FilterInputStream(input) {
    override fun read(): Int {
      return try {
        super.read()
      } catch (error: IOException) {
        throw IllegalStateException("NETWORK_ERROR|网络连接中断，请检查网络后重试", error)
      }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
      return try {
        super.read(buffer, offset, length)
      } catch (error: IOException) {
        throw IllegalStateException("NETWORK_ERROR|网络连接中断，请检查网络后重试", error)
      }
    }
  }

  /**
   * Writes progress into progressStates at most once per 150 ms unless forced. Each save call
   * makes its own instance, so lastTick is never shared between tasks.
   */
  private class TransferProgress(private val taskId: String) {
    private var lastTick = 0L

    fun update(bytes: Long, total: Long, phase: String, force: Boolean = false) {
      val now = SystemClock.elapsedRealtime()
      if (!force && now - lastTick < 150L) {
        return
      }
      // Forced updates also reset the clock, so a normal update right after a phase change is
      // skipped.
      lastTick = now
      // Replaces the whole entry each time; readers always see one complete JSON snapshot.
      progressStates[taskId] = JSONObject().apply {
        put("bytesWritten", bytes)
        put("totalBytes", total)
        put("phase", phase)
      }.toString()
    }
  }
}
