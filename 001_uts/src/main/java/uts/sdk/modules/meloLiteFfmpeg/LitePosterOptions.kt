/*
 * Typed options for rendering one poster, set through the constructor rather than through lateinit
 * fields. Required parameters carry @JsonNotNull, and optional ones default to null or false.
 */
package uts.sdk.modules.meloLiteFfmpeg

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Unlike the JSON-object variant, the callbacks are typed Kotlin functions: success receives a
 * LitePosterResult, fail receives a LiteFfmpegFail, and complete receives any value.
 */
open class LitePosterOptions(@JsonNotNull
open var coverPath: String, open var logoPath: String? = null, @JsonNotNull
open var outputPath: String, @JsonNotNull
open var width: Number, @JsonNotNull
open var height: Number, @JsonNotNull
open var songTitle: String, open var titleMarqueeOffset: Number? = null, @JsonNotNull
open var creatorName: String, open var coverColor: String? = null, @JsonNotNull
open var isPureMusic: Boolean = false, open var moodSummary: String? = null, open var tagsText: String? = null, open var brandTagline: String? = null, open var prevLyric: String? = null, open var currentLyric: String? = null, open var nextLyric: String? = null, open var currentPercent: Number? = null, open var success: ((result: LitePosterResult) -> Unit)? = null, open var fail: ((error: LiteFfmpegFail) -> Unit)? = null, open var complete: ((result: Any) -> Unit)? = null) : UTSObject()
