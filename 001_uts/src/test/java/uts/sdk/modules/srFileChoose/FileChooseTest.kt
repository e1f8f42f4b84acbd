/*
 * Tests the file-choosing module's ByJs functions against a Robolectric EntryActivity host that is
 * started fresh before each test. Files are seeded through MediaStore Downloads. A pick is
 * simulated by taking the activity's next started-for-result intent and feeding a result back to
 * it, after which the module answers through complete or fail. The tests cover copying a chosen
 * file to the cache, the size limit, cancel and a destroyed host, a gallery pick that survives a
 * file pick started meanwhile, Base64 reads of paths and content URIs, and audio duration.
 */
package uts.sdk.modules.srFileChoose

import android.app.Activity
import android.content.ClipData
import android.content.ContentValues
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import io.dcloud.host.EntryActivity
import io.dcloud.host.Phone
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileChooseTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var host: ActivityController<EntryActivity>
    private val activity: Activity get() = host.get()

    @Before
    fun start() {
        Phone.start(app)
        // setup() takes the host through create, start and resume, so it can start pickers for
        // results.
        host = Robolectric.buildActivity(EntryActivity::class.java).setup()
    }

    private fun media(name: String, type: String, bytes: ByteArray): Uri {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, type)
        }
        // Inserting under Downloads yields a content URI that carries the display name and MIME
        // type; the bytes are then written through that URI.
        val uri = app.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)!!
        app.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
        return uri
    }

    /** Picks a file the way the host does: the picker intent starts, then its result comes back. */
    private fun chooseFile(maxBytes: Number?, resultCode: Int, data: Intent?): Any? {
        var completed: Any? = null
        chooseFileFromModuleByJs(ChooseFileOptionsJSONObject().apply {
            maxFileSizeBytes = maxBytes
            complete = UTSCallback { completed = it[0] }
        })
        // Fails unless the module has already started ACTION_GET_CONTENT with request code 100.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT to 100, started.intent.action to started.requestCode)
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
        // No looper idling happens here, so complete must have run by the time receiveResult
        // returns.
        return completed
    }

    @Test
    fun chosenFileIsCopiedToTheCache() {
        val uri = media("notes.txt", "text/plain", "hello melo".toByteArray())
        val result = chooseFile(null, Activity.RESULT_OK, Intent().setData(uri)) as ChooseFileResult
        // 10 is the byte length of "hello melo".
        assertEquals(10L, result.size)
        assertEquals("notes.txt", result.name)
        assertTrue(result.temporaryCopy)
        assertEquals("hello melo", File(result.path).readText())
    }

    @Test
    fun oversizeCancelAndNoActivityFail() {
        // Offers 2048 bytes against a 1024-byte limit.
        val big = chooseFile(1024, Activity.RESULT_OK, Intent().setData(media("big.bin", "application/octet-stream", ByteArray(2048))))
        assertEquals(listOf(9010002, "File too large", "uts-api"), (big as ChooseFileFail).let { listOf(it.errCode, it.errMsg, it.errSubject) })
        assertEquals(9010001, (chooseFile(1024, Activity.RESULT_CANCELED, null) as ChooseFileFail).errCode)
        // With the host destroyed, fail must be called at once, with the same code as a cancel.
        host.pause().stop().destroy()
        var failed: ChooseFileFail? = null
        chooseFileFromModuleByJs(ChooseFileOptionsJSONObject().apply { fail = UTSCallback { failed = it[0] as ChooseFileFail } })
        assertEquals(9010001, failed!!.errCode)
    }

    @Test
    fun galleryMediaSurvivesAFilePickMeanwhile() {
        val image = media("cover.png", "image/png", ByteArray(300))
        val video = media("clip.mp4", "video/mp4", ByteArray(700))
        var result: Any? = null
        chooseGalleryMediaFromModuleByJs(GalleryMediaOptionsJSONObject().apply {
            // A non-integer count still lets the pick go ahead.
            count = 3.7
            complete = UTSCallback { result = it[0] }
        })
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Phone.GALLERY to MediaPicker.REQUEST_CODE, pick.intent.component to pick.requestCode)
        // A file pick cancelled while the gallery pick is open must leave the pending gallery
        // request intact.
        assertEquals(9010001, (chooseFile(null, Activity.RESULT_CANCELED, null) as ChooseFileFail).errCode)
        // Puts two items in clipData, the way multi-select pickers return them; tempFiles keeps
        // this order.
        val data = Intent().apply { clipData = ClipData.newRawUri("", image).apply { addItem(ClipData.Item(video)) } }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, data)
        // Waits for the gallery result, pumping the looper for up to about 5 s.
        repeat(500) { if (result == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
        val media = result as GalleryMediaResult
        assertEquals("chooseMedia:ok" to "image,video", media.errMsg to media.type)
        assertEquals(listOf(300L, 700L), media.tempFiles.map { File(it.tempFilePath).length() })
        assertEquals(listOf("cover.png" to "image", "clip.mp4" to "video"), media.tempFiles.map { it.name to it.fileType })
        // The busy flag is clear again once the result is delivered.
        assertFalse(galleryMediaBusy)
        // The photo picker is there on SDK 35, so no gallery fallback is needed.
        assertFalse(shouldUseGalleryFallbackFromModuleByJs())
    }

    @Test
    fun readsPathsAndContentAsBase64() {
        val bytes = byteArrayOf(1, 2, 3, -1, 0x7f)
        val file = File(app.cacheDir, "data.bin").apply { writeBytes(bytes) }
        val expected = Base64.encodeToString(bytes, Base64.NO_WRAP)
        // A plain path and a content URI string read back the same Base64, while a missing file
        // gives null.
        assertEquals(expected, readFileFromModuleByJs(file.path))
        assertEquals(expected, readFileFromModuleByJs(media("data.bin", "application/octet-stream", bytes).toString()))
        assertNull(readFileFromModuleByJs(File(app.cacheDir, "missing.bin").path))
    }

    @Test
    fun readsAudioDuration() {
        val path = File(app.cacheDir, "song.mp3").path
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "12345")
        assertEquals(12345.0, readAudioDurationFromModuleByJs(path))
        // A blank path gives the Int 0, while a known path gives its duration as a Double.
        assertEquals(0, readAudioDurationFromModuleByJs(" "))
    }
}
