/*
 * Formats each call as one debug line, "stage: detail", under the EventReporter tag; a null detail
 * prints as null.
 */
package com.bytedance.sdk.open.aweme.adapter.openevent

import com.bytedance.sdk.open.aweme.utils.LogUtils

/**
 * Traces the tracker's own stages (init, start, stop, receive, save, pack, send) to the log. It
 * never sends an event itself, which would report on_receive_event again.
 */
object EventReporter {
    fun reportEvent(stage: String, detail: Any?) {
        LogUtils.d("EventReporter", "$stage: $detail")
    }
}
