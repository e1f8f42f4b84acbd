package uts.sdk.modules.meloLiteFfmpeg

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

// 批量出图参数
open class LitePosterBatchOptions(
    @JsonNotNull
    open var coverPath: String,
    open var logoPath: String? = null,
    @JsonNotNull
    open var outputPaths: UTSArray<String>,
    @JsonNotNull
    open var width: Number,
    @JsonNotNull
    open var height: Number,
    @JsonNotNull
    open var songTitle: String,
    @JsonNotNull
    open var animateTitle: Boolean = false,
    @JsonNotNull
    open var titleMarqueeOffsets: UTSArray<Number>,
    @JsonNotNull
    open var creatorName: String,
    open var coverColor: String? = null,
    @JsonNotNull
    open var isPureMusic: Boolean = false,
    open var moodSummary: String? = null,
    open var tagsText: String? = null,
    open var brandTagline: String? = null,
    @JsonNotNull
    open var prevLyrics: UTSArray<String>,
    @JsonNotNull
    open var currentLyrics: UTSArray<String>,
    @JsonNotNull
    open var nextLyrics: UTSArray<String>,
    @JsonNotNull
    open var currentPercents: UTSArray<Number>,
    open var progress: ((nextIndex: Number, totalFrames: Number) -> Unit)? = null,
    open var success: ((res: LitePosterBatchResult) -> Unit)? = null,
    open var fail: ((res: LiteFfmpegFail) -> Unit)? = null,
    open var complete: ((res: Any) -> Unit)? = null
) : UTSObject() {
}
