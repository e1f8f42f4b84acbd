/*
 * Models one row of open_pack_event: a batch of events kept as two JSON arrays, with an event
 * count and a count of failed sends. readCursor reads columns by position, in the order getColumns
 * declares them, and fillValues writes the same fields back without _id. buildJson wraps
 * uploadArray as the upload body, while toJson/fillJson also expose the counters and both arrays.
 */
package com.bytedance.sdk.open.aweme.adapter.openevent

import android.content.ContentValues
import android.database.Cursor
import org.json.JSONArray
import org.json.JSONObject

class PackEvent : BaseEvent() {

    var dataJsonArray: JSONArray? = null

    var uploadArray: JSONArray ?= null

    var eventCount: Int = 0

    var lastTimeMs: Long = 0

    /**
     * Raised and stored by EventStore.handleSendPackEvent after each failed send.
     */
    var failCount: Int = 0

    /** The largest common_event _id in this pack; not stored. */
    var maxCommonEventId: Long = 0

    override fun toJson(): JSONObject = fillJson(JSONObject())

    /**
     * If uploadArray is null, org.json's put leaves the common_events key out.
     */
    override fun buildJson(): JSONObject {
        return JSONObject().apply {
            put("common_events", uploadArray)
        }
    }

    override fun fillJson(json: JSONObject): JSONObject {
        super.fillJson(json)
        return json.apply {
            put("event_count", eventCount)
            put("fail_count", failCount)
            put("data_json_string", dataJsonArray)
            put("upload_data", uploadArray)
        }
    }

    override fun getTableName(): String {
        return "open_pack_event"
    }

    /**
     * The list alternates column name and column type, in the positional order that readCursor
     * expects.
     */
    override fun getColumns(): MutableList<String> {
        return mutableListOf<String>().apply {
            add("_id")
            add("integer primary key autoincrement")
            add("local_time_ms")
            add("integer")
            add("data_json_string")
            add("text")
            add("upload_data")
            add("text")
            add("event_count")
            add("integer")
            add("fail_count")
            add("integer")
        }
    }

    /**
     * Reads six columns in fixed order: _id, local_time_ms, data_json_string, upload_data,
     * event_count, fail_count. It returns 6, the next free column index.
     */
    override fun readCursor(cursor: Cursor): Int {
        var index = 0
        rowId = cursor.getLong(index++)
        localTimeMs = cursor.getLong(index++)
        val dataString = cursor.getString(index++)
        val uploadDataString = cursor.getString(index++)
        eventCount = cursor.getInt(index++)
        failCount = cursor.getInt(index++)
        // An unparsable stored value keeps the previous array
        try {
            dataJsonArray = JSONArray(dataString)
        } catch (e: Exception) {
        }
        try {
            uploadArray = JSONArray(uploadDataString)
        } catch (e: Exception) {
        }
        return index
    }

    override fun fillValues(cv: ContentValues) {
        cv.put("local_time_ms", localTimeMs)
        // A null array is written as the text "null", because Kotlin's toString on a nullable
        // value returns it. readCursor cannot parse that text, so it keeps the previous array.
        cv.put("data_json_string", try { dataJsonArray.toString() } catch (e: Exception) {""} )
        cv.put("upload_data", try { uploadArray.toString() } catch (e: Exception) {""} )
        // _id is not set here, so the database assigns it through autoincrement on insert.
        cv.put("event_count", eventCount)
        cv.put("fail_count", failCount)
    }

    override fun toString(): String {
        return "${super.toString()} PackEvent{" +
                "eventCount=" + eventCount +
                ", failCount=" + failCount +
                '}'
    }

}
