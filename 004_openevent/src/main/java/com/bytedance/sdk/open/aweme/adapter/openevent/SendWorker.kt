/*
 * Runs as a scheduled worker that turns stored common events into upload packs and sends them.
 * execute first takes a snapshot of the max _id of each priority table. It then repeatedly queries
 * up to packContainEventMaxCount events. Each batch of common events is saved as one
 * open_pack_event row, and the packed events are deleted in the same transaction. When the network
 * is available, it reads up to queryPackEventCount packs and submits one UploadTask per pack not
 * already in flight. Each task's callback clears the in-flight mark and reports the result to
 * EventStore.
 */
package com.bytedance.sdk.open.aweme.adapter.openevent

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.os.Build

import com.bytedance.sdk.open.aweme.commonbase.net.OpenNetworkManager
import com.bytedance.sdk.open.aweme.commonbase.net.mime.JsonRequestBody
import com.bytedance.sdk.open.aweme.core.net.OpenHostRequest
import com.bytedance.sdk.open.aweme.core.net.OpenHostResponse
import com.bytedance.sdk.open.aweme.utils.LogUtils
import com.bytedance.sdk.open.aweme.utils.NetUtils
import com.bytedance.sdk.open.aweme.utils.ThreadUtils

import java.util.concurrent.ConcurrentHashMap

import org.json.JSONArray
import org.json.JSONObject

internal class SendWorker(
    /** [OpenTrackEngine] */
    private val engine: OpenTrackEngine,
    /** 工作名称 */
    private val workerName: String
) : IntervalScheduler() {

    companion object {
        private const val TAG = "SendWorker"

        /** System property that points the upload at another server (a test's loopback one). */
        const val UPLOAD_URL_PROPERTY = "openevent.upload.url"
    }

    /** 上一次发送的时间间隔 */
    private var lastSendInterval = engine.intervalStore().lastInterval()

    /** 正在发送的数据包ID */
    private val sendingPacks = ConcurrentHashMap<Long, Int>()
    /** 已发送的数据包ID */
    private val sentPacks = ConcurrentHashMap<Long, Int>()

    override fun getIntervalMills(): Long {
        val lastInterval = lastSendInterval
        val min = engine.config().sendWorkerMinIntervalMills
        val max = engine.config().sendWorkerMaxIntervalMills
        // The previous interval is used only inside [min, max]. For example, with min 10000 and
        // max 60000, a last interval of 30000 is kept, while 5000 falls back to
        // sendWorkerIntervalMills.
        return if (min > lastInterval || max < lastInterval) {
            // 超出最小/最大间隔范围时 使用默认间隔
            engine.config().sendWorkerIntervalMills
        } else {
            // 使用上一次发送的时间间隔
            lastInterval
        }
    }

    /**
     * The worker is skipped while the tracker is not started.
     */
    override fun shouldSkip(): Boolean {
        // tracker 未启动时才支持失败重试
        return ! engine.openTracker.started
    }

    /**
     * Only one retry interval is given, taken from the config.
     */
    override fun getRetryIntervals(): LongArray {
        // 失败重试时间间隔
        return longArrayOf(engine.config().sendWorkerRetryIntervalMills)
    }

    override fun getName(): String {
        return workerName
    }

    /**
     * Serialises whole runs, so two triggers cannot pack the same events or list the same packs at
     * once.
     */
    @Synchronized
    override fun execute(from: String): Boolean {
        LogUtils.i(TAG, "run from $from")

        // 打包数据并保存
        val eventStore = engine.dbStoreLazy.value
        // Caps the total events per packing pass across all priority tables, not per table.
        val countLimit = engine.config().packContainEventMaxCount

        // 查询各数据表当前最大的 _id
        val maxEventIds = HashMap<String, Long>()
        // The snapshot is taken once, before packing, and is reused on every pass of the loop
        // below.
        var maxIdDatabase: SQLiteDatabase? = null
        try {
            maxIdDatabase = eventStore.dbHelper.readableDatabase
            for (baseEvent in eventStore.priorityEvents) {
                var cursor: Cursor? = null
                try {
                    cursor = maxIdDatabase.rawQuery("SELECT  MAX(_id) FROM " + baseEvent.getTableName(), null)
                    if (cursor.moveToNext()) {
                        maxEventIds[baseEvent.getTableName()] = cursor.getLong(0)
                    }
                } catch (e: Throwable) {
                    LogUtils.e("OpenEventDBStore", "queryEventByPriority failed", e)
                } finally {
                    cursor?.close()
                }
            }
        } catch (e: Throwable) {
            LogUtils.e("OpenEventDBStore", "packData failed", e)
        } finally {
            eventStore.endTransactionSafely(maxIdDatabase)
        }

        // 分类型查询数据集合
        var queryEventResultMap: HashMap<String, EventStore.QueryEventResult>
        var packed: Boolean
        // Repeats while the previous pass stored a pack. Each pass deletes the common
        // events it packed, so the next query sees only the rest.
        do {
            queryEventResultMap = HashMap(eventStore.priorityEvents.size)
            var event: BaseEvent
            var queryResult: EventStore.QueryEventResult
            var queryDatabase: SQLiteDatabase? = null
            try {
                queryDatabase = eventStore.dbHelper.readableDatabase
                var restLimit = countLimit
                var i = 0
                // 需要根据优先级按顺序查询
                while (restLimit > 0 && i < eventStore.priorityEvents.size) {
                    event = eventStore.priorityEvents[i]
                    val currentTableMaxEventId = maxEventIds[event.getTableName()]
                    // A table missing from the snapshot, or with a negative max, is queried with
                    // null instead of an id.
                    queryResult = if (currentTableMaxEventId == null || currentTableMaxEventId < 0) {
                        eventStore.queryEventByPriority(queryDatabase, event, countLimit, restLimit, null)
                    } else {
                        eventStore.queryEventByPriority(
                            queryDatabase, event, countLimit, restLimit, currentTableMaxEventId
                        )
                    }
                    queryEventResultMap[event.getTableName()] = queryResult
                    restLimit -= queryResult.eventList.size
                    // i advances only while room remains, so the loop ends once restLimit reaches
                    // 0 or the tables run out.
                    if (restLimit > 0) {
                        i++
                    }
                }
            } catch (e: Throwable) {
                LogUtils.e("OpenEventDBStore", "packData failed", e)
            } finally {
                eventStore.endTransactionSafely(queryDatabase)
            }

            packed = false
            // Only the common_event result becomes a pack. If other tables return rows but
            // common_event does not, packed stays false and the loop ends.
            if (queryEventResultMap.isNotEmpty() && queryEventResultMap.values.any { return@any it.eventList.isNotEmpty() }) {
                val commonEventQueryResult = queryEventResultMap["common_event"]
                if (commonEventQueryResult != null && commonEventQueryResult.eventList.isNotEmpty()) {
                    // 将查询到的通用事件打成一个数据包
                    val packEvent = PackEvent()
                    packEvent.localTimeMs = System.currentTimeMillis()
                    packEvent.appId = eventStore.appId
                    packEvent.eventCount = commonEventQueryResult.eventList.size
                    // The largest _id in this batch, which bounds the delete below.
                    packEvent.maxCommonEventId = commonEventQueryResult.maxId
                    packEvent.dataJsonArray = JSONArray()
                    packEvent.uploadArray = JSONArray()
                    for (record in commonEventQueryResult.eventList) {
                        packEvent.dataJsonArray?.put(record.originJson)
                        packEvent.uploadArray?.put(record.uploadJson)
                    }

                    // 保存数据包并删除已打包的事件
                    var transactionDatabase: SQLiteDatabase? = null
                    try {
                        val db = eventStore.dbHelper.writableDatabase
                        transactionDatabase = db
                        // Inserting the pack and deleting its events share one transaction. A
                        // failed insert throws before setTransactionSuccessful, so neither change
                        // is kept and packed stays false.
                        db.beginTransaction()
                        val values = ContentValues()
                        packEvent.fillValues(values)
                        val packRowId = db.insert("open_pack_event", null, values)
                        packEvent.rowId = packRowId
                        if (packRowId < 0L) {
                            LogUtils.e("OpenEventDBStore", "insertPackEvent fail")
                            throw SQLiteException("insertPackEvent fail")
                        }
                        // Deletes every common_event row with _id up to the batch maximum, so the
                        // next pass queries only later rows.
                        db.execSQL("DELETE FROM " + "common_event" + " WHERE " + "_id" + "<=" + packEvent.maxCommonEventId)
                        LogUtils.debugIn(
                            "OpenEventDBStore",
                            "deleteEventSQL maxCommonEventId=${packEvent.maxCommonEventId} count=${packEvent.eventCount}"
                        )
                        db.setTransactionSuccessful()
                        packed = true
                        EventReporter.reportEvent("to_pack", packEvent)
                    } catch (e: Throwable) {
                        LogUtils.e("OpenEventDBStore", "savePackAndDeleteEvent failed", e)
                    } finally {
                        eventStore.endTransactionSafely(transactionDatabase)
                    }
                }
            }
        } while (packed)

        // 没有需要上传的数据时
        if (! NetUtils.isNetworkAvailable(engine.context)) {
            // Packing above runs even offline. The packs stay stored for a later run and false is
            // returned.
            LogUtils.i(TAG, "sendPackEvent network not available")
            return false
        }

        // 查询打包数据
        val queryCount = engine.config().queryPackEventCount
        val packEvents = ArrayList<PackEvent>()
        var packDatabase: SQLiteDatabase? = null
        try {
            packDatabase = eventStore.dbHelper.readableDatabase
            // Each row is read with PackEvent.readCursor, which relies on the selected columns
            // matching its column order.
            val cursor = packDatabase.rawQuery(eventStore.buildSelectSql("open_pack_event", queryCount), null)
            while (cursor.moveToNext()) {
                val packEvent = PackEvent()
                packEvent.readCursor(cursor)
                packEvents.add(packEvent)
            }
            cursor.close()
        } catch (e: Throwable) {
            LogUtils.e("OpenEventDBStore", "queryPackEventList failed", e)
        } finally {
            eventStore.endTransactionSafely(packDatabase)
        }

        // 执行上传数据包任务
        return if (packEvents.isEmpty()) {
            false
        } else {
            for (packEvent in packEvents) {
                // A pack stays in sendingPacks until its UploadCallback runs. This keeps a later
                // execute from submitting it twice while its upload is pending.
                if (sendingPacks.containsKey(packEvent.rowId)) {
                    continue
                }
                sendingPacks[packEvent.rowId] = 0
                // Each pack gets its own task. The concurrent maps exist because these tasks touch
                // them outside the synchronized execute.
                ThreadUtils.summit(
                    UploadTask(
                        worker = this,
                        packEvent = packEvent,
                        from = from,
                        eventStore = eventStore
                    )
                )
            }
            true
        }
    }

    /**
     * 上传完成回调
     */
    interface SendCallback {
        /**
         * 上传成功
         */
        fun onSuccess()

        /**
         * 上传失败
         * @param [code] 错误码
         * @param [message] 错误信息
         */
        fun onFailure(code: Int, message: String)
    }

    /**
     * 上传数据包
     */
    private class UploadTask(
        private val worker: SendWorker,
        private val packEvent: PackEvent,
        /** 调用来源 */
        private val from: String,
        /** [EventStore] */
        private val eventStore: EventStore
    ) : Runnable {
        override fun run() {
            val callback = UploadCallback()

            val uploadEvents = packEvent.uploadArray
            // 调用方验证过 真的有数据 才会生成包 这里只是为了再次验证 不至于发一个空数组包
            if (uploadEvents == null || uploadEvents.length() == 0) {
                callback.onFailure(-1, "uploadEvents is empty")
                return
            }

            var response: OpenHostResponse? = null
            // Any exception while building or sending the request leaves response null, which is
            // reported as failure code -1 with an empty message.
            try {
                // 请求参数
                val paramsJson = JSONObject()
                // 包公共字段
                paramsJson.put("user_unique_id", worker.engine.openTracker.sdkKeyLazy.value)
                paramsJson.put("device_model", Build.MODEL)
                paramsJson.put("os_version", Build.VERSION.RELEASE)
                paramsJson.put("app_id", worker.engine.openTracker.appId)
                paramsJson.put("app_name", "")

                // 打包的事件数据
                paramsJson.put("events", uploadEvents)

                // 构造上传包的请求
                val request = OpenHostRequest
                    .Builder(System.getProperty(UPLOAD_URL_PROPERTY, "https://open.douyin.com/api/douyin/v1/client_event/upload_event/"))
                    .post(JsonRequestBody(paramsJson))
                    .addHostCommonParams(true)
                    .build()
                // 执行上传包的请求
                response = OpenNetworkManager.with(worker.engine.context).execute(request)
            } catch (e: Exception) {
                // ignore
            }

            val resp = response
            // 上传包的请求成功 并不代表上传成功
            if (resp == null || resp.isSuccessful.not()) {
                LogUtils.e(TAG, "sendPackEvent fail", resp?.throwable)
                callback.onFailure(
                    code = resp?.code ?: -1,
                    message = resp?.message ?: ""
                )
            } else {
                val responseBody = resp.body
                val jsonObject = responseBody?.jsonBody()

                // 上传成功的状态码是 0 其他都是失败 status_code = 0 才是上传成功
                val statusCode = jsonObject?.optInt("status_code", -1)
                val statusMsg = jsonObject?.optString("status_message")
                // statusCode is null when there is no body or it has no JSON, and that also counts
                // as failure.
                if (statusCode == null || statusCode != 0) {
                    LogUtils.e(
                        TAG,
                        "sendPackEvent fail. statusCode=${statusCode} statusMsg=${statusMsg}"
                    )
                    callback.onFailure(statusCode ?: -1, statusMsg ?: "")
                } else {
                    callback.onSuccess()
                }
            }
        }

        /**
         * 上传完成
         */
        private inner class UploadCallback : SendCallback {

            /**
             * Moves the pack from in-flight to sent before EventStore handles the successful pack.
             */
            override fun onSuccess() {
                worker.sendingPacks.remove(packEvent.rowId)
                worker.sentPacks[packEvent.rowId] = 0
                LogUtils.i(
                    TAG, "sendPackEvent=${packEvent.rowId}  success. packEvent=${packEvent}"
                )
                eventStore.handleSendPackEvent(packEvent, true)
                EventReporter.reportEvent("send_success", packEvent)
            }

            /**
             * Clears the in-flight mark, so a later execute may submit the pack again if it is
             * still read from open_pack_event.
             */
            override fun onFailure(code: Int, message: String) {
                worker.sendingPacks.remove(packEvent.rowId)
                LogUtils.i(
                    TAG, "sendPackEvent=${packEvent.rowId} fail. packEvent=${packEvent}"
                )
                eventStore.handleSendPackEvent(packEvent, false)
                EventReporter.reportEvent("send_fail", packEvent)
            }
        }
    }
}
