/*
 * Connects meloLiteFfmpeg calls to ffmpeg runs and bitmap rendering. Each public entry point reads
 * the current generation, starts a new thread through worker, and reports only through dispatch.
 * cancel reaches running work through the two shared pieces of state: sessions for ffmpeg
 * processes, and generation for renders. Poster frames come from PosterPainter, text overlays come
 * from a shrinking StaticLayout, and write picks the encoder from the output name.
 */
package uts.sdk.modules.meloLiteFfmpeg

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils

import io.dcloud.uts.UTSArray

import org.ffmpeg.FFmpeg
import org.ffmpeg.FFmpegSession

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Android backend of meloLiteFfmpeg: ffmpeg runs through the engine, posters and text overlays are
 * drawn with android.graphics. Work runs on its own thread and every callback is posted to the
 * main looper; Index.kt drops callbacks of superseded tasks by their tokens.
 *
 * Images are written as JPEG when outputPath ends in .jpg or .jpeg, otherwise as PNG. A poster's
 * currentPercent runs from 0 to 100.
 */
object NativeCode {
	// cancel() moves the generation on; work that started under an older one stops.
	private val generation = AtomicLong(0L)
	/**
	 * Holds each session from just after FFmpeg.start until waitFor returns, so cancel only
	 * reaches processes that are still running.
	 */
	private val sessions = ConcurrentHashMap.newKeySet<FFmpegSession>()

	@JvmStatic
	fun isAvailable(): Boolean {
		return FFmpeg.isAvailable()
	}

	/** Stops every running task: the ffmpeg process, and renders before their next image. */
	@JvmStatic
	fun cancel() {
		// The generation moves first, so any task that checks after this sees the cancel even if
		// its session was never in the set.
		generation.incrementAndGet()
		sessions.forEach { it.cancel() }
	}

	/**
	 * Runs ffmpeg with args in workDir. On exit 0 the encoded file must exist (with an audio track
	 * when requireAudio is set) and is moved to finalOutputPath before onExit reports the code.
	 * onStats sends the processed microseconds and their percent of expectedDurationUs.
	 */
	@JvmStatic
	fun execute(
		args: UTSArray<String>,
		workDir: String,
		expectedDurationUs: Number,
		encodedOutputPath: String,
		finalOutputPath: String,
		requireAudio: Boolean,
		onExit: (Int, String) -> Unit,
		onError: (String, String) -> Unit,
		onLog: (String) -> Unit,
		onStats: (Number, Number) -> Unit
	) {
		val currentGeneration = generation.get()
		// The arguments are copied to a plain list on the caller's thread before the worker
		// starts.
		val arguments = args.toList()
		val expectedUs = expectedDurationUs.toDouble()
		worker {
			val logs = StringBuffer()
			try {
				// An empty workDir passes null, so the engine picks its own working directory.
				val session = FFmpeg.start(arguments, if (workDir.isEmpty()) null else File(workDir))
				sessions.add(session)
				// A cancel that lands between the generation read and sessions.add would miss this
				// session, so it is stopped here instead.
				if (generation.get() != currentGeneration) {
					session.cancel()
				}
				val code = try {
					session.waitFor({ line ->
						logs.append(line).append('\n')
						dispatch { onLog(line) }
					}, { processedUs ->
						val percent = if (expectedUs > 0) Math.min(100.0, processedUs * 100.0 / expectedUs) else 0.0
						dispatch { onStats(processedUs, percent) }
					})
				} finally {
					sessions.remove(session)
				}
				// A cancelled run reports onError, not onExit, even if ffmpeg exited with 0.
				if (generation.get() != currentGeneration) {
					dispatch { onError("ffmpeg cancelled", logs.toString()) }
					return@worker
				}
				// When encodedOutputPath is empty, the final path is checked directly. Relative
				// paths resolve against workDir.
				val encoded = resolve(workDir, encodedOutputPath.ifEmpty { finalOutputPath })
				// A non-zero exit skips the output checks and the move, and onExit still reports
				// the code with the logs.
				if (code == 0 && encoded != null) {
					if (!encoded.isFile || encoded.length() == 0L) {
						dispatch { onError("encoded output missing", logs.toString()) }
						return@worker
					}
					if (requireAudio && !FFmpeg.hasAudioStream(encoded)) {
						dispatch { onError("encoded output has no audio track", logs.toString()) }
						return@worker
					}
					val target = resolve(workDir, finalOutputPath)
					if (target != null && target != encoded) {
						target.parentFile?.mkdirs()
						// renameTo can fail, for example across file systems. The fallback copies
						// with overwrite and then deletes the source.
						if (!encoded.renameTo(target)) {
							encoded.copyTo(target, true)
							encoded.delete()
						}
					}
				}
				dispatch { onExit(code, logs.toString()) }
			} catch (exception: Throwable) {
				// Failures in start, waitFor, the checks or the move all become onError, with the
				// logs gathered so far.
				dispatch { onError("ffmpeg execute failed", exception.toString() + "\n" + logs) }
			}
		}
	}

	@JvmStatic
	fun renderPoster(
		coverPath: String,
		logoPath: String,
		outputPath: String,
		width: Number,
		height: Number,
		songTitle: String,
		titleMarqueeOffset: Number,
		creatorName: String,
		coverColor: String,
		isPureMusic: Boolean,
		moodSummary: String,
		tagsText: String,
		brandTagline: String,
		prevLyric: String,
		currentLyric: String,
		nextLyric: String,
		currentPercent: Number,
		onSuccess: (String) -> Unit,
		onError: (String, String) -> Unit
	) {
		renderImage(outputPath, "poster", onSuccess, onError) {
			// decode gives null for an empty or undecodable path. The painter then draws a
			// translucent placeholder instead of a cover, or skips the logo.
			PosterPainter(decode(coverPath), decode(logoPath), width.toInt(), height.toInt(), songTitle, creatorName,
				coverColor, isPureMusic, moodSummary, tagsText, brandTagline)
				.draw(titleMarqueeOffset.toFloat(), prevLyric, currentLyric, nextLyric, currentPercent.toFloat())
		}
	}

	/**
	 * The poster once per output path, with that frame's lyrics, percent and (when animateTitle is
	 * set) title offset; a list shorter than outputPaths leaves "" or 0 for the missing frames.
	 */
	@JvmStatic
	fun renderPosterBatch(
		coverPath: String,
		logoPath: String,
		outputPaths: UTSArray<String>,
		width: Number,
		height: Number,
		songTitle: String,
		animateTitle: Boolean,
		titleMarqueeOffsets: UTSArray<Number>,
		creatorName: String,
		coverColor: String,
		isPureMusic: Boolean,
		moodSummary: String,
		tagsText: String,
		brandTagline: String,
		prevLyrics: UTSArray<String>,
		currentLyrics: UTSArray<String>,
		nextLyrics: UTSArray<String>,
		currentPercents: UTSArray<Number>,
		onSuccess: (Number) -> Unit,
		onError: (String, String) -> Unit,
		onProgress: (Number, Number) -> Unit
	) {
		val currentGeneration = generation.get()
		val paths = outputPaths.toList()
		val offsets = titleMarqueeOffsets.toList()
		val prev = prevLyrics.toList()
		val current = currentLyrics.toList()
		val next = nextLyrics.toList()
		val percents = currentPercents.toList()
		worker {
			try {
				// One painter and its single bitmap serve every frame. Each frame is written to
				// disk before the next draw paints over it.
				val painter = PosterPainter(decode(coverPath), decode(logoPath), width.toInt(), height.toInt(), songTitle,
					creatorName, coverColor, isPureMusic, moodSummary, tagsText, brandTagline)
				for (index in paths.indices) {
					// Checked before each frame, so a cancel stops the batch and leaves the frames
					// already written on disk.
					if (generation.get() != currentGeneration) {
						dispatch { onError("poster batch cancelled", "") }
						return@worker
					}
					val offset = if (animateTitle) offsets.getOrNull(index)?.toFloat() ?: 0f else 0f
					val bitmap = painter.draw(offset, prev.getOrNull(index) ?: "", current.getOrNull(index) ?: "",
						next.getOrNull(index) ?: "", percents.getOrNull(index)?.toFloat() ?: 0f)
					write(bitmap, paths[index])
					// Reports frames done out of the total, so after the third of ten it sends 3
					// and 10.
					dispatch { onProgress(index + 1, paths.size) }
				}
				dispatch { onSuccess(paths.size) }
			} catch (exception: Throwable) {
				dispatch { onError("poster batch render failed", exception.toString()) }
			}
		}
	}

	/**
	 * Text centred in a transparent width x height image, at the largest size from maxFontSize
	 * down to minFontSize whose wrapped lines fit the height. color is "r,g,b".
	 */
	@JvmStatic
	fun renderTextOverlay(
		text: String,
		outputPath: String,
		width: Number,
		height: Number,
		maxFontSize: Number,
		minFontSize: Number,
		color: String,
		bold: Boolean,
		shadow: Boolean,
		onSuccess: (String) -> Unit,
		onError: (String, String) -> Unit
	) {
		renderImage(outputPath, "text overlay", onSuccess, onError) {
			val bitmap = Bitmap.createBitmap(width.toInt(), height.toInt(), Bitmap.Config.ARGB_8888)
			val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
			paint.color = parseColor(color, Color.WHITE)
			paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
			val smallest = minFontSize.toFloat()
			// If maxFontSize is below minFontSize, only minFontSize is tried.
			var size = Math.max(maxFontSize.toFloat(), smallest)
			var layout: StaticLayout
			while (true) {
				paint.textSize = size
				if (shadow) {
					// The shadow scales with the text size: at 32 px it has radius 4 and a
					// downward offset of 2.
					paint.setShadowLayer(size / 8, 0f, size / 16, 0x99000000.toInt())
				}
				@Suppress("DEPRECATION")
				layout = StaticLayout(text, paint, bitmap.width, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false)
				// Shrinks by 1 px per pass, so max 40 and min 20 try 40, 39 and so on until the
				// wrapped height fits. At the minimum it stops even if the text is still too tall.
				if (layout.height <= bitmap.height || size <= smallest) {
					break
				}
				size = Math.max(smallest, size - 1)
			}
			val canvas = Canvas(bitmap)
			// Centres the layout vertically. A layout taller than the bitmap gets a negative
			// shift, so the overflow is cut equally at the top and bottom.
			canvas.translate(0f, (bitmap.height - layout.height) / 2f)
			layout.draw(canvas)
			bitmap
		}
	}

	/** Draws on a worker thread and writes the image to outputPath, unless cancel() came first. */
	private fun renderImage(outputPath: String, name: String, onSuccess: (String) -> Unit, onError: (String, String) -> Unit, draw: () -> Bitmap) {
		val currentGeneration = generation.get()
		worker {
			try {
				val bitmap = draw()
				// Cancellation does not interrupt draw. It only stops the image from being written
				// after draw returns.
				if (generation.get() != currentGeneration) {
					dispatch { onError("$name cancelled", "") }
					return@worker
				}
				write(bitmap, outputPath)
				dispatch { onSuccess(outputPath) }
			} catch (exception: Throwable) {
				dispatch { onError("$name render failed", exception.toString()) }
			}
		}
	}

	/** A poster's fixed parts; draw() paints one frame into the same bitmap each time. */
	private class PosterPainter(
		private val cover: Bitmap?,
		private val logo: Bitmap?,
		width: Int,
		height: Int,
		private val songTitle: String,
		private val creatorName: String,
		coverColor: String,
		private val isPureMusic: Boolean,
		private val moodSummary: String,
		private val tagsText: String,
		private val brandTagline: String
	) {
		private val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
		private val canvas = Canvas(bitmap)
		private val accent = parseColor(coverColor, 0xFF1E2233.toInt())
		private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
		private val text = TextPaint(Paint.ANTI_ALIAS_FLAG)
		// Sizes are in hundredths of the width.
		private val unit = width / 100f
		private val pad = unit * 7
		private val inner = width - pad * 2

		fun draw(titleOffset: Float, prevLyric: String, currentLyric: String, nextLyric: String, percent: Float): Bitmap {
			val width = bitmap.width.toFloat()
			val height = bitmap.height.toFloat()
			// The cover colour, darkened towards the bottom so that white text stays readable.
			canvas.drawColor(accent)
			paint.color = Color.WHITE
			// A vertical black gradient, light at the top and heavier at the bottom, drawn over
			// the accent fill.
			paint.shader = LinearGradient(0f, 0f, 0f, height, 0x33000000, 0xCC000000.toInt(), Shader.TileMode.CLAMP)
			canvas.drawRect(0f, 0f, width, height, paint)
			paint.shader = null
			var top = pad
			val logoSize = unit * 10
			if (logo != null) {
				// The logo is logoSize tall and keeps its aspect ratio, so a 200x100 logo at unit
				// 10.8 is drawn 216 by 108.
				canvas.drawBitmap(logo, null, RectF(pad, top, pad + logoSize * logo.width / logo.height, top + logoSize), paint)
			}
			if (isPureMusic) {
				drawBadge("纯音乐", width - pad, top + logoSize / 2)
			}
			top += logoSize + unit * 4
			// The cover: a centred square, cropped to fill it.
			val coverSize = Math.min(inner, height * 0.42f)
			val coverRect = RectF((width - coverSize) / 2, top, (width + coverSize) / 2, top + coverSize)
			if (cover != null) {
				paint.color = Color.WHITE
				canvas.drawBitmap(cover, centreSquare(cover), coverRect, paint)
			} else {
				paint.color = Color.argb(90, 255, 255, 255)
				canvas.drawRect(coverRect, paint)
			}
			top = coverRect.bottom + unit * 10
			drawTitle(titleOffset, top)
			top += unit * 6
			// Each drawLine returns the next baseline, and an empty string returns the same
			// baseline, so missing fields take no space.
			top = drawLine(creatorName, unit * 3.8f, 220, false, top, false)
			top = drawLine(moodSummary, unit * 3.4f, 200, false, top, false)
			drawLine(tagsText, unit * 3.2f, 170, false, top, false)
			// From the bottom: brand tagline, progress bar, then the three lyric lines above it.
			val taglineBaseline = height - pad
			drawLine(brandTagline, unit * 3.2f, 180, false, taglineBaseline, true)
			val barTop = taglineBaseline - unit * 9
			val bar = RectF(pad, barTop, pad + inner, barTop + unit)
			paint.color = Color.argb(64, 255, 255, 255)
			canvas.drawRoundRect(bar, unit / 2, unit / 2, paint)
			// The percent is clamped before sizing the fill: 150 fills the whole bar and -5 leaves
			// it empty.
			bar.right = pad + inner * Math.max(0f, Math.min(100f, percent)) / 100f
			paint.color = Color.WHITE
			canvas.drawRoundRect(bar, unit / 2, unit / 2, paint)
			// The lyric baselines are fixed offsets above the bar, so they never move with the
			// content drawn higher up.
			drawLine(prevLyric, unit * 4f, 150, false, barTop - unit * 20, true)
			drawLine(currentLyric, unit * 5.2f, 255, true, barTop - unit * 12, true)
			drawLine(nextLyric, unit * 4f, 150, false, barTop - unit * 5, true)
			return bitmap
		}

		/** The title scrolls left by offset pixels when it is wider than the poster, repeating after a gap. */
		private fun drawTitle(offset: Float, baseline: Float) {
			setText(unit * 6.4f, 255, true)
			val textWidth = text.measureText(songTitle)
			canvas.save()
			// The clip keeps the scrolling copies inside the inner column.
			canvas.clipRect(pad, baseline - text.textSize * 1.2f, pad + inner, baseline + text.textSize * 0.4f)
			if (textWidth <= inner) {
				canvas.drawText(songTitle, pad, baseline, text)
			} else {
				val cycle = textWidth + unit * 10
				// The double modulo keeps the shift within [0, cycle) even for negative offsets.
				// With textWidth 500 and unit 10 the cycle is 600, so an offset of -100 gives a
				// shift of 500 and x = pad - 500.
				var x = pad - ((offset % cycle) + cycle) % cycle
				while (x < pad + inner) {
					canvas.drawText(songTitle, x, baseline, text)
					x += cycle
				}
			}
			canvas.restore()
		}

		/** One line, cut with an ellipsis to the inner width; returns the next line's baseline. */
		private fun drawLine(value: String, size: Float, alpha: Int, bold: Boolean, baseline: Float, centre: Boolean): Float {
			if (value.isEmpty()) {
				return baseline
			}
			setText(size, alpha, bold)
			// Shortens the text with an ellipsis at the end to fit the inner width at the current
			// text size.
			val shown = TextUtils.ellipsize(value, text, inner, TextUtils.TruncateAt.END).toString()
			val x = if (centre) pad + (inner - text.measureText(shown)) / 2 else pad
			canvas.drawText(shown, x, baseline, text)
			return baseline + size * 1.5f
		}

		private fun drawBadge(label: String, right: Float, centreY: Float) {
			setText(unit * 3.2f, 255, true)
			val badge = RectF(right - text.measureText(label) - unit * 4, centreY - unit * 3, right, centreY + unit * 3)
			paint.color = Color.argb(70, 255, 255, 255)
			canvas.drawRoundRect(badge, unit * 3, unit * 3, paint)
			// Adding a third of the text size to centreY puts the glyphs roughly in the badge's
			// vertical middle.
			canvas.drawText(label, badge.left + unit * 2, centreY + text.textSize / 3, text)
		}

		private fun setText(size: Float, alpha: Int, bold: Boolean) {
			text.textSize = size
			text.color = Color.argb(alpha, 255, 255, 255)
			text.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
		}

		private fun centreSquare(image: Bitmap): Rect {
			val side = Math.min(image.width, image.height)
			val left = (image.width - side) / 2
			val top = (image.height - side) / 2
			return Rect(left, top, left + side, top + side)
		}
	}

	/** "#rrggbb" or "#aarrggbb", or "r,g,b"; anything else gives the fallback. */
	private fun parseColor(value: String, fallback: Int): Int {
		return try {
			if (value.contains(',')) {
				// For example, "300, 12.7, -5" gives rgb(255, 12, 0). Fewer than three parts throw
				// and give the fallback, and extra parts are ignored.
				val parts = value.split(',').map { it.trim().toFloat().toInt().coerceIn(0, 255) }
				Color.rgb(parts[0], parts[1], parts[2])
			} else {
				Color.parseColor(value.trim())
			}
		} catch (_: Exception) {
			fallback
		}
	}

	private fun decode(path: String): Bitmap? {
		return if (path.isEmpty()) null else BitmapFactory.decodeFile(path.removePrefix("file://"))
	}

	private fun resolve(workDir: String, path: String): File? {
		if (path.isEmpty()) {
			return null
		}
		val file = File(path)
		// Absolute paths are kept as they are. Relative paths are joined to workDir unless it is
		// empty.
		return if (file.isAbsolute || workDir.isEmpty()) file else File(workDir, path)
	}

	private fun write(bitmap: Bitmap, outputPath: String) {
		val file = File(outputPath.removePrefix("file://"))
		file.parentFile?.mkdirs()
		val name = file.name.lowercase()
		// The check is case-insensitive, so ".JPG" also gives JPEG. The quality value 92 is passed
		// for either format.
		val format = if (name.endsWith(".jpg") || name.endsWith(".jpeg")) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG
		FileOutputStream(file).use { output ->
			if (!bitmap.compress(format, 92, output)) {
				throw IOException("image encode failed: $outputPath")
			}
		}
	}

	private fun worker(task: () -> Unit) {
		// Every call starts a new thread with no queue, so several tasks can run at once, and all
		// of them share generation and sessions.
		val thread = Thread(task, "melo-lite-ffmpeg")
		thread.isDaemon = true
		thread.start()
	}

	private fun dispatch(action: () -> Unit) {
		// Posts to the main looper, so callbacks from one worker run on the main thread in the
		// order they were posted.
		Handler(Looper.getMainLooper()).post(action)
	}
}
