// The uni-app host's part, played on the host stand-in under Robolectric: Android creates the app
// from the manifest and starts its launcher activity, the phone's own parts are registered (Phone),
// then each line of the calls file (JSON: module, function, args, optional waitMs) calls
// uts.sdk.modules.<module>.<function>. A JSON object becomes the parameter's *JSONObject or typed
// class, "<callback>" a UTSCallback that prints what it receives; the main looper is idled between
// calls. In a line, {server} stands for the loopback server that serves the project's files, and
// {name} for the last value of that name in a callback's JSON. {"privacy": true} sets the host's
// privacy switch; {"push": "onStart" | "getClientInfo" | "getClientInfoAsync" | "onStop"} calls
// the app's push service as the host's push feature does; {"install": <package>} installs the
// Douyin stand-in; {"grant": <permission> | "overlay"} and {"answer": [<path>, ...] | "cancel"}
// are the user's answers in the system's permission dialog, overlay setting, picker or gallery
// (cancel: in whichever of them is open); {"advertisingId": "HONOR" | "HUAWEI", "id": <id>} is what
// that vendor's service on the phone holds; {"openSdk": "loadImage" | "request" | "sendEventV3", ...}
// is the Douyin open SDK core's call to the service the app registered; {"show": <path>} prints a
// file of the app's data folder.
// Android's part for activities is played too: each started activity whose class the project holds
// is created, and a finished one's result goes back to the activity that started it.
package io.dcloud.host

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ClipData
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.widget.ImageView
import com.bytedance.sdk.open.aweme.adapter.openevent.SendWorker
import com.bytedance.sdk.open.aweme.commonbase.net.mime.JsonRequestBody
import com.bytedance.sdk.open.aweme.core.OpenEventService
import com.bytedance.sdk.open.aweme.core.OpenImageService
import com.bytedance.sdk.open.aweme.core.OpenNetworkService
import com.bytedance.sdk.open.aweme.core.image.LoadImageOptions
import com.bytedance.sdk.open.aweme.core.net.OpenHostRequest
import com.bytedance.sdk.open.aweme.init.DouYinSdkContext
import com.sun.net.httpserver.HttpServer
import com.velbevel.melo.push.MeloPushService
import io.dcloud.common.DHInterface.IWebview
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject
import java.io.File
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLConnection
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import com.hihonor.ads.identifier.AdvertisingIdClient as HonorIdClient
import com.huawei.hms.ads.identifier.AdvertisingIdClient as HuaweiIdClient

/**
 * Runs the whole calls file in one test method; the helpers below share pages, activity, values
 * and the log counter, and each line is processed only after the previous one has finished its
 * wait.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [MediaMetadataRetrieverShadow::class])
class HostExample {
    /**
     * The launcher activity; the webview context and the push calls use it, and android() reads
     * started activities through its shadow.
     */
    private lateinit var activity: Activity
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * An open page: an activity the project holds (with its controller), or another app's page
     * that was started for a result and waits for the user's answer. Bottom first.
     */
    private class Page(val intent: Intent, val requestCode: Int, val starter: Activity?, val controller: ActivityController<*>?) {
        // Set when another activity was created on top of this one and this one was stopped;
        // close() brings back only a page with it set.
        var stopped = false
    }

    /**
     * Bottom first; entries without a controller are other apps' pages waiting for an answer, and
     * top() skips them.
     */
    private val pages = mutableListOf<Page>()
    /**
     * How many ShadowLog entries have already been seen, so printLog prints only newer ones.
     */
    private var printedLogs = 0
    /**
     * Counts POSTs to /upload_event; atomic because the HTTP server's thread increments it while
     * openSdk polls it on the test thread.
     */
    private val uploads = AtomicInteger()

    /** The last value of each name in a callback's JSON, and {server}: what {name} in a line stands for. */
    private val values = mutableMapOf<String, String>()
    /**
     * Created on the first push line.
     */
    private val push by lazy { MeloPushService() }
    /**
     * A minimal IWebview for getClientInfoAsync: its context is the launcher activity, and
     * delivered callbacks are printed.
     */
    private val webview = object : IWebview {
        override fun getContext(): Context = activity

        override fun deliverCallback(callbackId: String, message: String, status: Int, keepCallback: Boolean) {
            println("callback $callbackId (status $status): $message")
        }
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The manifest's launcher intent names the entry activity; the !! ends the run if none is
        // declared.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val entry = Class.forName(launch.component!!.className) as Class<Activity>
        // setup() drives create, start and resume, so the entry activity is in front before any
        // line runs.
        val controller = Robolectric.buildActivity(entry, launch).setup()
        activity = controller.get()
        // requestCode -1 marks the launcher page as not started for a result, so it never receives
        // one.
        pages += Page(launch, -1, null, controller)
        makeServicesBindable(app)
        Phone.start(app)
        // Set before the file is read, so {server} is replaced in every line.
        values["server"] = serve()
        // An upload URL already set as a system property is kept; otherwise events go to this
        // run's server, where uploads counts them.
        if (System.getProperty(SendWorker.UPLOAD_URL_PROPERTY) == null) {
            System.setProperty(SendWorker.UPLOAD_URL_PROPERTY, values["server"] + "/upload_event")
        }
        println("started ${app.javaClass.name} with ${entry.name}")
        File(System.getProperty("host.calls", "host/calls.jsonl")).forEachLine { line ->
            val text = Regex("""\{(\w+)\}""").replace(line) { values[it.groupValues[1]] ?: it.value }
            // Blank lines are skipped; a placeholder with no known value stays as written, for
            // example {token} before any callback has carried a token.
            if (text.isNotBlank()) call(JSONObject(text))
        }
    }

    /**
     * The loopback server of a run: GET /<path> answers with that file of the project; a POST is
     * printed and answered with {"status_code":0}.
     */
    private fun serve(): String {
        // Port 0 lets the system pick a free loopback port, which is read back from server.address
        // for the returned URL.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val file = File(exchange.requestURI.path.removePrefix("/"))
            // GET paths are resolved against the working directory after the leading slash is
            // dropped, so GET /host/a.png serves host/a.png.
            val body = if (exchange.requestMethod == "POST") {
                if (exchange.requestURI.path == "/upload_event") uploads.incrementAndGet()
                println("server got POST ${exchange.requestURI}: ${exchange.requestBody.readBytes().decodeToString()}")
                """{"status_code":0}""".toByteArray()
            } else if (file.isFile) file.readBytes() else null
            // A length of -1 tells HttpServer that no body follows, which is what a 404 sends;
            // otherwise the exact byte count is declared before writing.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let(exchange.responseBody::write)
            exchange.close()
        }
        server.start()
        return "http://127.0.0.1:${server.address.port}"
    }

    /** Robolectric creates no service when one is bound: the example does, as Android would. */
    private fun makeServicesBindable(app: Application) {
        // GET_SERVICES lists the manifest's services; when none are declared the method returns
        // without doing anything.
        val services = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SERVICES).services ?: return
        for (info in services) {
            val component = ComponentName(app.packageName, info.name)
            // The first action of the first intent filter, if there is one, goes into the bind
            // intent so onBind sees what a real bind would carry; with no filter the action is
            // null.
            val filter = shadowOf(app.packageManager).getIntentFiltersForService(component).firstOrNull()
            val intent = Intent(filter?.getAction(0)).setComponent(component)
            @Suppress("UNCHECKED_CAST")
            val service = Robolectric.buildService(Class.forName(info.name) as Class<Service>, intent).create().get()
            shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(intent))
        }
    }

    /**
     * The special keys are checked in this order and each one handles the whole line, so a line
     * with two keys only does the first; a module function is called only when none of them is
     * present.
     */
    private fun call(line: JSONObject) {
        if (line.has("privacy")) {
            UTSAndroid.privacyAgreed = line.getBoolean("privacy")
            println("privacy agreed: ${UTSAndroid.privacyAgreed}")
            return
        }
        if (line.has("install")) {
            Phone.installDouyin(line.getString("install"))
            println("installed ${line.getString("install")}")
            return
        }
        if (line.has("grant")) {
            grant(line.getString("grant"))
            // waitMs defaults to 200 ms of looper time, giving the app time to react to the
            // answer.
            idle(line.optLong("waitMs", 200))
            return
        }
        if (line.has("answer")) {
            answer(line.optJSONArray("answer"))
            idle(line.optLong("waitMs", 200))
            return
        }
        if (line.has("advertisingId")) {
            val id = line.getString("id")
            // Other advertisingId values set nothing, but the line is still printed.
            when (line.getString("advertisingId")) {
                "HONOR" -> HonorIdClient.deviceInfo = HonorIdClient.Info(id, false)
                "HUAWEI" -> HuaweiIdClient.deviceInfo = HuaweiIdClient.Info(id, false)
            }
            println("the phone's ${line.getString("advertisingId")} advertising id: $id")
            return
        }
        if (line.has("openSdk")) {
            openSdk(line)
            return
        }
        if (line.has("show")) {
            // The path is resolved inside the app's data folder.
            val file = File(app.dataDir, line.getString("show"))
            println("${line.getString("show")}: " + if (file.isFile) "\n" + file.readText().trimEnd() else "none")
            return
        }
        if (line.has("push")) {
            println("-> push ${line.getString("push")}")
            when (line.getString("push")) {
                "onStart" -> push.onStart(activity, null, null)
                "getClientInfo" -> println("<- push getClientInfo: ${push.getClientInfo(activity)}")
                "getClientInfoAsync" -> push.getClientInfoAsync(webview, "clientInfo")
                "onStop" -> push.onStop()
            }
            idle(line.optLong("waitMs", 200))
            return
        }
        val module = line.getString("module")
        val name = line.getString("function")
        // Module functions compile to static methods of IndexKt; first{} takes the first method
        // with that name, so overloads are not told apart and an unknown name throws.
        val method = Class.forName("uts.sdk.modules.$module.IndexKt").methods.first { it.name == name }
        val args = line.optJSONArray("args") ?: JSONArray()
        // Every declared parameter gets a value: when args is shorter than the parameter list, opt
        // yields null and convert passes null on.
        val values = method.genericParameterTypes.mapIndexed { index, type ->
            convert(args.opt(index), type, "$name#$index")
        }
        // JSONArray escapes slashes as \/, so the replace makes URLs print as written.
        println("-> $module.$name ${args.toString().replace("\\/", "/")}")
        try {
            // The receiver is null because the module functions are static.
            val result = method.invoke(null, *values.toTypedArray())
            if (method.returnType != Void.TYPE) println("<- $name: ${JSON.stringify(result)}")
        } catch (error: java.lang.reflect.InvocationTargetException) {
            // An exception thrown inside the function is unwrapped and printed, and the run goes
            // on with the next line.
            println("<- $name threw ${error.targetException}")
        }
        idle(line.optLong("waitMs", 200))
    }

    /**
     * The Douyin open SDK core's part (the core is not served): its call to the service that the
     * app registered in DouYinSdkContext, and what comes back.
     */
    private fun openSdk(line: JSONObject) {
        // Services are looked up by their interface in DouYinSdkContext, where the app registered
        // its implementations.
        val sdk = DouYinSdkContext.inst()
        // optString falls back to the event name when the line has no url.
        println("-> open SDK ${line.getString("openSdk")} ${line.optString("url", line.optString("event"))}")
        when (line.getString("openSdk")) {
            "loadImage" -> {
                // A fresh ImageView receives the image; after the wait, the size of its drawable
                // is printed, or null if nothing was set.
                val target = ImageView(activity)
                sdk.getService(OpenImageService::class.java).loadImage(activity, LoadImageOptions(line.getString("url"), target))
                idle(line.optLong("waitMs", 1000))
                println("<- image in its target: ${target.drawable?.let { "${it.intrinsicWidth}x${it.intrinsicHeight}" }}")
            }
            "request" -> {
                val request = OpenHostRequest.Builder(line.getString("url")).post(JsonRequestBody(line.getJSONObject("body"))).build()
                // execute() is called on the test thread, so the response prints before the next
                // line is handled.
                val response = sdk.getService(OpenNetworkService::class.java).newCall(request).execute()
                println("<- ${response.code} ${response.body?.jsonBody()}")
            }
            "sendEventV3" -> {
                // The tracker uploads on its own schedule: the example waits for the upload to reach its server.
                val before = uploads.get()
                sdk.getService(OpenEventService::class.java).sendEventV3(line.getString("event"), line.optJSONObject("params"))
                // The wait ends when uploads changes or after waitMs (60 s by default); the
                // further 500 ms then lets the app handle the server's reply.
                val end = System.currentTimeMillis() + line.optLong("waitMs", 60000)
                while (uploads.get() == before && System.currentTimeMillis() < end) idle(100)
                idle(500)
            }
        }
    }

    /** Lets the main looper run for that long, Android's clock keeping step with the real one. */
    private fun idle(millis: Long) {
        // Each 10 ms round advances looper time by exactly the real time that passed, so a 200 ms
        // wait runs about twenty rounds and fires delayed messages due in that span.
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + millis
        var last = System.currentTimeMillis()
        // A do-while, so at least one round runs even when millis is 0.
        do {
            Thread.sleep(10)
            val now = System.currentTimeMillis()
            looper.idleFor(Duration.ofMillis(now - last))
            last = now
            // Every round also handles new activity starts and finishes and prints new log lines,
            // so results reach their starters within the same wait.
            android()
            printLog()
        } while (now < end)
    }

    /** The app's new log lines at INFO and above (the stand-ins of other apps log what they got). */
    private fun printLog() {
        val logs = ShadowLog.getLogs()
        // Only entries past printedLogs at INFO or above are printed; the counter then moves to
        // the full size, so skipped lower-level entries are not looked at again.
        for (item in logs.drop(printedLogs).filter { it.type >= Log.INFO }) println("log ${item.tag}: ${item.msg}")
        printedLogs = logs.size
    }

    /**
     * Android's part for activities, which Robolectric leaves out: each started activity whose class
     * the project holds is created on top of the one below it; another app's page started for a
     * result stays open for the user's answer; a finished activity's result goes back to the
     * activity that started it, which then comes back to the front.
     */
    private fun android() {
        // Repeats until a pass changes nothing, because creating or closing one activity can start
        // or finish another.
        do {
            var changed = false
            while (true) {
                // Drains every queued start, in order, before looking for finished pages.
                val started = shadowOf(activity).nextStartedActivityForResult ?: break
                open(started.intent, started.requestCode)
                changed = true
            }
            // filter makes a copy, so close() can remove entries from pages during the loop.
            for (page in pages.filter { it.controller?.get()?.isFinishing == true }) {
                close(page)
                changed = true
            }
        } while (changed)
    }

    /**
     * The topmost page that is one of the project's activities; system pages waiting for an answer
     * are skipped, so results and restarts go to a real activity.
     */
    private fun top(): Page? = pages.lastOrNull { it.controller != null }

    private fun open(intent: Intent, requestCode: Int) {
        // Taken before the new page is added, so the starter is the activity that was in front.
        val starter = top()
        // An explicit component is looked up directly; otherwise the selector, if set, or else the
        // intent itself is resolved through the package manager.
        val info = intent.component?.let { component ->
            runCatching { app.packageManager.getActivityInfo(component, 0) }.getOrNull()
        } ?: app.packageManager.resolveActivity(intent.selector ?: intent, 0)?.activityInfo
        // A class that cannot be loaded leaves type null, and the page is treated as another
        // app's.
        val type = info?.name?.let { runCatching { Class.forName(it) }.getOrNull() }
        if (type == null || !Activity::class.java.isAssignableFrom(type)) {
            println("android: opened ${info?.let { "${it.packageName}/${it.name}" } ?: "a system page"} for $intent")
            // Only starts made for a result stay open waiting for an answer; other starts of pages
            // outside the project are only printed.
            if (requestCode >= 0) pages += Page(intent, requestCode, starter?.controller?.get() as Activity?, null)
            return
        }
        println("android: creates ${type.name}")
        // The order matches a device's: the starter pauses, the new activity is created and
        // resumed, and then the starter stops.
        starter?.controller?.pause()
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(type as Class<Activity>, intent).setup()
        pages += Page(intent, requestCode, starter?.controller?.get() as Activity?, controller)
        starter?.controller?.stop()
        starter?.stopped = true
    }

    /** A finished activity: its result to its starter, the page below back to the front, then it goes. */
    private fun close(page: Page) {
        // Checked before removal, because only closing the front page brings the one below it
        // back.
        val wasTop = top() === page
        pages.remove(page)
        val finished = page.controller!!.get() as Activity
        page.controller.pause()
        println("android: ${finished.javaClass.name} finished" + if (page.requestCode >= 0) " with result ${shadowOf(finished).resultCode}" else "")
        // The result is delivered while the starter is still stopped and only then restarted and
        // resumed, so it arrives before onResume as on a device.
        answer(page, shadowOf(finished).resultCode, shadowOf(finished).resultIntent)
        val below = top()
        if (wasTop && below != null && below.stopped) {
            below.controller!!.restart().resume()
            below.stopped = false
        }
        // The finished activity is stopped and destroyed last, after the page below is back in
        // front.
        page.controller.stop().destroy()
    }

    /** Hands a result to the activity that started the page for one. */
    private fun answer(page: Page, resultCode: Int, data: Intent?) {
        // Nothing is delivered to a page not started for a result (requestCode -1) or one without
        // a starter.
        if (page.requestCode >= 0 && page.starter != null) shadowOf(page.starter).receiveResult(page.intent, resultCode, data)
    }

    /**
     * The user grants a runtime permission, in the permission dialog that the app opened if there is
     * one, or the overlay permission in the system's settings.
     */
    private fun grant(permission: String) {
        println("user grants $permission")
        // Overlay only turns on the settings flag; no page is answered.
        if (permission == "overlay") return ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(permission)
        // Every open permission request that names this permission is answered with the current
        // state of all the names it asked for: a request for CAMERA and RECORD_AUDIO after only
        // CAMERA was granted returns [0, -1], that is granted and denied.
        for (page in pages.filter { it.intent.action == REQUEST_PERMISSIONS && it.controller == null }) {
            // Requests without a names extra are left open.
            val names = page.intent.getStringArrayExtra(PERMISSION_NAMES) ?: continue
            if (permission !in names) continue
            pages.remove(page)
            val results = names.map { app.checkSelfPermission(it) }.toIntArray()
            answer(page, Activity.RESULT_OK, Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, results))
        }
    }

    /**
     * The user answers the picker or gallery that the app has open with the given files, which the
     * media provider hands on as content URIs, or cancels the system page that is open.
     */
    private fun answer(paths: JSONArray?) {
        // A pick answers the newest open GET_CONTENT or PICK page; "cancel" is not an array, so
        // optJSONArray gives null, and the newest system page of any kind is cancelled.
        val page = pages.lastOrNull { it.controller == null && (paths == null || it.intent.action in PICKS) }
            ?: return println("no system page is open")
        pages.remove(page)
        if (paths == null) {
            println("user cancels ${page.intent.action}")
            return answer(page, Activity.RESULT_CANCELED, null)
        }
        // Each path is copied into the media provider first, so the app receives content URIs as
        // it would from a real picker.
        val uris = List(paths.length()) { media(File(paths.getString(it))) }
        println("user picks $uris")
        // The first URI is set as data and every URI goes into clipData, so an app reading either
        // form sees the whole pick.
        val data = Intent().setData(uris[0])
        data.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        answer(page, Activity.RESULT_OK, data)
    }

    /** A file put through the media provider, as a picked file is: its content URI. */
    private fun media(file: File): Uri {
        // The MIME type is guessed from the extension: photo.jpg gives image/jpeg and the Images
        // collection, while an unknown extension falls back to octet-stream and Downloads.
        val type = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
        val collection = when (type.substringBefore('/')) {
            "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            else -> MediaStore.Downloads.EXTERNAL_CONTENT_URI
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(MediaStore.MediaColumns.MIME_TYPE, type)
        }
        val uri = app.contentResolver.insert(collection, values)!!
        // The file's bytes are copied into the new row's output stream, so reading the URI returns
        // them.
        app.contentResolver.openOutputStream(uri)!!.use { output -> file.inputStream().use { it.copyTo(output) } }
        return uri
    }

    private companion object {
        /**
         * The action and extras of Android's permission request dialog; grant() matches waiting
         * pages by them and answers in the same form.
         */
        const val REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"
        const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
        val PICKS = setOf(Intent.ACTION_GET_CONTENT, Intent.ACTION_PICK)
    }

    /**
     * Turns a JSON value from a line into what a parameter of the given type needs, recursing
     * through arrays, *JSONObject and typed classes; name is the path printed with callbacks, for
     * example pick#1.success.
     */
    private fun convert(value: Any?, type: Type, name: String): Any? {
        // A type that is not a class, such as a type variable, gets the generic conversion of
        // JSON.fromJsonValue.
        val raw = (if (type is ParameterizedType) type.rawType else type) as? Class<*> ?: return JSON.fromJsonValue(value)
        // JSON null and a missing argument both become null before the type is looked at.
        if (value == null || value == JSONObject.NULL) return null
        return when {
            // Any callback parameter gets a printing callback whatever the line's non-null value
            // is, such as "<callback>".
            UTSCallback::class.java.isAssignableFrom(raw) -> UTSCallback { received ->
                println("callback $name: ${received.joinToString(", ") { JSON.stringify(it) }}")
                received.forEach(::remember)
                null
            }
            raw == String::class.java -> value.toString()
            // Numbers are narrowed to what the parameter needs: 2.7 given for an Int parameter
            // becomes 2.
            raw == Int::class.javaPrimitiveType || raw == Int::class.javaObjectType -> (value as Number).toInt()
            raw == Long::class.javaPrimitiveType || raw == Long::class.javaObjectType -> (value as Number).toLong()
            raw == Double::class.javaPrimitiveType || raw == Double::class.javaObjectType -> (value as Number).toDouble()
            UTSArray::class.java.isAssignableFrom(raw) -> UTSArray<Any?>().apply {
                // The element type comes from the generic argument; a raw UTSArray converts its
                // elements as Any.
                val item = (type as? ParameterizedType)?.actualTypeArguments?.get(0) ?: Any::class.java
                val array = value as JSONArray
                for (index in 0 until array.length()) add(convert(array.get(index), item, name))
            }
            UTSJSONObject::class.java.isAssignableFrom(raw) -> jsonObject(raw, value as JSONObject, name)
            UTSObject::class.java.isAssignableFrom(raw) -> typedObject(raw, value as JSONObject, name)
            else -> JSON.fromJsonValue(value)
        }
    }

    /** Keeps each plain value of a callback's JSON object under its name, for {name} in later lines. */
    private fun remember(received: Any?) {
        // A String is parsed as JSON itself and any other value is stringified first; anything
        // that is not a JSON object is ignored.
        val json = runCatching { JSONObject(received as? String ?: JSON.stringify(received)) }.getOrNull() ?: return
        for (key in json.keys()) {
            val value = json.get(key)
            // Nested objects, arrays and nulls are skipped, so {"data":{"id":1}} records nothing,
            // while {"id":1,"ok":true} records id=1 and ok=true.
            if (value !is JSONObject && value !is JSONArray && value != JSONObject.NULL) values[key] = value.toString()
        }
    }

    /** A *JSONObject: every key is kept, and each one with a property is also set on it. */
    private fun jsonObject(type: Class<*>, json: JSONObject, name: String): Any {
        // The type needs a no-argument constructor.
        val target = type.getDeclaredConstructor().newInstance() as UTSJSONObject
        for (key in json.keys()) {
            // Every key is stored generically first, so keys without a matching property can still
            // be read from the object.
            target[key] = JSON.fromJsonValue(json.get(key))
            // Kotlin's setter of a property isX is setX.
            val setterName = "set" + if (Regex("is[A-Z].*").matches(key)) key.substring(2) else key.replaceFirstChar(Char::uppercase)
            val setter = type.methods.firstOrNull { it.name == setterName && it.parameterCount == 1 } ?: continue
            // The setter gets a value converted for its declared parameter type, so nested typed
            // objects, arrays and callbacks are built properly rather than left generic.
            setter.invoke(target, convert(json.get(key), setter.genericParameterTypes[0], "$name.$key"))
        }
        return target
    }

    /** A typed class: its primary constructor takes the properties in the order they are declared. */
    private fun typedObject(type: Class<*>, json: JSONObject, name: String): Any {
        // Instance fields other than synthetic ones, in the order reflection returns them, are
        // matched one for one with the constructor's parameters.
        val fields = type.declaredFields.filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }
        // The first constructor with as many parameters as there are fields is used; a key missing
        // from the JSON gives null through opt.
        val constructor = type.declaredConstructors.filter { it.parameterCount == fields.size }.first()
        val values = fields.mapIndexed { index, field ->
            convert(json.opt(field.name), constructor.genericParameterTypes[index], "$name.${field.name}")
        }
        return constructor.newInstance(*values.toTypedArray())
    }
}
