/*
 * Moves tracked events from memory into a local database and runs periodic workers, all on one
 * background HandlerThread named after the appId. Producers add to pendingEvents under its lock
 * and post MSG_PROCESS_DATA, and handleMessage then calls processData to insert them. The
 * constructor queues MSG_PROCESS_CACHE_DATA so that events buffered in the tracker's EventCache
 * before this engine existed are moved over and written. MSG_INIT_WORKER adds a SendWorker and
 * starts the MSG_CHECK_WORKER loop, which reposts itself with a delay taken from the workers' next
 * run times.
 */
package com.bytedance.sdk.open.aweme.adapter.openevent

import android.content.ContentValues
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import com.bytedance.sdk.open.aweme.adapter.openevent.tracker.OpenTrackerSettings
import com.bytedance.sdk.open.aweme.utils.LogUtils

/**
 * desc   : 事件上报引擎
 */
class OpenTrackEngine(
    val context: Context, val openTracker: OpenTracker,
    val cache: OpenTracker.EventCache
) : Handler.Callback {

    /**
     * 接受事件用的 List, 接收时加锁
     */
    val pendingEvents = ArrayList<BaseEvent>(32)

    /**
     * 数据处理 handler
     */
    val workHandler: Handler

    /**
     * 所有 worker，由定时检测消息驱动执行
     */
    val workers = ArrayList<IntervalScheduler>()

    /**
     * 活跃的 worker(用于flush)
     */
    var activeWorkers = listOf<IntervalScheduler>()

    /**
     * OpenTrackerManager.start sets this before it posts MSG_INIT_WORKER, so start posts that
     * message at most once per engine.
     */
    var started = false

    /**
     * Resolved on first use and then fixed for this engine. A null config from settings falls back
     * to a default OpenTrackerConfig.
     */
    val configLazy = lazy {
        OpenTrackerSettings.getOpenEventConfig().config ?: OpenTrackerConfig()
    }

    /**
     * Each appId gets its own database; for example, appId 12345 gives 12345_dy_open_event.db.
     */
    val dbNameLazy= lazy { openTracker.getAppId() + "_dy_open_event.db" }

    /**
     * Opened lazily. In this file it is first reached from processData, so the database is created
     * on the work thread at the first write.
     */
    val dbStoreLazy = lazy {
        EventStore(context, openTracker.getAppId(),dbNameLazy.value, config())
    }

    init {
        val handlerThread = HandlerThread("open_tracker_:${openTracker.getAppId()}")
        handlerThread.start()
        workHandler = Handler(handlerThread.looper, this)
        workHandler.sendEmptyMessage(MSG_PROCESS_CACHE_DATA)
    }

    /**
     * Messages are handled one at a time on the work thread, so worker runs and database writes
     * started here never overlap.
     */
    override fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            MSG_PROCESS_DATA -> {
                LogUtils.debugIn("OpenTrackEngine", "MSG_PROCESS_DATA")
                processData(false)
            }
            MSG_PROCESS_CACHE_DATA -> {
                LogUtils.debugIn(
                    "OpenTrackEngine",
                    "MSG_PROCESS_CACHE_DATA cache size=${cache.events.size}"
                )
                // The locks are taken in the order pendingEvents, then cache.events. Copying and
                // clearing under both locks means no event added to the cache in between is lost.
                // Any other code that takes both locks must use the same order to avoid deadlock.
                synchronized(pendingEvents) {
                    synchronized(cache.events) {
                        pendingEvents.addAll(cache.events)
                        cache.events.clear()
                    }
                }
                processData(false)
            }
            MSG_CHECK_WORKER -> {
                LogUtils.debugIn("OpenTrackEngine", "check work, work size=${workers.size}")
                // With no workers yet, the check still reposts itself, using the larger of the two
                // configured intervals.
                var minNext = config().checkWorkerMaxIntervalMills
                if (workers.size > 0) {
                    var nextTime = Long.MAX_VALUE
                    for (worker in workers) {
                        // Skipped workers are neither run here nor counted when
                        // choosing the next delay.
                        if (!worker.shouldSkip()) {
                            // obj names the trigger and is set by requestCheck or by the timer
                            // repost. The first check, posted by MSG_INIT_WORKER, carries no obj.
                            val requestFrom = msg.obj as String? ?: ""
                            var next = worker.nextRunTime()
                            // Only workers that are due run now. nextRunTime is read again
                            // afterwards because lastRunTime and failCount have just changed.
                            if (next <= System.currentTimeMillis()) {
                                synchronized(worker) {
                                    LogUtils.d("BaseOpenWorker", "${worker.getName()} start")
                                    var worked = false
                                    // A throw counts as a failed run. failCount resets only when
                                    // execute returns true and otherwise grows by one, and
                                    // lastRunTime is set either way.
                                    try {
                                        worked = worker.execute(requestFrom)
                                    } catch (e: Throwable) {
                                        LogUtils.e("BaseOpenWorker", e)
                                    } finally {
                                        worker.lastRunTime = System.currentTimeMillis()
                                        if (worked) {
                                            worker.failCount = 0
                                        } else {
                                            worker.failCount++
                                        }
                                        LogUtils.d(
                                            "BaseOpenWorker",
                                            "${worker.getName()} worked:$worked requestFrom:$requestFrom"
                                        )
                                    }
                                }
                                next = worker.nextRunTime()
                            }
                            if (next < nextTime) {
                                nextTime = next
                            }
                        }
                    }
                    // The result can be negative (overdue) or near Long.MAX_VALUE when every
                    // worker is skipped, so it is capped at the maximum check interval here and
                    // clamped to the minimum below.
                    minNext = Math.min(nextTime - System.currentTimeMillis(), config().checkWorkerMaxIntervalMills)
                }
                // Example: with a maximum of 60000 ms, a minimum of 1000 ms and the earliest
                // worker due in 300 ms, the delay is max(min(300, 60000), 1000) = 1000 ms. The
                // repost is tagged REQUEST_FROM_TIMER.
                workHandler.sendMessageDelayed(
                    workHandler.obtainMessage(MSG_CHECK_WORKER).apply {
                        obj = REQUEST_FROM_TIMER
                    },
                    Math.max(minNext, config().checkWorkerMinIntervalMills)
                )
            }
            MSG_INIT_WORKER -> {
                LogUtils.debugIn("OpenTrackEngine", "start work")
                // Each handled MSG_INIT_WORKER adds one more SendWorker, which also becomes the
                // only active worker for flushes. Pending checks are then removed so that only one
                // self-reposting check chain stays queued.
                val initWork = mutableListOf<IntervalScheduler>()
                initWork.add(SendWorker(this, "Sender"))
                activeWorkers = initWork
                workers.addAll(initWork)
                workHandler.removeMessages(MSG_CHECK_WORKER)
                workHandler.sendEmptyMessage(MSG_CHECK_WORKER)
            }
        }
        return false
    }

    /** The last send interval kept for this appId. */
    fun intervalStore() = IntervalStore(context, openTracker.getAppId())

    fun config(): OpenTrackerConfig {
        return configLazy.value
    }

    fun getConfig(): OpenTrackerConfig {
        return config()
    }

    /**
     * 将待处理的事件写入数据库；flush 时通知活跃的 worker 立即检查
     */
    fun processData(flush: Boolean) {
        // When nothing is pending, a flush still wakes the active workers even though nothing is
        // written.
        if (pendingEvents.size == 0) {
            if (flush) {
                requestCheck(activeWorkers, REQUEST_FROM_FLUSH)
            }
            return
        }
        var eventList: List<BaseEvent>
        // Copying and clearing under the lock lets producers keep adding while the inserts below
        // run without holding it.
        synchronized(pendingEvents) {
            eventList = ArrayList(pendingEvents)
            pendingEvents.clear()
        }
        if (eventList.isNotEmpty()) {
            // All inserts use one writable handle. also runs after both success and failure, so
            // endTransactionSafely is called however the loop ends.
            with(dbStoreLazy.value.dbHelper.writableDatabase) {
                runCatching {
                    for (event in eventList) {
                        val values = ContentValues()
                        event.fillValues(values)
                        // insert returns -1 on failure. The row id is stored on the event either
                        // way, and only successful inserts report on_save_db.
                        val rowId = insert(event.getTableName(), null, values)
                        event.rowId = rowId
                        if (rowId < 0) {
                            LogUtils.e("OpenEventDBStore", "insert data failed")
                            continue
                        }
                        EventReporter.reportEvent("on_save_db", event)
                    }
                }.onFailure {
                    LogUtils.e("OpenEventDBStore", "save  failed", it)
                }.also {
                    dbStoreLazy.value.endTransactionSafely(this)
                }
            }
        }
        if (flush) {
            requestCheck(activeWorkers, REQUEST_FROM_FLUSH)
        }
    }

    /**
     * Sets runImmediately on each given worker and replaces any delayed check with an immediate
     * one. The value of from reaches execute as requestFrom.
     */
    fun requestCheck(works: List<IntervalScheduler>, from: String) {
        for (worker in works) {
            worker.runImmediately = true
        }
        workHandler.removeMessages(MSG_CHECK_WORKER)
        workHandler.sendMessage(workHandler.obtainMessage(MSG_CHECK_WORKER).apply {
            obj = from
        })
    }

    companion object {
        internal const val MSG_INIT_WORKER = 1
        internal const val MSG_CHECK_WORKER = 2
        internal const val MSG_PROCESS_DATA = 3
        internal const val MSG_PROCESS_CACHE_DATA = 4

        private const val REQUEST_FROM_TIMER = "REQUEST_FROM_TIMER"
        private const val REQUEST_FROM_FLUSH = "flush"
    }

}
