/*
 * Untyped counterpart of LitePosterOptions as a UTSJSONObject subclass, with the same fields. Its
 * callbacks are UTSCallback values, and its required fields are lateinit properties instead of
 * constructor parameters.
 */
package uts.sdk.modules.meloLiteFfmpeg

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class LitePosterOptionsJSONObject : UTSJSONObject() {
    /**
     * Each lateinit field must be assigned before it is read, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    open lateinit var coverPath: String
    open lateinit var width: Number
    open lateinit var height: Number
    open lateinit var outputPath: String
    open lateinit var songTitle: String
    open var titleMarqueeOffset: Number? = null
    open lateinit var creatorName: String
    open var logoPath: String? = null
    open var coverColor: String? = null
    open var isPureMusic: Boolean = false
    open var moodSummary: String? = null
    open var tagsText: String? = null
    open var brandTagline: String? = null
    open var prevLyric: String? = null
    open var currentLyric: String? = null
    open var nextLyric: String? = null
    open var currentPercent: Number? = null
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
}
