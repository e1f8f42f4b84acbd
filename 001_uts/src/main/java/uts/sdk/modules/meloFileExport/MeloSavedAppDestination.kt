/*
 * Opens either a gallery app or the folder of a saved export. open picks the route and turns
 * SecurityException or IllegalArgumentException into false. For a folder, it first tries system
 * activities that show the file's position, then file-manager apps that view the folder. Every
 * start goes through launch, which reports failure as false.
 */
package uts.sdk.modules.meloFileExport

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import org.json.JSONObject

object MeloSavedAppDestination {
	/**
	 * Paths are compared after their slashes are trimmed, so "/Music/MELO/" matches "Music/MELO".
	 */
	private val folders = setOf(
		"Music/MELO", "Download/MELO", "DCIM/Camera", "DCIM/MELO",
		"Pictures/MELO", "Movies/MELO"
	)
	/**
	 * These are matched against the part of an activity's class name after the last dot.
	 */
	private val positionEntries = setOf(
		"ViewNonCompressedFilePositionActivity", "ViewFilePositionActivity"
	)

	fun open(context: Context, gallery: Boolean, saved: JSONObject): Boolean {
		return try {
			if (gallery) openGallery(context) else openFileLocation(context, saved)
		} catch (_: SecurityException) {
			false
		} catch (_: IllegalArgumentException) {
			false
		}
	}

	private fun openFileLocation(context: Context, saved: JSONObject): Boolean {
		val packageManager = context.packageManager
		val relativePath = saved.optString("relative_path").trim('/')
		// A path outside the fixed set returns false before any activity query.
		if (relativePath !in folders) return false
		val savedUri = savedUri(context, saved)
		val type = saved.optString("mime_type")
		if (savedUri != null && type.isNotBlank()) {
			val view = Intent(Intent.ACTION_VIEW).apply {
				setDataAndType(savedUri, type)
				addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
				clipData = ClipData.newRawUri(saved.optString("display_name"), savedUri)
			}
			// Only system activities that show a file's position
			val candidates = packageManager.queryIntentActivities(view, 0)
				.filter {
					// For example, an exported system activity a.b.ViewFilePositionActivity passes
					// this filter.
					it.activityInfo.exported &&
						it.activityInfo.name.substringAfterLast('.') in positionEntries &&
						it.activityInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0
				}
			for (target in candidates) {
				val info = target.activityInfo
				val intent = Intent(view).setComponent(ComponentName(info.packageName, info.name))
				// The first start that succeeds wins, and a failed start moves on to the next
				// candidate.
				if (launch(context, intent)) return true
			}
		}
		// Only packages that declare a files-app launcher may handle the folder view below.
		val launcherPackages = packageManager.queryIntentActivities(
			Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_FILES), 0
		).map { it.activityInfo.packageName }.toSet()
		// The folder becomes an external-storage document, so Download/MELO gets the document id
		// primary:Download/MELO.
		val documentUri = DocumentsContract.buildDocumentUri(
			"com.android.externalstorage.documents", "primary:$relativePath"
		)
		val intent = Intent(Intent.ACTION_VIEW).apply {
			setDataAndType(documentUri, DocumentsContract.Document.MIME_TYPE_DIR)
			// NEW_TASK with CLEAR_TASK starts the target in a fresh task instead of resuming its
			// old screen.
			addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
		}
		val targets = packageManager.queryIntentActivities(intent, 0)
			.filter { it.activityInfo.exported && it.activityInfo.packageName in launcherPackages }
		for (target in targets) {
			val info = target.activityInfo
			if (launch(context, Intent(intent).setComponent(ComponentName(info.packageName, info.name)))) return true
		}
		return false
	}

	/**
	 * MediaStore content URIs are returned as they are, and any other non-file scheme returns
	 * null, which skips the file-position step.
	 */
	private fun savedUri(context: Context, saved: JSONObject): Uri? {
		val uri = Uri.parse(saved.optString("content_uri"))
		if (uri.scheme == ContentResolver.SCHEME_CONTENT && uri.authority == MediaStore.AUTHORITY) return uri
		if (uri.scheme != ContentResolver.SCHEME_FILE) return null
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return uri
		// getUriForFile throws IllegalArgumentException for a path the provider does not cover,
		// and open catches this and returns false.
		return FileProvider.getUriForFile(
			context, "${context.packageName}.dc.fileprovider", File(uri.path ?: return null)
		)
	}

	private fun openGallery(context: Context): Boolean {
		// The selector lets the system choose the default gallery. If that fails, each gallery
		// launcher is tried directly.
		val galleryIntent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_GALLERY)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		if (launch(context, galleryIntent)) return true
		val launchers = context.packageManager.queryIntentActivities(
			Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_GALLERY), 0
		)
		for (launcher in launchers) {
			val info = launcher.activityInfo
			// This skips this app's own gallery entry, along with any activity that is not
			// exported.
			if (!info.exported || info.packageName == context.packageName) continue
			val intent = Intent.makeMainActivity(ComponentName(info.packageName, info.name))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			if (launch(context, intent)) return true
		}
		return false
	}

	private fun launch(context: Context, intent: Intent): Boolean {
		// Returns false instead of throwing when no activity matches or the start is denied.
		return try { context.startActivity(intent); true } catch (_: ActivityNotFoundException) { false } catch (_: SecurityException) { false }
	}
}
