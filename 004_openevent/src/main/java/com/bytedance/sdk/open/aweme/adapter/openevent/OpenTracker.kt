/*
 * Holds the tracker's process-wide state: the appId, the init and start flags, the engine once it
 * is created, and an EventCache that buffers events until then. OpenTrackerManager sets these
 * fields, and OpenTrackEngine drains the cache on its own thread.
 */
package com.bytedance.sdk.open.aweme.adapter.openevent

import android.os.Build
import com.bytedance.sdk.open.aweme.init.DouYinSdkContext
import com.bytedance.sdk.open.aweme.utils.Md5Utils
import java.util.LinkedList
import java.util.UUID

/**
 * desc   : OpenTracker 实现
 */
class OpenTracker : OpenEventMarker {

    @Volatile
    var started: Boolean = false

    var engine: OpenTrackEngine? = null

    @JvmField
    var appId: String? = null

    val cache = EventCache()

    @Volatile var initialized = false

    // 使用clientKey 生成应用唯一值。
    val sdkKeyLazy = lazy {
        // If reading the client key or the build fields throws, a random UUID is hashed instead,
        // so the key then differs between processes.
        val clientID = try {
            "${DouYinSdkContext.inst().clientKey ?: ""}${Build.DEVICE}${Build.MODEL}${Build.BRAND}"
        } catch (e: Exception) {
            UUID.randomUUID().toString()
        }
        "dyopensdk_${Md5Utils.hexDigest(clientID)}"
    }

    /**
     * 应用唯一标识，即AppId
     */
    fun getAppId(): String {
        return appId ?: ""
    }

    class EventCache(val capacity: Int = 200) {
        val events = LinkedList<BaseEvent>()
    }

}
