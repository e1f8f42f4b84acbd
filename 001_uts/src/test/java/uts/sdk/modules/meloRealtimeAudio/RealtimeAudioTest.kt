/*
 * Drives the realtime-audio module through its ByJs start, stop and cancel functions under
 * Robolectric, with a shadow microphone source that plays a known sine wave. Every callback
 * appends its name and arguments to one shared list. idleUntil pumps the main looper until a
 * condition holds, so anything posted to the main thread gets delivered. One test checks frame
 * size and level, that stop ends with a final stopped event and nothing after, and that cancel
 * ends silently; the other checks the permission failure.
 */
package uts.sdk.modules.meloRealtimeAudio

import android.Manifest
import android.os.Looper
import android.util.Base64
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.util.Collections
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class RealtimeAudioTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Each entry is the callback's name followed by its arguments, for example frame, Base64 audio
     * and level.
     */
    private val events = Collections.synchronizedList(mutableListOf<List<Any?>>())

    private fun callback(name: String) = UTSCallback { events.add(listOf(name) + it) }

    private fun idleUntil(done: () -> Boolean) {
        // Runs up to 300 rounds of idling plus 10 ms, about 3 s in all; it never fails by itself,
        // so a timeout shows up in the asserts that follow.
        repeat(300) { if (!done()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
    }

    private fun start() = startRealtimeAudioByJs(StartRealtimeAudioOptionsJSONObject().apply {
        maxDurationMs = 5000
        onStart = callback("start")
        onFrame = callback("frame")
        onError = callback("error")
    })

    @Test
    fun streamsMicrophoneFramesUntilStoppedOrCancelled() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A 400 Hz sine at a tenth of full scale, read at the pace of a 16 kHz microphone.
        var sample = 0
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                    // At 16 kHz, 16-bit mono is 32 bytes per millisecond, so a 1280-byte read
                    // sleeps 40 ms, pacing reads like real capture.
                    Thread.sleep(sizeInBytes / 32L)
                    for (index in 0 until sizeInBytes / 2) {
                        // At 16 kHz a 400 Hz wave repeats every 40 samples; each value is stored
                        // low byte first, as little-endian 16-bit PCM.
                        val value = (sin(2 * PI * 400 * sample++ / 16000) * 3276.8).toInt()
                        audioData[offsetInBytes + 2 * index] = value.toByte()
                        audioData[offsetInBytes + 2 * index + 1] = (value shr 8).toByte()
                    }
                    return sizeInBytes
                }
            }
        }
        assertTrue(isRealtimeAudioAvailableByJs())
        start()
        idleUntil { events.count { it[0] == "frame" } >= 3 }
        stopRealtimeAudioByJs(StopRealtimeAudioOptionsJSONObject().apply { onSuccess = callback("stopped"); onError = callback("error") })
        idleUntil { events.any { it[0] == "stopped" } }
        val seen = events.size
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        // No event may follow the stopped callback, even after more time and idling.
        assertEquals(seen, events.size)
        assertEquals(listOf("start"), events.first())
        assertEquals(listOf("stopped"), events.last())
        val frames = events.filter { it[0] == "frame" }
        assertTrue(frames.size >= 3)
        for (frame in frames) {
            // 1280 bytes is 640 samples, which is 40 ms of audio per frame.
            assertEquals(1280, Base64.decode(frame[1] as String, Base64.NO_WRAP).size)
            // RMS 0.1 / sqrt(2) times 4.5
            assertEquals(0.318, (frame[2] as Number).toDouble(), 0.002)
        }
        // Cancel ends a new session with no callback at all.
        events.clear()
        start()
        idleUntil { events.any { it[0] == "frame" } }
        cancelRealtimeAudioByJs()
        val before = events.size
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before, events.size)
    }

    @Test
    fun withoutMicrophonePermissionStartFails() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        start()
        idleUntil { events.isNotEmpty() }
        assertEquals(listOf(listOf("error", "microphone permission required")), events)
    }
}
