package uts.sdk.modules.meloLiteFfmpeg

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 成功结果
open class LiteFfmpegResult(
    @JsonNotNull
    open var code: Number,
    @JsonNotNull
    open var logs: String
) : UTSObject() {
}
