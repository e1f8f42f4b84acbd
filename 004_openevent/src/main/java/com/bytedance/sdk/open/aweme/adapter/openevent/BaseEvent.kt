/*
 * Holds the fields every stored event shares and maps them to JSON, to SQLite column definitions
 * and row values, and back from a cursor. Subclasses extend getColumns, fillValues and readCursor
 * by calling super first and appending their own columns. This keeps the column list, the written
 * values and the read positions in the same order. A process-wide counter hands out the local
 * event ids.
 */
package com.bytedance.sdk.open.aweme.adapter.openevent

import android.content.ContentValues
import android.database.Cursor
import android.os.SystemClock

import com.bytedance.sdk.open.aweme.utils.LogUtils

import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicLong

import org.json.JSONObject

abstract class BaseEvent : Cloneable {

    companion object {
        /**
         * Shared by every subclass and created on the first id draw. For example, with 1234 s
         * since boot and a random value of 7, the start is (123400 + 7) * 100000 = 12340700000, so
         * the first id is 12340700001. nextInt(99) gives 0..98.
         */
        private val idGenerator = lazy(object : () -> AtomicLong {
            override fun invoke(): AtomicLong {
                val time = SystemClock.elapsedRealtime() / 1000L
                // 秒 + 随机数构成当前前缀 再乘 100000 作为事件ID起始值
                val initValue = (time * 100L + SecureRandom().nextInt(99)) * 100000L
                return AtomicLong(initValue)
            }
        })
    }

    /**
     * SDK 添加的 event id
     */
    var localEventId: Long = 0

    /** 打点时的本地时间戳 */
    var localTimeMs: Long = System.currentTimeMillis()
    /** 应用 ID */
    var appId: String? = null

    /**
     * 数据库存储字段_id
     */
    var rowId: Long = 0

    /**
     * Runs for every constructor, so each new event takes the next id from the shared counter.
     */
    init {
        generateLocalId()
    }

    /**
     * 将当前对象转换成Json对象
     */
    abstract fun toJson(): JSONObject

    /**
     * 设置公共字段
     */
    open fun fillJson(json: JSONObject): JSONObject {
        json.put("_local_event_id", localEventId)
        json.put("local_time_ms", localTimeMs)
        // With org.json, putting a null value removes the key, so _app_id is left out when appId
        // is null.
        json.put("_app_id", appId)
        // 数据存储的优先级
        json.put("priority", 0)
        return json
    }

    // ====================================== Common Function ========== START ======================================
    open fun buildJson(): JSONObject {
        val json = JSONObject()
        // Any exception from a subclass's fillJson is logged and swallowed. The caller then gets
        // whatever fields were put before the failure.
        try {
            return fillJson(json)
        } catch (e: Throwable) {
            LogUtils.e("BaseEvent", "write pack failed", e)
        }
        return json
    }

    public override fun clone(): Any {
        try {
            val copy = super.clone() as BaseEvent
            // super.clone() copies the id field as well, so the copy is given a fresh id to keep
            // it distinct from the original.
            copy.localEventId = idGenerator.value.incrementAndGet()
            return copy
        } catch (e: Throwable) {
            LogUtils.e("BaseEvent", "Clone data failed", e)
        }
        return Any()
    }

    /**
     * 当前对象的数据表名
     */
    abstract fun getTableName(): String

    /**
     * 创建当前对象的数据表 SQL 表达式
     */
    fun createTableSql(): String {
        val columns = getColumns()
        // create table if not exists common_event(_id integer primary key autoincrement, ...)
        val columnStr = StringBuilder(128)
        columnStr.append("create table if not exists ").append(getTableName()).append("(")
        var i = 0
        while (i < columns.size) {
            // Reads the list as name/type pairs, so getColumns must return an even number of
            // entries.
            columnStr.append(columns[i]).append(" ").append(columns[i + 1]).append(",")
            i += 2
        }
        // Removes the comma left after the last pair before the closing parenthesis.
        columnStr.delete(columnStr.length - 1, columnStr.length)
        columnStr.append(")")
        return columnStr.toString()
    }

    /**
     * 获取当前对象数据表的列表
     */
    open fun getColumns(): MutableList<String> {
        // readCursor reads by position in this order. fillValues leaves out _id so SQLite assigns
        // it through autoincrement.
        val columns: MutableList<String> = ArrayList()
        columns.add("_id")
        columns.add("integer primary key autoincrement")

        columns.add("local_time_ms")
        columns.add("integer")

        columns.add("_app_id")
        columns.add("varchar")

        columns.add("_local_event_id")
        columns.add("varchar")

        return columns
    }

    /**
     * 将当前对象信息填充到数据表记录上
     * @param values 数据表记录
     */
    open fun fillValues(values: ContentValues) {
        values.put("local_time_ms", localTimeMs)
        values.put("_app_id", appId)
        // Stored as text in a varchar column. readCursor parses it back into a Long.
        values.put("_local_event_id", localEventId.toString())
    }

    /**
     * 读取数据库的记录信息并填充到当前对象
     * @param cursor 数据游标
     * @return 游标索引
     */
    open fun readCursor(cursor: Cursor): Int {
        var index = 0
        // Reads positionally, so the query must select the columns in getColumns order. The
        // returned index is where a subclass continues.
        this.rowId = cursor.getLong(index++)
        this.localTimeMs = cursor.getLong(index++)
        this.appId = cursor.getString(index++)
        val localEventId = cursor.getString(index++)
        // On an empty or unparsable value, the id assigned at construction is kept.
        if (! localEventId.isNullOrEmpty()) {
            try {
                this.localEventId = localEventId.toLong()
            } catch (e: Throwable) {
                // ignore
            }
        }
        return index
    }
    // ====================================== Common Function ========== END ======================================

    fun generateLocalId() {
        localEventId = idGenerator.value.incrementAndGet()
    }
}
