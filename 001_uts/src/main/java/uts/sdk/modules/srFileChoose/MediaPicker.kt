/*
 * Lets the user pick images or videos through a system gallery app when the Android photo picker
 * is missing, then copies each pick into the app cache and reports it as JSON.
 * needsGalleryFallback checks whether a gallery qualifies, launch starts it under REQUEST_CODE,
 * and readResult takes that activity result with the same count. galleryIntent builds a
 * GET_CONTENT request and binds it to a system app that pickerPackages lists for both image and
 * video picks. If any item fails, readResult deletes every temp file made so far and rethrows.
 */
package uts.sdk.modules.srFileChoose

import android.app.Activity
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.activity.result.contract.ActivityResultContracts
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Android system gallery adapter for the feedback flow. */
object MediaPicker {
    /**
     * Code passed to startActivityForResult; readResult does not check it, so the caller has to
     * match it before calling.
     */
    const val REQUEST_CODE = 1362

    /** True when the photo picker is unavailable but a system gallery can serve the request. */
    @JvmStatic fun needsGalleryFallback(activity: Activity): Boolean {
        return try {
            // Any exception here, for example from the package query, counts as no fallback. The
            // count of 4 only makes the probe a multi-select request.
            !ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(activity) &&
                galleryIntent(activity, 4) != null
        } catch (exception: Exception) {
            false
        }
    }

    private fun galleryIntent(activity: Activity, count: Int): Intent? {
        val packageManager = activity.packageManager
        val systemPhotoPackages = pickerPackages(packageManager, "image/*")
            .intersect(pickerPackages(packageManager, "video/*"))
        val gallery = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "*/*"
            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
            // A count of 1 asks for a single item. Anything above 1 allows multiple selection.
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, count > 1)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Only an exported, enabled system app that also handles image and video picks qualifies.
        val selected = packageManager.queryIntentActivities(
            gallery,
            PackageManager.MATCH_DEFAULT_ONLY or PackageManager.MATCH_SYSTEM_ONLY
        ).firstOrNull { candidate ->
            val app = candidate.activityInfo
            // In Kotlin the infix and binds tighter than !=, so this tests whether either system
            // flag is set.
            app.exported &&
                app.enabled &&
                app.packageName in systemPhotoPackages &&
                app.applicationInfo.flags and
                (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
        } ?: return null
        // The explicit component skips any chooser, so only the activity that passed the checks
        // receives the request.
        gallery.component = ComponentName(selected.activityInfo.packageName, selected.activityInfo.name)
        return gallery
    }

    private fun pickerPackages(packageManager: PackageManager, mimeType: String): Set<String> {
        val intent = Intent(Intent.ACTION_PICK).setType(mimeType)
        return packageManager.queryIntentActivities(
            intent,
            PackageManager.MATCH_DEFAULT_ONLY or PackageManager.MATCH_SYSTEM_ONLY
        ).map { it.activityInfo.packageName }.toSet()
    }

    @JvmStatic fun launch(activity: Activity, count: Int) {
        // A count outside 1..9 throws IllegalArgumentException before any package query runs.
        require(count in 1..9)
        val intent = galleryIntent(activity, count) ?: throw IOException("No system gallery")
        activity.startActivityForResult(intent, REQUEST_CODE)
    }

    @JvmStatic fun readResult(activity: Activity, resultCode: Int, data: Intent?, count: Int): String {
        // Cancel is reported as a JSON failure result, not as an exception.
        if (resultCode == Activity.RESULT_CANCELED) {
            return JSONObject()
                .put("errMsg", "chooseMedia:fail cancel")
                .put("errCode", 1101001).toString()
        }
        // Any other result code, or a missing data intent, throws IllegalArgumentException.
        require(resultCode == Activity.RESULT_OK && data != null)
        // The insertion-ordered set keeps pick order and drops data.data when it repeats a clip
        // item.
        val uris = LinkedHashSet<Uri>()
        val clip = data.clipData
        if (clip != null) {
            for (index in 0 until clip.itemCount) uris.add(clip.getItemAt(index).uri)
        }
        data.data?.let(uris::add)
        require(uris.isNotEmpty() && count in 1..9)

        val resolver = activity.contentResolver
        val files = ArrayList<File>()
        val selectedFiles = JSONArray()
        val resultTypes = LinkedHashSet<String>()
        try {
            // Picks beyond count are ignored. For example, 5 picks with a count of 3 copy only the
            // first three.
            for (uri in uris.take(count)) {
                require(uri.scheme == ContentResolver.SCHEME_CONTENT || uri.scheme == ContentResolver.SCHEME_FILE)
                val originalName = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { cursor ->
                        val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        // A missing column, an empty cursor or a null query result all give an
                        // empty name.
                        if (column >= 0 && cursor.moveToFirst() && !cursor.isNull(column)) {
                            cursor.getString(column)
                        } else {
                            ""
                        }
                    }.orEmpty()
                // With no resolver type, the type comes from the name's extension. For example,
                // "clip.MP4" gives "mp4", which maps to video/mp4.
                val type = resolver.getType(uri)?.lowercase(Locale.ROOT).orEmpty().ifBlank {
                    MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(originalName.substringAfterLast('.', "").lowercase(Locale.ROOT))
                        .orEmpty()
                }
                val fileType = when {
                    type.startsWith("image/") -> "image"
                    type.startsWith("video/") -> "video"
                    else -> throw IOException("Not image or video")
                }
                val extension = MimeTypeMap.getSingleton()
                    .getExtensionFromMimeType(type) ?: if (fileType == "image") "jpg" else "mp4"
                val destination = File.createTempFile(
                    "feedback-media-",
                    ".$extension",
                    activity.cacheDir
                )
                // The file is recorded before copying, so a failed copy still gets its partial
                // file deleted.
                files += destination
                resolver.openInputStream(uri).use { input ->
                    if (input == null) throw IOException("Unreadable media URI")
                    destination.outputStream().use { output -> input.copyTo(output) }
                }
                selectedFiles.put(
                    JSONObject()
                        .put("tempFilePath", destination.absolutePath)
                        .put("name", originalName.ifBlank { destination.name })
                        .put("size", destination.length())
                        .put("fileType", fileType)
                )
                resultTypes.add(fileType)
            }
            return JSONObject()
                .put("errMsg", "chooseMedia:ok")
                .put("tempFiles", selectedFiles)
                .put("type", resultTypes.joinToString(",")).toString()
        } catch (error: Exception) {
            // This also removes the copies of items that succeeded before the failure.
            files.forEach(File::delete)
            throw error
        }
    }
}
