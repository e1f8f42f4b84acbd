/*
 * Runs four kinds of native jobs through NativeCode: ffmpeg execution, single poster render, batch
 * poster render and text overlay render. Each kind keeps at most one active job in an options slot
 * and a token. Starting a job draws a new token from the shared nextCallbackToken counter. Each
 * native callback compares the token it captured with the current one and drops itself on
 * mismatch. A terminal callback clears the slot before calling fail or success and then complete,
 * so each options object is finished at most once. The ByJs functions turn JSON option objects
 * into typed options and delegate. cancelLiteFfmpeg retires all four kinds at once.
 */
package uts.sdk.modules.meloLiteFfmpeg

import io.dcloud.uts.plus

/**
 * Availability comes straight from NativeCode.isAvailable on every call, with nothing cached here.
 */
val isLiteFfmpegAvailable: () -> Boolean = {
	NativeCode.isAvailable()
}

/**
 * Each slot holds the options of the running job of that kind, and null means none is pending.
 * Callbacks read the slot rather than their captured options, so clearing it silences any later
 * delivery.
 */
var activeExecuteOptions: LiteFfmpegOptions? = null
var activePosterOptions: LitePosterOptions? = null
var activePosterBatchOptions: LitePosterBatchOptions? = null
var activeTextOverlayOptions: LiteTextOverlayOptions? = null

// Every task start or cancel takes a fresh token, so callbacks from superseded native tasks are ignored.
var activeExecuteToken: Number = 0
var activePosterToken: Number = 0
var activePosterBatchToken: Number = 0
var activeTextOverlayToken: Number = 0
/**
 * This one counter is shared by all four kinds and is incremented before each use. The first token
 * issued is therefore 1, and the initial 0 of an active token never matches a captured one.
 */
var nextCallbackToken: Number = 0

/**
 * Snapshots and clears all four slots, then issues four fresh tokens (counter 7 gives 8, 9, 10,
 * 11) before calling NativeCode.cancel. Because of that order, any native callback fired during or
 * after the cancel fails its token check. Only the snapshot options then get the synthesized
 * failure, which goes out after the native cancel.
 */
val cancelLiteFfmpeg: () -> Unit = {
	val previousExecuteOptions = activeExecuteOptions
	val previousPosterOptions = activePosterOptions
	val previousPosterBatchOptions = activePosterBatchOptions
	val previousTextOverlayOptions = activeTextOverlayOptions
	activeExecuteOptions = null
	activePosterOptions = null
	activePosterBatchOptions = null
	activeTextOverlayOptions = null
	nextCallbackToken = nextCallbackToken + 1
	activeExecuteToken = nextCallbackToken
	nextCallbackToken = nextCallbackToken + 1
	activePosterToken = nextCallbackToken
	nextCallbackToken = nextCallbackToken + 1
	activePosterBatchToken = nextCallbackToken
	nextCallbackToken = nextCallbackToken + 1
	activeTextOverlayToken = nextCallbackToken
	NativeCode.cancel()
	failExecute(previousExecuteOptions, "已取消生成")
	failPoster(previousPosterOptions, "已取消生成")
	failPosterBatch(previousPosterBatchOptions, "已取消生成")
	failTextOverlay(previousTextOverlayOptions, "已取消生成")
}

/**
 * Does nothing for null. Otherwise it calls fail and then complete with the same object, carrying
 * code 9012099 and an empty detail. The other fail helpers differ only in their codes: 9012002 for
 * poster, 9012003 for batch and 9012004 for text overlay.
 */
fun failExecute(options: LiteFfmpegOptions?, message: String) {
	if (options == null) {
		return
	}
	val fail = LiteFfmpegFail(9012099, message, "")
	options.fail?.invoke(fail)
	options.complete?.invoke(fail)
}

fun failPoster(options: LitePosterOptions?, message: String) {
	if (options == null) {
		return
	}
	val fail = LiteFfmpegFail(9012002, message, "")
	options.fail?.invoke(fail)
	options.complete?.invoke(fail)
}

fun failPosterBatch(options: LitePosterBatchOptions?, message: String) {
	if (options == null) {
		return
	}
	val fail = LiteFfmpegFail(9012003, message, "")
	options.fail?.invoke(fail)
	options.complete?.invoke(fail)
}

fun failTextOverlay(options: LiteTextOverlayOptions?, message: String) {
	if (options == null) {
		return
	}
	val fail = LiteFfmpegFail(9012004, message, "")
	options.fail?.invoke(fail)
	options.complete?.invoke(fail)
}

/**
 * A running job is retired with a new token and NativeCode.cancel before the new job takes the
 * next token. With the counter at 3, the old job moves to 4 and the new job gets 5. Failing the
 * old options waits until after native execution has started. A handler that starts another job
 * from inside that fail supersedes the job just started.
 */
fun executeLiteFfmpeg(options: LiteFfmpegOptions) {
	val previousOptions = activeExecuteOptions
	if (previousOptions != null) {
		activeExecuteOptions = null
		nextCallbackToken = nextCallbackToken + 1
		activeExecuteToken = nextCallbackToken
		NativeCode.cancel()
	}
	nextCallbackToken = nextCallbackToken + 1
	val token = nextCallbackToken
	activeExecuteToken = token
	activeExecuteOptions = options
	// Missing optional values reach native code as an empty string, 0 or false, not as null.
	NativeCode.execute(
		options.args,
		options.workDir ?: "",
		options.expectedDurationUs ?: 0,
		options.encodedOutputPath ?: "",
		options.finalOutputPath ?: "",
		options.requireAudio ?: false,
		execute@ { code, detail ->
			if (activeExecuteToken != token) {
				return@execute
			}
			// The slot is cleared before handlers run, so a repeated terminal callback with the
			// same token finds null and invokes nothing.
			val current = activeExecuteOptions
			activeExecuteOptions = null
			// Only code 0 counts as success. Any other code becomes a failure with a fixed
			// message, while the native detail is passed through.
			if (code == 0) {
				val result = LiteFfmpegResult(code, detail)
				current?.success?.invoke(result)
				current?.complete?.invoke(result)
			} else {
				val fail = LiteFfmpegFail(code, "视频生成失败", detail)
				current?.fail?.invoke(fail)
				current?.complete?.invoke(fail)
			}
		},
		execute@ { message, detail ->
			if (activeExecuteToken != token) {
				return@execute
			}
			val current = activeExecuteOptions
			activeExecuteOptions = null
			// This callback is the native error path. It uses code 9012001 with the message and
			// detail supplied by native code.
			val fail = LiteFfmpegFail(9012001, message, detail)
			current?.fail?.invoke(fail)
			current?.complete?.invoke(fail)
		},
		execute@ { progress ->
			if (activeExecuteToken != token) {
				return@execute
			}
			// Progress callbacks leave the slot in place, so they may arrive many times until a
			// terminal callback clears it.
			val current = activeExecuteOptions
			current?.progress?.invoke(progress)
		},
		execute@ { processedUs, percent ->
			if (activeExecuteToken != token) {
				return@execute
			}
			// Raw native progress is wrapped with the processed microseconds and percent,
			// unchanged.
			val result = LiteFfmpegProgress(processedUs, percent)
			val current = activeExecuteOptions
			current?.nativeProgress?.invoke(result)
		},
	)
	// The superseded job receives its failure only after the new job is registered and started.
	failExecute(previousOptions, "已有新的视频生成任务开始")
}

/**
 * Unlike executeLiteFfmpeg, superseding a render here calls no native cancel. The old render keeps
 * running, and its callbacks are only dropped by the token check.
 */
fun renderLitePoster(options: LitePosterOptions) {
	val previousOptions = activePosterOptions
	if (previousOptions != null) {
		activePosterOptions = null
		nextCallbackToken = nextCallbackToken + 1
		activePosterToken = nextCallbackToken
	}
	nextCallbackToken = nextCallbackToken + 1
	val token = nextCallbackToken
	activePosterToken = token
	activePosterOptions = options
	// An absent brandTagline falls back to a fixed English tagline, and other optional text falls
	// back to an empty string. Absent numbers fall back to 0.
	NativeCode.renderPoster(
		options.coverPath,
		options.logoPath ?: "",
		options.outputPath,
		options.width,
		options.height,
		options.songTitle,
		options.titleMarqueeOffset ?: 0,
		options.creatorName,
		options.coverColor ?: "",
		options.isPureMusic,
		options.moodSummary ?: "",
		options.tagsText ?: "",
		options.brandTagline ?: "Find your frequency with MELO.",
		options.prevLyric ?: "",
		options.currentLyric ?: "",
		options.nextLyric ?: "",
		options.currentPercent ?: 0,
		{ path ->
			if (activePosterToken != token) {
				return@renderPoster
			}
			// The success path reports the path returned by native code, not options.outputPath.
			val current = activePosterOptions
			activePosterOptions = null
			val result = LitePosterResult(path)
			current?.success?.invoke(result)
			current?.complete?.invoke(result)
		},
		{ message, detail ->
			if (activePosterToken != token) {
				return@renderPoster
			}
			val current = activePosterOptions
			activePosterOptions = null
			val fail = LiteFfmpegFail(9012002, message, detail)
			current?.fail?.invoke(fail)
			current?.complete?.invoke(fail)
		},
	)
	// The previous poster job is failed after the new render has been handed to native code.
	failPoster(previousOptions, "已有新的海报渲染任务开始")
}

/**
 * Follows the same supersede-by-token pattern as renderLitePoster. The per-frame lists
 * (outputPaths, offsets, lyrics, percents) are passed through unchanged, with no length check
 * here.
 */
fun renderLitePosterBatch(options: LitePosterBatchOptions) {
	val previousOptions = activePosterBatchOptions
	if (previousOptions != null) {
		activePosterBatchOptions = null
		nextCallbackToken = nextCallbackToken + 1
		activePosterBatchToken = nextCallbackToken
	}
	nextCallbackToken = nextCallbackToken + 1
	val token = nextCallbackToken
	activePosterBatchToken = token
	activePosterBatchOptions = options
	NativeCode.renderPosterBatch(
		options.coverPath,
		options.logoPath ?: "",
		options.outputPaths,
		options.width,
		options.height,
		options.songTitle,
		options.animateTitle,
		options.titleMarqueeOffsets,
		options.creatorName,
		options.coverColor ?: "",
		options.isPureMusic,
		options.moodSummary ?: "",
		options.tagsText ?: "",
		options.brandTagline ?: "Find your frequency with MELO.",
		options.prevLyrics,
		options.currentLyrics,
		options.nextLyrics,
		options.currentPercents,
		{ count ->
			if (activePosterBatchToken != token) {
				return@renderPosterBatch
			}
			// The batch result carries only the count reported by native code.
			val current = activePosterBatchOptions
			activePosterBatchOptions = null
			val result = LitePosterBatchResult(count)
			current?.success?.invoke(result)
			current?.complete?.invoke(result)
		},
		{ message, detail ->
			if (activePosterBatchToken != token) {
				return@renderPosterBatch
			}
			val current = activePosterBatchOptions
			activePosterBatchOptions = null
			val fail = LiteFfmpegFail(9012003, message, detail)
			current?.fail?.invoke(fail)
			current?.complete?.invoke(fail)
		},
		{ current, total ->
			if (activePosterBatchToken != token) {
				return@renderPosterBatch
			}
			// Batch progress reports (current, total) and does not clear the slot.
			val currentOptions = activePosterBatchOptions
			currentOptions?.progress?.invoke(current, total)
		},
	)
	failPosterBatch(previousOptions, "已有新的批量海报渲染任务开始")
}

/**
 * Uses the same token pattern as renderLitePoster. Defaults are a minimum font size of 18, the
 * color string "255,255,255", and bold and shadow both on.
 */
fun renderLiteTextOverlay(options: LiteTextOverlayOptions) {
	val previousOptions = activeTextOverlayOptions
	if (previousOptions != null) {
		activeTextOverlayOptions = null
		nextCallbackToken = nextCallbackToken + 1
		activeTextOverlayToken = nextCallbackToken
	}
	nextCallbackToken = nextCallbackToken + 1
	val token = nextCallbackToken
	activeTextOverlayToken = token
	activeTextOverlayOptions = options
	NativeCode.renderTextOverlay(
		options.text,
		options.outputPath,
		options.width,
		options.height,
		options.maxFontSize,
		options.minFontSize ?: 18,
		options.color ?: "255,255,255",
		options.bold ?: true,
		options.shadow ?: true,
		{ path ->
			if (activeTextOverlayToken != token) {
				return@renderTextOverlay
			}
			val current = activeTextOverlayOptions
			activeTextOverlayOptions = null
			val result = LiteTextOverlayResult(path)
			current?.success?.invoke(result)
			current?.complete?.invoke(result)
		},
		{ message, detail ->
			if (activeTextOverlayToken != token) {
				return@renderTextOverlay
			}
			val current = activeTextOverlayOptions
			activeTextOverlayOptions = null
			val fail = LiteFfmpegFail(9012004, message, detail)
			current?.fail?.invoke(fail)
			current?.complete?.invoke(fail)
		},
	)
	// The superseded overlay job fails only after the new one has been started.
	failTextOverlay(previousOptions, "已有新的文字图渲染任务开始")
}

fun isLiteFfmpegAvailableByJs(
): Boolean {
	return isLiteFfmpegAvailable()
}

fun executeLiteFfmpegByJs(
	options: LiteFfmpegOptionsJSONObject,
) {
	// Each callback is wrapped in a lambda that forwards to the JSON object's optional handler.
	// The typed options therefore always receive non-null callbacks, and a missing handler becomes
	// a no-op.
	executeLiteFfmpeg(
		LiteFfmpegOptions(
			args = options.args,
			workDir = options.workDir,
			expectedDurationUs = options.expectedDurationUs,
			encodedOutputPath = options.encodedOutputPath,
			finalOutputPath = options.finalOutputPath,
			requireAudio = options.requireAudio,
			progress = { progress -> options.progress?.invoke(progress) },
			nativeProgress = { progress -> options.nativeProgress?.invoke(progress) },
			success = { result -> options.success?.invoke(result) },
			fail = { error -> options.fail?.invoke(error) },
			complete = { result -> options.complete?.invoke(result) },
		),
	)
}

/**
 * This is a plain passthrough, so it fails the pending jobs of all four kinds.
 */
fun cancelLiteFfmpegByJs(
) {
	cancelLiteFfmpeg()
}

fun renderLitePosterByJs(
	options: LitePosterOptionsJSONObject,
) {
	// Fields are copied one to one, and the defaults are applied later in renderLitePoster.
	renderLitePoster(
		LitePosterOptions(
			coverPath = options.coverPath,
			logoPath = options.logoPath,
			outputPath = options.outputPath,
			width = options.width,
			height = options.height,
			songTitle = options.songTitle,
			titleMarqueeOffset = options.titleMarqueeOffset,
			creatorName = options.creatorName,
			coverColor = options.coverColor,
			isPureMusic = options.isPureMusic,
			moodSummary = options.moodSummary,
			tagsText = options.tagsText,
			brandTagline = options.brandTagline,
			prevLyric = options.prevLyric,
			currentLyric = options.currentLyric,
			nextLyric = options.nextLyric,
			currentPercent = options.currentPercent,
			success = { result -> options.success?.invoke(result) },
			fail = { error -> options.fail?.invoke(error) },
			complete = { result -> options.complete?.invoke(result) },
		),
	)
}

fun renderLitePosterBatchByJs(
	options: LitePosterBatchOptionsJSONObject,
) {
	// The lists are handed over as they are, and progress is forwarded with both arguments.
	renderLitePosterBatch(
		LitePosterBatchOptions(
			coverPath = options.coverPath,
			logoPath = options.logoPath,
			outputPaths = options.outputPaths,
			width = options.width,
			height = options.height,
			songTitle = options.songTitle,
			animateTitle = options.animateTitle,
			titleMarqueeOffsets = options.titleMarqueeOffsets,
			creatorName = options.creatorName,
			coverColor = options.coverColor,
			isPureMusic = options.isPureMusic,
			moodSummary = options.moodSummary,
			tagsText = options.tagsText,
			brandTagline = options.brandTagline,
			prevLyrics = options.prevLyrics,
			currentLyrics = options.currentLyrics,
			nextLyrics = options.nextLyrics,
			currentPercents = options.currentPercents,
			progress = { current, total -> options.progress?.invoke(current, total) },
			success = { result -> options.success?.invoke(result) },
			fail = { error -> options.fail?.invoke(error) },
			complete = { result -> options.complete?.invoke(result) },
		),
	)
}

fun renderLiteTextOverlayByJs(
	options: LiteTextOverlayOptionsJSONObject,
) {
	// Unset optional fields stay null here and get their defaults in renderLiteTextOverlay.
	renderLiteTextOverlay(
		LiteTextOverlayOptions(
			text = options.text,
			outputPath = options.outputPath,
			width = options.width,
			height = options.height,
			maxFontSize = options.maxFontSize,
			minFontSize = options.minFontSize,
			color = options.color,
			bold = options.bold,
			shadow = options.shadow,
			success = { result -> options.success?.invoke(result) },
			fail = { error -> options.fail?.invoke(error) },
			complete = { result -> options.complete?.invoke(result) },
		),
	)
}
