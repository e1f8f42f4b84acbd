package uts.sdk.modules.meloLiteFfmpeg

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 失败信息
open class LiteFfmpegFail(
    @JsonNotNull
    open var errCode: Number,
    @JsonNotNull
    open var errMsg: String,
    open var logs: String? = null
) : UTSObject() {
}
