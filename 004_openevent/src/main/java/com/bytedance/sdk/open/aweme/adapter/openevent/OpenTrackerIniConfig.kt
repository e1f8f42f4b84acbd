/*
 * Immutable init settings that can only be created through Builder. The Builder's setters return
 * the same builder for chaining. build copies the current appId and autoStart into a new config,
 * so later changes to the builder do not affect it.
 */
package com.bytedance.sdk.open.aweme.adapter.openevent

/**
 * desc   : OpenTracker 初始化配置
 */
class OpenTrackerIniConfig private constructor(
    val appId: String, val autoStart: Boolean
) {
    /**
     * 构建工具：使用appId，autoStart创建初始化配置工具实例
     */
    class Builder(private var appId: String = "YOUR_APP_ID", private var autoStart: Boolean = false) {

        /**
         * 设置初始化需要的appId
         */
        fun appId(appId: String): Builder {
            this.appId = appId
            return this
        }

        /**
         * 初始化后是否立即开始事件统计
         */
        fun autoStart(autoStart: Boolean): Builder {
            this.autoStart = autoStart
            return this
        }

        /**
         * 构建事件监控实体，用于初始化
         */
        fun build(): OpenTrackerIniConfig {
            return OpenTrackerIniConfig(appId, autoStart)
        }
    }

}
