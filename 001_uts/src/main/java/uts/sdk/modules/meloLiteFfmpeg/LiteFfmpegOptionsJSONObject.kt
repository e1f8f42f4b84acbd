/*
 * Holds the same run parameters as the typed options class as a JSON object, with callbacks stored
 * as untyped UTSCallback values.
 */
package uts.sdk.modules.meloLiteFfmpeg

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

// 执行参数
open class LiteFfmpegOptionsJSONObject : UTSJSONObject() {
    /**
     * Reading args before it is assigned throws UninitializedPropertyAccessException, since it is
     * lateinit with no default.
     */
    lateinit var args: UTSArray<String>;
    open var workDir: String? = null;
    open var expectedDurationUs: Number? = null;
    open var encodedOutputPath: String? = null;
    open var finalOutputPath: String? = null;
    open var requireAudio: Boolean? = null;
    open var progress: UTSCallback? = null;
    open var nativeProgress: UTSCallback? = null;
    open var success: UTSCallback? = null;
    open var fail: UTSCallback? = null;
    open var complete: UTSCallback? = null;
}
