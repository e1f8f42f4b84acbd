package uts.sdk.modules.meloLiteFfmpeg

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 原生进度负载
open class LiteFfmpegProgress(
    @JsonNotNull
    open var processedUs: Number,
    @JsonNotNull
    open var percent: Number
) : UTSObject() {
}
