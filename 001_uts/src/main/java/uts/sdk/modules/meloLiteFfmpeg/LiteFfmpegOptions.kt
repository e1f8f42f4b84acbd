package uts.sdk.modules.meloLiteFfmpeg

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

// 执行参数
open class LiteFfmpegOptions(
    @JsonNotNull
    open var args: UTSArray<String>,
    open var workDir: String? = null,
    open var expectedDurationUs: Number? = null,
    open var encodedOutputPath: String? = null,
    open var finalOutputPath: String? = null,
    open var requireAudio: Boolean? = null,
    open var progress: ((progress: String) -> Unit)? = null,
    open var nativeProgress: ((payload: LiteFfmpegProgress) -> Unit)? = null,
    open var success: ((res: LiteFfmpegResult) -> Unit)? = null,
    open var fail: ((res: LiteFfmpegFail) -> Unit)? = null,
    open var complete: ((res: Any) -> Unit)? = null
) : UTSObject() {
}
