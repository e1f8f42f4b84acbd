/*
 * Hands a local APK to the system package installer. It checks the file, builds a content or file
 * URI depending on the API level, and starts an ACTION_VIEW intent in a new task. Any failure is
 * thrown as IllegalArgumentException.
 */
package uts.sdk.modules.meloApkInstaller

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.core.content.FileProvider

import io.dcloud.uts.UTSAndroid

import java.io.File

import kotlin.jvm.JvmStatic

object MeloPackageInstallerNative {
	private const val APK_MIME_TYPE = "application/vnd.android.package-archive"

	@JvmStatic
	fun install(absolutePath: String): Boolean {
		val application = UTSAndroid.getAppContext()
			?: throw IllegalArgumentException("无法获取 Android 应用上下文")
		val context = application.applicationContext
		val apkFile = File(absolutePath)
		// Rejects missing paths, directories and zero-byte files before any URI is built.
		if (!apkFile.isFile || apkFile.length() <= 0L) {
			throw IllegalArgumentException("安装包文件不存在")
		}

		// From API 24 a file URI given to another app throws, so a FileProvider content URI is
		// used, and its authority must match a declared provider.
		val apkUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			FileProvider.getUriForFile(
				context,
				context.packageName + ".dc.fileprovider",
				apkFile
			)
		} else {
			Uri.fromFile(apkFile)
		}

		val intent = Intent(Intent.ACTION_VIEW).apply {
			setDataAndType(apkUri, APK_MIME_TYPE)
			addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
			// The URI is also set as ClipData so the read grant covers it.
			clipData = ClipData.newRawUri("melo-update.apk", apkUri)
		}

		// Throws instead of letting startActivity fail when no installer is present.
		if (intent.resolveActivity(context.packageManager) == null) {
			throw IllegalArgumentException("未找到可用的系统安装器")
		}
		context.startActivity(intent)
		return true
	}
}
