/*
 * share validates the JSON parameters, initialises the open SDK once, and chooses the first
 * installed helper that reports share support. Only then does it claim busy and download every URL
 * on the io dispatcher. finish moves each outcome onto the main thread, where handOver runs the
 * launch, so a request released in the meantime is never launched.
 */
package uts.sdk.modules.meloDouyinShare

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.bytedance.sdk.open.aweme.CommonConstants
import com.bytedance.sdk.open.aweme.adapter.image.picasso.PicassoOpenImageServiceImpl
import com.bytedance.sdk.open.aweme.adapter.okhttp.OpenNetworkOkHttpServiceImpl
import com.bytedance.sdk.open.aweme.adapter.openevent.DefaultOpenEventServiceImpl
import com.bytedance.sdk.open.aweme.adapter.openevent.OpenTrackerIniConfig
import com.bytedance.sdk.open.aweme.adapter.openevent.OpenTrackerManager
import com.bytedance.sdk.open.aweme.core.OpenEventService
import com.bytedance.sdk.open.aweme.core.OpenImageService
import com.bytedance.sdk.open.aweme.core.OpenNetworkService
import com.bytedance.sdk.open.aweme.init.DouYinSdkContext
import com.bytedance.sdk.open.tt.OpenCheckHelper
import io.dcloud.uts.UTSAndroid
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmStatic
import org.json.JSONObject

// 抖音分享 Native：
// - 参数 clientKey、mediaType（image / video）、mediaUrls（http(s) 地址数组）。
// - 素材下载到缓存目录，经 MeloDouyinFileProvider 以只读授权的 content URI 交给抖音分享页。
// - 同一时刻仅一笔请求在准备（下载与调起）；结果在主线程回传，带 requestId。
// - 请求记录与文件保留到 release(requestId)；resume(requestId) 回传请求当前结果。
object MeloDouyinShareNative {
	/**
	 * Ability type 2 at API version 1. That version lies outside 10003 to 10008, so
	 * isAppSupportAPI takes its plain share check and never probes for an exported activity.
	 */
	private const val SHARE_TYPE = 2
	private const val SHARE_API_VERSION = 1
	/**
	 * In milliseconds, applied separately to the connect and to each blocking read, so a slow but
	 * steady download can run longer than this in total.
	 */
	private const val TIMEOUT_MS = 30000

	private class Request(val id: String, val dir: File, val callback: (String) -> Unit) {
		/**
		 * Starts as preparing. finish replaces it with launched or failed, and resume replaces
		 * launched with completed.
		 */
		var result: JSONObject = outcome("preparing")
	}

	private val handler = Handler(Looper.getMainLooper())

	/** Set while a request downloads its media and hands it over; cleared when it has a result. */
	private val busy = AtomicBoolean(false)
	private val sdkInitialized = AtomicBoolean(false)
	private val requests = ConcurrentHashMap<String, Request>()

	@JvmStatic
	fun share(activity: Activity, paramsJson: String, callback: (String) -> Unit) {
		// A malformed JSON string gives null params, so every field is empty and the request fails
		// as invalid_params.
		val params = runCatching { JSONObject(paramsJson) }.getOrNull()
		val clientKey = params?.optString("clientKey").orEmpty()
		val mediaType = params?.optString("mediaType").orEmpty()
		val urlArray = params?.optJSONArray("mediaUrls")
		val urls = urlArray?.let { array -> List(array.length()) { array.optString(it) } }.orEmpty()
		if (clientKey.isBlank() || mediaType !in listOf("image", "video") || urls.isEmpty() ||
			urls.any { !it.startsWith("http://") && !it.startsWith("https://") }
		) {
			callback(failure("invalid_params").toString())
			return
		}
		initSdk(activity.applicationContext, clientKey)
		// 先确认抖音已安装且支持分享，再下载素材
		val installed = OpenCheckHelper.getCheckHelpers(activity, CommonConstants.InvokeStrategy.AUTO).filter { it.isAppInstalled }
		// Helpers come in AUTO order, so the first installed app in ascending order that passes
		// the check is chosen. An empty installed list and a list with no supporting app give
		// different errors.
		val douyin = installed.firstOrNull { it.isAppSupportAPI(SHARE_TYPE, SHARE_API_VERSION) }
		if (douyin == null) {
			callback(failure(if (installed.isEmpty()) "douyin_not_installed" else "share_not_supported").toString())
			return
		}
		// This comes after all the checks, so a rejected request never holds busy. From here on,
		// busy is cleared only inside finish.
		if (!busy.compareAndSet(false, true)) {
			callback(failure("busy").toString())
			return
		}
		val id = UUID.randomUUID().toString()
		// Each request gets its own folder, named by its UUID, so release deletes only that
		// request's files.
		val request = Request(id, File(activity.cacheDir, "douyin_share/$id"), callback)
		requests[request.id] = request
		UTSAndroid.getDispatcher("io").async({ _ ->
			try {
				val files = urls.mapIndexed { index, url ->
					download(url, File(request.dir, "$index.${MimeTypeMap.getFileExtensionFromUrl(url).ifBlank { "bin" }}"))
				}
				finish(request) { handOver(activity, douyin, mediaType, files) }
			} catch (error: DouyinMediaHttpException) {
				// Responses outside 2xx report their HTTP status as code. Any other exception
				// gives download_failed with no code.
				finish(request) { failure("download_failed").put("code", error.statusCode) }
			} catch (error: Exception) {
				finish(request) { failure("download_failed") }
			}
		}, null)
	}

	@JvmStatic
	fun release(requestId: String) {
		// An unknown or already released id does nothing. If the request is still downloading,
		// finish later finds it missing and deletes its folder.
		requests.remove(requestId)?.dir?.deleteRecursively()
	}

	/** Reports the request's result again; a request handed to Douyin has completed once the page resumes. */
	@JvmStatic
	fun resume(requestId: String) {
		handler.post {
			val request = requests[requestId] ?: return@post
			// Only launched turns into completed. Preparing and failed results are reported again
			// unchanged.
			if (request.result.getString("status") == "launched") {
				request.result = outcome("completed")
			}
			// A copy carries requestId, so the stored result never gains that field.
			request.callback(JSONObject(request.result.toString()).put("requestId", requestId).toString())
		}
	}

	// 首次使用时完成 OpenSDK 初始化：client key、三个适配服务、事件统计
	private fun initSdk(context: Context, clientKey: String) {
		// Only the first call's clientKey is ever applied. Later shares with a different key keep
		// the SDK set up as it was.
		if (!sdkInitialized.compareAndSet(false, true)) return
		val sdk = DouYinSdkContext.inst()
		sdk.setClientKey(clientKey)
		sdk.registerService(OpenImageService::class.java, PicassoOpenImageServiceImpl())
		sdk.registerService(OpenNetworkService::class.java, OpenNetworkOkHttpServiceImpl())
		sdk.registerService(OpenEventService::class.java, DefaultOpenEventServiceImpl())
		OpenTrackerManager.init(context, OpenTrackerIniConfig.Builder().appId(clientKey).autoStart(true).build())
	}

	private fun download(url: String, target: File): File {
		val connection = URL(url).openConnection() as HttpURLConnection
		try {
			connection.connectTimeout = TIMEOUT_MS
			connection.readTimeout = TIMEOUT_MS
			val status = connection.responseCode
			// Statuses outside 200 to 299 throw before any file is created, and share's catch
			// reads the code from the exception.
			if (status !in 200..299) throw DouyinMediaHttpException(status)
			target.parentFile?.mkdirs()
			connection.inputStream.use { input -> target.outputStream().use { input.copyTo(it) } }
			return target
		} finally {
			connection.disconnect()
		}
	}

	// 以显式 Intent 调起抖音分享页，文件以只读授权的 content URI 传递
	private fun handOver(activity: Activity, douyin: OpenCheckHelper, mediaType: String, files: List<File>): JSONObject {
		return try {
			// This authority must match a FileProvider declared for the app. Otherwise
			// getUriForFile throws, and the result is launch_failed.
			val authority = "${activity.packageName}.douyin.fileprovider"
			val uris = ArrayList<Uri>(files.map { FileProvider.getUriForFile(activity, authority, it) })
			// files is never empty here, because share rejects an empty URL list, so uris[0] below
			// always exists.
			val intent = Intent(if (uris.size == 1) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE).apply {
				setClassName(douyin.packageName, douyin.getActivity(SHARE_TYPE))
				type = "$mediaType/*"
				if (uris.size == 1) putExtra(Intent.EXTRA_STREAM, uris[0]) else putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
				// The ClipData lists every URI, so the read grant covers all of them and not only
				// the first.
				clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
				addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
			}
			activity.startActivity(intent)
			outcome("launched")
		} catch (error: Exception) {
			failure("launch_failed")
		}
	}

	// 结果只在主线程回传；已 release 的请求只删除其文件
	private fun finish(request: Request, step: () -> JSONObject) {
		handler.post {
			// busy is cleared before the step runs, even for a released request, so a new share
			// can start as soon as this result is posted.
			busy.set(false)
			// Identity comparison: after release, the id is no longer in the map, so step never
			// runs and only the downloaded folder is removed.
			if (requests[request.id] !== request) {
				request.dir.deleteRecursively()
				return@post
			}
			request.result = step()
			request.callback(JSONObject(request.result.toString()).put("requestId", request.id).toString())
		}
	}

	private fun outcome(status: String) = JSONObject().put("status", status)

	private fun failure(error: String) = outcome("failed").put("error", error)
}
