/*
 * Holds the options for a batch poster job as a UTSJSONObject subclass. The per-item values
 * (output paths, lyrics, percents and marquee offsets) are arrays here, where LitePosterOptions
 * keeps single values. It also adds a progress callback and an animateTitle flag that the
 * single-poster options lack.
 */
package uts.sdk.modules.meloLiteFfmpeg

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class LitePosterBatchOptionsJSONObject : UTSJSONObject() {
    /**
     * Reading any lateinit field before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    open lateinit var coverPath: String
    open lateinit var width: Number
    open lateinit var height: Number
    open lateinit var songTitle: String
    open lateinit var titleMarqueeOffsets: UTSArray<Number>
    open lateinit var creatorName: String
    open lateinit var outputPaths: UTSArray<String>
    open lateinit var prevLyrics: UTSArray<String>
    open lateinit var currentLyrics: UTSArray<String>
    open lateinit var nextLyrics: UTSArray<String>
    open lateinit var currentPercents: UTSArray<Number>
    open var logoPath: String? = null
    open var coverColor: String? = null
    open var isPureMusic: Boolean = false
    open var moodSummary: String? = null
    open var tagsText: String? = null
    open var brandTagline: String? = null
    open var animateTitle: Boolean = false
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
    open var progress: UTSCallback? = null
}
