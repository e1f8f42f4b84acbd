/*
 * Robolectric tests for the lite FFmpeg module: running ffmpeg command lines, superseding and
 * cancelling runs, and drawing posters, poster batches and text overlays into PNG files. Every
 * callback appends a name and payload to a shared `events` list, `of` filters that list by name,
 * and `await` idles the main looper until a condition holds or 60 seconds pass. The execute tests
 * start real `ffmpeg` child processes and call `ffprobe`, and `ffmpegRunning` inspects those child
 * processes directly. After each test any run still going is cancelled.
 */
package uts.sdk.modules.meloLiteFfmpeg

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiteFfmpegTest {
    @get:Rule
    val temp = TemporaryFolder()
    /**
     * A copy-on-write list, because callbacks may add entries from worker threads while the test
     * thread filters the list.
     */
    private val events = CopyOnWriteArrayList<Pair<String, Any?>>()
    /**
     * With `-re` ffmpeg reads input at its native rate, so this 120-second sine wave written to a
     * null output keeps running for about two minutes. That is long enough to still be alive when
     * it is cancelled or superseded.
     */
    private val longRun = arrayOf("-re", "-f", "lavfi", "-i", "sine=duration=120", "-f", "null", "-")

    @After
    fun stop() = cancelLiteFfmpegByJs()

    private fun callback(name: String) = UTSCallback { args ->
        events.add(name to (args.singleOrNull() ?: args))
        null
    }

    private fun of(name: String) = events.filter { it.first == name }.map { it.second }

    private fun await(done: () -> Boolean) {
        // Wall-clock deadline of 60 seconds. On timeout the failure message includes every
        // recorded event.
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out: $events" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Only direct children of the test JVM whose command path ends in "ffmpeg" count.
     */
    private fun ffmpegRunning() = ProcessHandle.current().children().anyMatch { it.info().command().orElse("").endsWith("ffmpeg") }

    /**
     * Relative paths in the arguments resolve against the temp folder, which is set as `workDir`.
     * Audio is required only when an encoded output path is given. Each callback is recorded as
     * "<tag>.<kind>", so concurrent runs stay distinguishable.
     */
    private fun execute(tag: String, vararg args: String, encoded: String = "", final: String = "") =
        executeLiteFfmpegByJs(LiteFfmpegOptionsJSONObject().apply {
            this.args = _uA(*args)
            workDir = temp.root.path
            expectedDurationUs = 1_000_000
            encodedOutputPath = encoded
            finalOutputPath = final
            requireAudio = encoded.isNotEmpty()
            progress = callback("$tag.log")
            nativeProgress = callback("$tag.stats")
            success = callback("$tag.success")
            fail = callback("$tag.fail")
            complete = callback("$tag.complete")
        })

    private fun png(name: String, color: Int, width: Int = 200, height: Int = 120): File {
        val file = temp.newFile(name)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        // A solid-colour PNG. Quality 100 is ignored by the lossless PNG format.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    private fun poster(output: String) = LitePosterOptionsJSONObject().apply {
        // A 64×64 green cover on a 360×640 poster, so a pure green pixel can only come from the
        // cover.
        coverPath = png("cover.png", Color.GREEN, 64, 64).path
        outputPath = output
        width = 360
        height = 640
        songTitle = "Night Drive"
        creatorName = "Melo Creator"
        coverColor = "#203060"
        isPureMusic = true
        moodSummary = "calm"
        tagsText = "#lofi #night"
        prevLyric = "before"
        currentLyric = "now"
        nextLyric = "after"
        currentPercent = 50
        success = callback("poster.success")
        fail = callback("poster.fail")
    }

    @Test
    fun executeMakesMp4WithAudioFromFramesAndWav() {
        png("frame1.png", Color.RED)
        png("frame2.png", Color.BLUE)
        val samples = 8000
        // A 44-byte WAV header followed by 8000 16-bit mono samples at 8000 Hz, which is one
        // second of audio. The byte rate is 16000 and the block align is 2.
        val wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size field is 36 plus the data size, covering everything after the first 8
        // bytes: 36 + 16000 = 16036.
        wav.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        // Sine samples with an amplitude of 8000, so the audio track is not silent.
        repeat(samples) { wav.putShort((Math.sin(it * 0.35) * 8000).toInt().toShort()) }
        temp.newFile("tone.wav").writeBytes(wav.array())
        val final = File(temp.root, "video/out.mp4")
        assertTrue(isLiteFfmpegAvailableByJs())
        // Two frames at 2 fps give one second of video, and `-shortest` trims to the shorter
        // stream. ffmpeg writes `out.part.mp4` in the work folder, which is also the encoded path,
        // while the final path sits in a `video/` folder that does not exist yet.
        execute("run", "-y", "-framerate", "2", "-i", "frame%d.png", "-i", "tone.wav", "-pix_fmt", "yuv420p",
            "-shortest", "out.part.mp4", encoded = File(temp.root, "out.part.mp4").path, final = final.path)
        await { of("run.complete").isNotEmpty() }
        assertEquals(0, (of("run.success").single() as LiteFfmpegResult).code)
        // The intermediate file no longer exists after success, and the final path is the one
        // probed next.
        assertFalse(File(temp.root, "out.part.mp4").exists())
        val probe = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0", final.path).start()
        // `ffprobe` prints one codec type per stream, so the final file must hold exactly one
        // video stream followed by one audio stream.
        assertEquals(listOf("video", "audio"), probe.inputStream.bufferedReader().readLines())
        assertTrue(of("run.log").isNotEmpty())
        val stats = of("run.stats").last() as LiteFfmpegProgress
        // Measured against the one-second `expectedDurationUs`, the last native stats must report
        // processed time and a percent between 1 and 100.
        assertTrue(stats.processedUs.toLong() > 0 && stats.percent.toDouble() in 1.0..100.0)
    }

    @Test
    fun posterIsDrawnAtItsSizeWithCoverAndPercentBar() {
        val output = File(temp.root, "poster.png").path
        renderLitePosterByJs(poster(output))
        await { events.isNotEmpty() }
        assertEquals(output, (of("poster.success").single() as LitePosterResult).filePath)
        val image = BitmapFactory.decodeFile(output)
        assertEquals(360 to 640, image.width to image.height)
        // x = 180 is half of the 360 width, and at this height the pixel must be pure cover green.
        assertEquals(Color.GREEN, image.getPixel(180, 210))
        // The bar (7 % of the width in from each side, 9 % above the tagline) is white up to 50 %.
        assertEquals(Color.WHITE, image.getPixel(100, 584))
        // Past the 50 % point the bar is not white, and the top-left corner is not cover green.
        assertTrue(image.getPixel(260, 584) != Color.WHITE && image.getPixel(5, 5) != Color.GREEN)
    }

    @Test
    fun batchWritesEveryFrameWithProgress() {
        val outputs = (1..3).map { File(temp.root, "frames/f$it.png").path }
        renderLitePosterBatchByJs(LitePosterBatchOptionsJSONObject().apply {
            // An empty cover path: the batch renders without a cover image.
            coverPath = ""
            outputPaths = _uA(*outputs.toTypedArray())
            width = 120
            height = 200
            songTitle = "A title much wider than this small poster"
            animateTitle = true
            // One marquee offset, lyric triple and percent per output path, three frames in all,
            // with a title wider than the poster.
            titleMarqueeOffsets = _uA(0, 40, 80)
            creatorName = "Melo"
            prevLyrics = _uA("a", "b", "c")
            currentLyrics = _uA("b", "c", "d")
            nextLyrics = _uA("c", "d", "e")
            currentPercents = _uA(10, 50, 90)
            progress = callback("batch.progress")
            success = callback("batch.success")
        })
        await { of("batch.success").isNotEmpty() }
        assertEquals(3, (of("batch.success").single() as LitePosterBatchResult).count)
        // Progress arrives as (done, total) pairs, one per written frame, in order.
        assertEquals(listOf(listOf(1, 3), listOf(2, 3), listOf(3, 3)), of("batch.progress"))
        val frames = outputs.map { BitmapFactory.decodeFile(it) }
        // All frames share the requested size, and the first two differ because their offsets,
        // lyrics and percents differ.
        assertTrue(frames.all { it.width == 120 && it.height == 200 } && !frames[0].sameAs(frames[1]))
    }

    @Test
    fun textOverlayShrinksTextIntoTheImage() {
        val output = File(temp.root, "text.png").path
        renderLiteTextOverlayByJs(LiteTextOverlayOptionsJSONObject().apply {
            text = "MELO"
            outputPath = output
            width = 200
            height = 60
            // A maximum font size of 200 does not fit a 60-pixel-high image, so the text has to be
            // shrunk.
            maxFontSize = 200
            // The colour is given as "r,g,b". Without a shadow, pure red pixels from the text
            // itself are expected.
            color = "255,0,0"
            shadow = false
            success = callback("text.success")
        })
        await { events.isNotEmpty() }
        assertEquals(output, (of("text.success").single() as LiteTextOverlayResult).filePath)
        val image = BitmapFactory.decodeFile(output)
        val pixels = IntArray(200 * 60).also { image.getPixels(it, 0, 200, 0, 0, 200, 60) }
        // The background stays transparent; only the text is drawn.
        assertEquals(Color.TRANSPARENT, image.getPixel(0, 0))
        assertTrue(pixels.contains(Color.RED))
    }

    @Test
    fun newerExecuteSupersedesTheRunningOne() {
        execute("first", *longRun)
        execute("second", "-f", "lavfi", "-i", "sine=duration=0.1", "-f", "null", "-")
        // The first run's fail callback has already fired when the second execute returns, so no
        // `await` is needed before this check.
        val superseded = of("first.fail").single() as LiteFfmpegFail
        assertEquals(9012099 to "已有新的视频生成任务开始", superseded.errCode to superseded.errMsg)
        await { of("second.complete").isNotEmpty() && !ffmpegRunning() }
        assertEquals(0, (of("second.success").single() as LiteFfmpegResult).code)
        // The superseded run still reports `complete` exactly once, after its `fail`.
        assertEquals(1, of("first.complete").size)
    }

    @Test
    fun cancelStopsFfmpegAndFailsTheTask() {
        execute("run", *longRun)
        await { ffmpegRunning() }
        cancelLiteFfmpegByJs()
        // Cancelling reports failure synchronously, before ffmpeg has actually exited, so the
        // process is awaited separately below.
        val cancelled = of("run.fail").single() as LiteFfmpegFail
        assertEquals(9012099 to "已取消生成", cancelled.errCode to cancelled.errMsg)
        await { !ffmpegRunning() }
        assertTrue(of("run.success").isEmpty())
    }

    @Test
    fun nonZeroExitCodeReachesFail() {
        // The input file does not exist, so ffmpeg exits with a non-zero code.
        execute("run", "-i", "missing.png", "out.mp4")
        await { of("run.complete").isNotEmpty() }
        val fail = of("run.fail").single() as LiteFfmpegFail
        // The error code must be neither 0 nor the other fixed code that the module uses.
        assertTrue(fail.errCode.toInt() != 0 && fail.errCode.toInt() != 9012001)
        assertEquals("视频生成失败", fail.errMsg)
        // The fail payload carries the collected ffmpeg log, which names the missing input.
        assertTrue(fail.logs!!.contains("missing.png"))
    }
}
