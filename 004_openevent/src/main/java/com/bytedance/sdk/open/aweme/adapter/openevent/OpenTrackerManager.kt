/*
 * Single entry point that connects the shared OpenTracker to an OpenTrackEngine and routes events
 * to it. init, start, stop and sendEventV3 return early unless the settings field open equals 1.
 * init creates the engine once and, if autoStart is set, calls start, which posts MSG_INIT_WORKER
 * to begin the worker loop. sendEventV3 holds events in the tracker cache until init has run, then
 * adds them to the engine's pendingEvents and schedules a database write.
 */
package com.bytedance.sdk.open.aweme.adapter.openevent

import android.content.Context
import android.text.TextUtils
import com.bytedance.sdk.open.aweme.adapter.openevent.tracker.OpenTrackerSettings
import com.bytedance.sdk.open.aweme.utils.LogUtils
import org.json.JSONObject

/**
 *@Description: OpenTrack事件统计管理类
 */
object OpenTrackerManager {

    @JvmField
    val TRACKER: OpenEventMarker = OpenTracker()

    /**
     * 初始化统计SDK
     */
    @JvmStatic
    fun init(context: Context, config: OpenTrackerIniConfig) {
        if (!isSupport()) {
            LogUtils.i("OpenTrackerManager", "not support tracker")
            return
        }
        val tracker = TRACKER as OpenTracker
        // A second init keeps the first appId and engine; only the new config's autoStart still
        // applies.
        if (tracker.initialized) {
            LogUtils.i("OpenTracker", "has init")
        } else {
            tracker.initialized = true
            LogUtils.i("OpenTracker", "init")
            tracker.appId = config.appId
            // The engine is given the application context rather than the passed one, so it does
            // not hold on to an Activity.
            tracker.engine = OpenTrackEngine(context.applicationContext, tracker, tracker.cache)
            EventReporter.reportEvent("on_init_success", "app_id=${tracker.appId}")
        }
        if (config.autoStart) {
            start()
        }
    }

    /**
     * 判断是否初始化
     */
    @JvmStatic
    fun isInit(): Boolean = (TRACKER as OpenTracker).initialized

    @JvmStatic
    fun isStart(): Boolean = (TRACKER as OpenTracker).started

    /**
     * 开启统计
     */
    @JvmStatic
    fun start() {
        if (!isSupport()) {
            LogUtils.i("OpenTrackerManager", "not support tracker")
            return
        }
        val tracker = TRACKER as OpenTracker
        // tracker.started gates this block, and engine.started gates the single MSG_INIT_WORKER
        // post. So start after stop reports on_start again but adds no second worker.
        if (!tracker.started) {
            LogUtils.i("OpenTracker", "start")
            tracker.started = true
            val engine = tracker.engine
            if (engine != null && !engine.started) {
                engine.started = true
                engine.workHandler.sendEmptyMessage(OpenTrackEngine.MSG_INIT_WORKER)
            }
            EventReporter.reportEvent("on_start", "app_id=${tracker.appId}")
        }
    }

    /**
     * 停止统计
     */
    @JvmStatic
    fun stop() {
        if (!isSupport()) {
            LogUtils.i("OpenTrackerManager", "not support tracker")
            return
        }
        val tracker = TRACKER as OpenTracker
        // Only the flag is cleared and reported. sendEventV3 does not read started and still
        // accepts events.
        if (tracker.started) {
            tracker.started = false
            LogUtils.i("OpenTracker", "stop")
            EventReporter.reportEvent("on_stop", "app_id=${tracker.appId}")
        }
    }

    /**
     * 发送统计事件
     */
    @JvmStatic
    fun sendEventV3(event: String, paramsJson: JSONObject?) {
        if (!isSupport()) {
            LogUtils.i("OpenTrackerManager", "not support tracker")
            return
        }
        // The blacklist is checked before the empty-name check and before any event is built.
        if (OpenTrackerSettings.getOpenEventConfig().eventBlackList.contains(event)) {
            LogUtils.e("OpenTrackerManager", "event in black list. eventName=$event")
            return
        }
        val tracker = TRACKER as OpenTracker
        if (TextUtils.isEmpty(event)) {
            LogUtils.debugIn("OpenTracker", "event name is empty")
            return
        }
        LogUtils.i("OpenTracker", "onEventV3 event=$event")
        // params is null both for a null paramsJson and when toString throws.
        val params: String? = if (paramsJson == null) {
            null
        } else {
            try {
                paramsJson.toString()
            } catch (e: Exception) {
                LogUtils.debugIn("OpenTracker", "jsonParamToString error")
                null
            }
        }
        // The timestamp and appId are taken at call time, not when the event is written to the
        // database.
        val data = CommonEvent(event, params)
        data.localTimeMs = System.currentTimeMillis()
        data.appId = tracker.getAppId()
        val engine = tracker.engine
        if (engine == null) {
            // 引擎未创建时先放入缓存，超出容量时丢弃最早的事件
            val cache = tracker.cache
            synchronized(cache.events) {
                // Example: with capacity 200 and 200 cached events, the oldest is polled and the
                // new one added, so 200 remain.
                if (cache.events.size >= cache.capacity) {
                    val removed = cache.events.poll()
                    if (removed != null) {
                        LogUtils.i("OpenTracker", "cacheData size is ${cache.capacity}, remove $removed")
                    }
                }
                cache.events.add(data)
            }
        } else {
            // size is read under the same lock as the add, so it includes this event.
            val size: Int
            synchronized(engine.pendingEvents) {
                engine.pendingEvents.add(data)
                size = engine.pendingEvents.size
            }
            LogUtils.debugIn("OpenTrackEngine", "onEvent, size=$size.")
            // batchProcessEventCount must not be 0. With a threshold of 20, sizes 20, 40 and so
            // on trigger an immediate write.
            if (size % engine.config().batchProcessEventCount == 0) {
                LogUtils.debugIn("OpenTrackEngine", "达到阈值，立即处理数据入库")
                // An immediate write replaces any pending delayed one.
                engine.workHandler.removeMessages(OpenTrackEngine.MSG_PROCESS_DATA)
                engine.workHandler.sendEmptyMessage(OpenTrackEngine.MSG_PROCESS_DATA)
            } else if (!engine.workHandler.hasMessages(OpenTrackEngine.MSG_PROCESS_DATA)) {
                engine.workHandler.sendEmptyMessageDelayed(
                    OpenTrackEngine.MSG_PROCESS_DATA,
                    engine.config().batchProcessEventIntervalMills
                )
            }
            EventReporter.reportEvent("on_receive_event", data)
        }
    }

    /**
     * getOpenEventConfig is called again on every check; only the value 1 enables tracking.
     */
    @JvmStatic
    fun isSupport(): Boolean {
        return OpenTrackerSettings.getOpenEventConfig().open == 1
    }
}
