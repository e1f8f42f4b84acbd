/*
 * Stores tracked events in a SQLite database with one table per type in events, then reads rows
 * back in _id order for upload and cleans up pack rows after each send attempt. The helper is
 * built lazily on first use of dbHelper, and its onCreate creates a table for every entry in
 * events, so events is filled by the init block before any database access. queryEventByPriority
 * reuses one caller-supplied event object per table, overwriting its fields row by row and keeping
 * JSON built from it. handleSendPackEvent then deletes or updates the row that PackEvent.rowId
 * points to.
 */
package com.bytedance.sdk.open.aweme.adapter.openevent

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.bytedance.sdk.open.aweme.utils.LogUtils
import org.json.JSONObject
import kotlin.math.max

class EventStore(
    context: Context,
    val appId: String,
    private val dbName: String,
    private val config: OpenTrackerConfig
) {

    /**
     * Every type whose table DbHelper creates, drops and recreates.
     */
    private val events = mutableListOf<BaseEvent>()

    /**
     * Holds the same CommonEvent instance that is in events, not a copy.
     */
    val priorityEvents = mutableListOf<BaseEvent>()

    init {
        val commonEvent = CommonEvent("", "")
        events.add(commonEvent)
        events.add(PackEvent())
        priorityEvents.add(commonEvent)
    }

    val dbHelper by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        DbHelper(context, dbName, null, 1)
    }

    /**
     * On success the row is deleted. On failure failCount is raised and written back until it
     * reaches the limit, and then the row is deleted. With deleteEventFailCount 3, the first two
     * failures update fail_count to 1 and 2, and the third deletes the row. A limit of 0 or below
     * is clamped to 1, so the first failure deletes the row. Errors are logged and not rethrown.
     */
    fun handleSendPackEvent(packEvent: PackEvent, success: Boolean) {
        var db: SQLiteDatabase? = null
        try {
            db = dbHelper.writableDatabase
            if (success) {
                val deletedRows = db.delete(
                    packEvent.getTableName(),
                    "_id = ?",
                    arrayOf(packEvent.rowId.toString())
                )
                if (deletedRows < 0) {
                    LogUtils.e(TAG, "delete data failed")
                }
            } else {
                packEvent.failCount++
                val deleteFailCount = max(config.deleteEventFailCount, 1)
                if (packEvent.failCount < deleteFailCount) {
                    db.execSQL("UPDATE ${packEvent.getTableName()} SET fail_count=${packEvent.failCount} WHERE _id=${packEvent.rowId}")
                } else {
                    LogUtils.e(
                        TAG,
                        "delete packEvent because fail too much. dbId=${packEvent.rowId}"
                    )
                    val deletedRows = db.delete(
                        packEvent.getTableName(),
                        "_id = ?",
                        arrayOf(packEvent.rowId.toString())
                    )
                    if (deletedRows < 0) {
                        LogUtils.e(TAG, "delete data failed")
                    }
                }
            }
        } catch (e: Throwable) {
            LogUtils.e(TAG, "handleSendPackEvent failed", e)
        } finally {
            // Ends a transaction only if one is open on this connection.
            endTransactionSafely(db)
        }
    }

    fun endTransactionSafely(db: SQLiteDatabase?) {
        try {
            if (db?.isOpen == true && db.inTransaction()) {
                db.endTransaction()
            }
        } catch (e: Throwable) {
            LogUtils.e(TAG_DBHELPER, "end transaction failed", e)
        }
    }

    /**
     * Returns at most min(limit, maxEventCount) rows. With limit 50 and maxEventCount 10, ten rows
     * are read. If an error occurs partway, the rows read so far are still returned. maxId in the
     * result is the largest _id read, or 0 when no row was read.
     */
    fun queryEventByPriority(
        db: SQLiteDatabase,
        event: BaseEvent,
        maxEventCount: Int,
        limit: Int,
        maxId: Long?
    ): QueryEventResult {
        val list = mutableListOf<QueryEventData>()
        var cursor: Cursor? = null
        var maxRowId = 0L
        var eventCount = 0
        try {
            // A non-null, non-negative maxId caps the scan at that _id. Otherwise the first limit
            // rows are taken.
            val query = if (maxId != null && maxId >= 0) {
                "SELECT * FROM ${event.getTableName()} WHERE _id <=  ${maxId}  ORDER BY _id LIMIT $limit"
            } else {
                buildSelectSql(event.getTableName(), limit)
            }
            cursor = db.rawQuery(query, null)
            while (cursor.moveToNext()) {
                if (eventCount >= maxEventCount) {
                    break
                }
                event.readCursor(cursor)
                val originJson = event.toJson()
                // A row whose upload JSON cannot be built is still returned and counted, with an
                // empty upload object.
                val uploadData = try {
                    event.buildJson()
                } catch (e: Throwable) {
                    LogUtils.e("BaseEvent", "write pack failed", e)
                    JSONObject()
                }
                list.add(QueryEventData(originJson, uploadData))
                if (event.rowId > maxRowId) {
                    maxRowId = event.rowId
                }
                eventCount++
            }
        } catch (e: Throwable) {
            LogUtils.e(TAG, "queryEventByPriority failed", e)
        } finally {
            cursor?.close()
        }
        return QueryEventResult(list, maxRowId)
    }

    fun buildSelectSql(tableName: String, limit: Int): String {
        return "SELECT * FROM $tableName ORDER BY _id LIMIT $limit"
    }


    data class QueryEventResult(
        val eventList: List<QueryEventData>,
        val maxId: Long,
    )

    data class QueryEventData(
        val originJson: JSONObject,
        val uploadJson: JSONObject,
    )

    /**
     * An inner class, so it can reach the outer events list. The database is opened at version 1.
     */
    inner class DbHelper(
        context: Context,
        name: String,
        factory: SQLiteDatabase.CursorFactory?,
        version: Int
    ) : SQLiteOpenHelper(context, name, factory, version) {

        /**
         * All table creations share one transaction. If any statement throws, the error is logged
         * and the transaction ends without being marked successful.
         */
        override fun onCreate(db: SQLiteDatabase?) {
            try {
                db?.beginTransaction()
                events.forEach {
                    db?.execSQL(it.createTableSql())
                }
                db?.setTransactionSuccessful()
            } catch (e: Throwable) {
                LogUtils.e(TAG_DBHELPER, "onCreate error", e)
            } finally {
                endTransactionSafely(db)
            }
        }

        /**
         * Drops every registered table, then rebuilds them through onCreate. Any stored rows are
         * lost.
         */
        override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
            try {
                db!!.beginTransaction()
                events.forEach {
                    db.execSQL("DROP TABLE IF EXISTS ${it.getTableName()}")
                }
                db.setTransactionSuccessful()
            } catch (e: Throwable) {
                LogUtils.e(TAG_DBHELPER, "upgrade db failed", e)
            } finally {
                endTransactionSafely(db)
            }
            onCreate(db)
        }

        /**
         * A downgrade takes the same drop-and-recreate path as an upgrade.
         */
        override fun onDowngrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
            onUpgrade(db, oldVersion, newVersion)
        }

    }

    companion object {
        private const val TAG = "OpenEventDBStore"
        private const val TAG_DBHELPER = "OpenEventDBHelper"
    }
}
