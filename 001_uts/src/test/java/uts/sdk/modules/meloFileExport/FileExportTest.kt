/*
 * Robolectric tests for the public file export calls: saving text, local files and downloads into
 * shared folders, verifying saved content by MD5, and opening or sharing a saved result. Each test
 * starts `Phone` with the current application and sets up an `EntryActivity` first. `save` and
 * `verify` go through `await`, which pumps the main looper until the completion callback hands
 * back a `MeloPublicFileResult`. Download cases use `serve`, a loopback HTTP server with fixed
 * answers per path. After each test the static root cache of `FileProvider` is emptied, because
 * every test gets new application folders.
 */
package uts.sdk.modules.meloFileExport

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpServer
import io.dcloud.host.EntryActivity
import io.dcloud.host.Phone
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class FileExportTest {
    /**
     * A getter rather than a stored value, so every access returns the current test's application
     * and never one captured earlier.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** FileProvider keeps its roots in a static cache, but each Robolectric test has new app folders. */
    @After
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @Before
    fun start() {
        // The host is started before the activity is built, and `setup()` drives that activity
        // through create, start and resume before any export call runs.
        Phone.start(RuntimeEnvironment.getApplication())
        Robolectric.buildActivity(EntryActivity::class.java).setup()
    }

    /**
     * Lower-case hex of the digest, always 32 characters. `%02x` on a negative byte prints its
     * unsigned value, so -1 becomes "ff".
     */
    private fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    /** Runs a call whose result comes back on "main" after work on "io". */
    private fun await(call: (UTSCallback) -> Unit): MeloPublicFileResult {
        var result: MeloPublicFileResult? = null
        // The callback takes its first argument as the result. The lambda writes the captured
        // local, which the polling loop below reads.
        call(UTSCallback { result = it[0] as MeloPublicFileResult })
        // Polls up to 500 times, idling the main looper and then sleeping 10 ms, so that work
        // finishing on another thread can post its result. Once the result is set, the remaining
        // iterations do nothing.
        repeat(500) { if (result == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
        // If no result arrived within the polling window, `!!` throws and the test fails there.
        return result!!
    }

    /**
     * Defaults are set first and `configure` runs after them, so a test can override any default.
     * `complete` is assigned last, so a test block cannot replace the callback that `await`
     * depends on.
     */
    private fun save(collection: String, configure: MeloPublicFileOptionsJSONObject.() -> Unit) = await { done ->
        saveMeloPublicFileByJs(MeloPublicFileOptionsJSONObject().apply {
            task_id = "task"
            display_name = "melo.bin"
            mime_type = "application/octet-stream"
            this.collection = collection
            configure()
            complete = done
        })
    }

    /**
     * Passes an earlier save result back in, so verification compares the stored file against that
     * result's URI and hash.
     */
    private fun verify(saved: MeloPublicFileResult) = await { done ->
        verifyMeloPublicFileByJs(MeloPublicFileVerifyOptionsJSONObject().apply { result = saved; complete = done })
    }

    /**
     * Copies every field of a native result into the JSON-object form that the open and share
     * calls accept.
     */
    private fun js(saved: MeloPublicFileResult) = MeloPublicFileResultJSONObject().apply {
        collection = saved.collection; display_name = saved.display_name; relative_path = saved.relative_path
        content_uri = saved.content_uri; mime_type = saved.mime_type; file_md5 = saved.file_md5
        bytes_written = saved.bytes_written; status = saved.status; success = saved.success
        error_code = saved.error_code; error_message = saved.error_message; http_status = saved.http_status
    }

    /**
     * Port 0 lets the system pick a free port, which tests read back from `address.port`. Each
     * route always answers with the same status and body, and `onRequest` runs before the headers
     * are sent, so it observes state while a request is still in flight.
     */
    private fun serve(vararg routes: Pair<String, Pair<Int, ByteArray>>, onRequest: () -> Unit = {}): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            for ((path, answer) in routes) createContext(path) { exchange ->
                onRequest()
                // Passing 0 as the length selects chunked encoding, so an empty body is still sent
                // correctly.
                exchange.sendResponseHeaders(answer.first, answer.second.size.toLong())
                exchange.responseBody.use { it.write(answer.second) }
            }
            start()
        }

    @Test
    fun savesTextAndLocalFilesThenVerifies() {
        // The display name contains a slash and a trailing space. The expected result
        // `notes_today.txt` shows the slash replaced by an underscore and the space trimmed. The
        // byte count of 10 is the length of "hello melo".
        val saved = save("download") { text_content = "hello melo"; display_name = "notes/today.txt "; mime_type = "text/plain" }
        assertEquals(listOf("saved", "Download/MELO/", "notes_today.txt", 10L), listOf(saved.status, saved.relative_path, saved.display_name, saved.bytes_written.toLong()))
        val uri = Uri.parse(saved.content_uri)
        assertEquals(md5("hello melo".toByteArray()), md5(app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }))
        assertEquals(md5("hello melo".toByteArray()), saved.file_md5)
        assertEquals("verified", verify(saved).status)
        // Writes the same number of bytes with different letters, so only the content hash can
        // reveal the change.
        app.contentResolver.openOutputStream(uri)!!.use { it.write("hello MELO".toByteArray()) }
        val changed = verify(saved)
        assertEquals(listOf("failed", "FILE_CHANGED", "本地文件内容已变化"), listOf(changed.status, changed.error_code, changed.error_message))
        val clip = File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(5000) { it.toByte() }) }
        val copied = save("video") { local_path = "file://" + clip.path; display_name = clip.name }
        assertEquals(listOf("DCIM/Camera/", 5000L, md5(clip.readBytes())), listOf(copied.relative_path, copied.bytes_written.toLong(), copied.file_md5))
    }

    @Test
    fun downloadFallsBackAfter503AndReportsProgress() {
        // 100,000 bytes whose values cycle with `(it * 7).toByte()`, large enough that its MD5
        // identifies the whole download.
        val body = ByteArray(100_000) { (it * 7).toByte() }
        var during = ""
        // Every request that reaches the server overwrites `during` with the progress JSON for
        // task "song", so the final value comes from the fallback request.
        val server = serve("/busy" to (503 to ByteArray(0)), "/song.mp3" to (200 to body)) { during = getMeloFileProgressByJs("song") }
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            // The primary URL answers 503, so the save succeeds only by switching to
            // `fallback_url`.
            val saved = save("audio") { task_id = "song"; url = "$base/busy"; fallback_url = "$base/song.mp3"; display_name = "song.mp3" }
            assertEquals(listOf(true, 200, "Music/MELO/", 100_000L, md5(body)), listOf(saved.success, saved.http_status, saved.relative_path, saved.bytes_written.toLong(), saved.file_md5))
            assertEquals(md5(body), md5(app.contentResolver.openInputStream(Uri.parse(saved.content_uri))!!.use { it.readBytes() }))
        } finally {
            server.stop(0)
        }
        // At the moment the fallback request arrived, progress still read as preparing with zero
        // bytes. Once the save finishes, the progress entry is gone and an empty object is
        // returned.
        assertEquals("""{"bytesWritten":0,"totalBytes":0,"phase":"preparing"}""", during)
        assertEquals("{}", getMeloFileProgressByJs("song"))
    }

    @Test
    fun saveFailuresCarryCodeAndMessage() {
        val server = serve("/gone" to (404 to ByteArray(0)))
        // The `try` is used as an expression, so the save result is kept while the server is
        // stopped in either case.
        val gone = try {
            save("audio") { url = "http://127.0.0.1:${server.address.port}/gone" }
        } finally {
            server.stop(0)
        }
        assertEquals(listOf(false, "HTTP_404", "下载失败（HTTP 404）"), listOf(gone.success, gone.error_code, gone.error_message))
        // No URL, local path or text content is given, so the save fails with the generic save
        // error code.
        val nothing = save("download") {}
        assertEquals(listOf("PUBLIC_SAVE_FAILED", "缺少下载地址或本地文件内容"), listOf(nothing.error_code, nothing.error_message))
    }

    @Test
    fun opensGalleryOrTheSavedFolder() {
        val saved = save("download") { text_content = "x" }
        // Overriding the collection to "image" makes the open call launch an intent whose selector
        // carries the gallery category, regardless of where the file was saved.
        assertTrue(openMeloPublicFileByJs(js(saved).apply { collection = "image" }))
        assertTrue(shadowOf(app).nextStartedActivity.selector!!.hasCategory(Intent.CATEGORY_APP_GALLERY))

        assertTrue(openMeloPublicFileByJs(js(saved)))
        val view = shadowOf(app).nextStartedActivity
        // For a download the opened component is `Phone.FILES`, and the data is a documents URI
        // for the relative folder without its trailing slash.
        assertEquals(Phone.FILES, view.component)
        assertEquals(DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Download/MELO"), view.data)
    }

    @Test
    fun sharesASavedFileThroughTheFileProvider() {
        // Cleared before sharing as well, so the provider resolves its roots against this test's
        // cache folder even if setup already populated the cache.
        forgetFileProviderRoots()
        val file = File(app.cacheDir, "song.mp3").apply { writeText("tune") }
        val saved = MeloPublicFileResult(null, true, "saved", Uri.fromFile(file).toString(), file.name, "audio/mpeg", "audio", "Music/MELO/", 4, "", 0, "", "")
        assertTrue(shareMeloPublicFileByJs(js(saved)))
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER to "Share file", chooser.action to chooser.getStringExtra(Intent.EXTRA_TITLE))
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        assertEquals(Uri.parse("content://com.velbevel.melo.dc.fileprovider/cache/song.mp3"), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        // Reading the clip-data URI through the resolver returns the file's text, which shows the
        // granted URI actually resolves.
        assertEquals("tune", app.contentResolver.openInputStream(send.clipData!!.getItemAt(0).uri)!!.use { it.reader().readText() })
    }
}
