/*
 * Stores a named event with its parameter string in the common_event table. It adds two columns
 * after the four from BaseEvent. toJson uses the keys event_name, event_params and event_time,
 * while fillJson adds event and params on top of the base fields.
 */
package com.bytedance.sdk.open.aweme.adapter.openevent

import android.content.ContentValues
import android.database.Cursor

import org.json.JSONObject

/**
 * 通用数据结构
 */

internal class CommonEvent(
    eventName: String,
    eventParams: String?
) : BaseEvent() {

    private var eventName = eventName

    private var eventParams = eventParams

    override fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("event_name", eventName)
        json.put("event_params", eventParams)
        json.put("event_time", localTimeMs)
        return json
    }

    override fun fillJson(json: JSONObject): JSONObject {
        super.fillJson(json)
        json.put("event", eventName)
        json.put("params", eventParams)
        return json
    }

    override fun getTableName(): String = "common_event"

    override fun getColumns(): MutableList<String> {
        val columns = super.getColumns()
        // These land at column positions 4 and 5, after BaseEvent's four columns, which is where
        // readCursor reads them.
        columns.add("event")
        columns.add("varchar")
        columns.add("params")
        columns.add("varchar")
        return columns
    }

    override fun fillValues(values: ContentValues) {
        super.fillValues(values)
        values.put("event", eventName)
        values.put("params", eventParams)
    }

    override fun readCursor(cursor: Cursor): Int {
        var index = super.readCursor(cursor)
        // The index continues from BaseEvent's readCursor, so eventName and eventParams are read
        // in the same order as getColumns adds them.
        this.eventName = cursor.getString(index++)
        this.eventParams = cursor.getString(index++)
        return index
    }
}
