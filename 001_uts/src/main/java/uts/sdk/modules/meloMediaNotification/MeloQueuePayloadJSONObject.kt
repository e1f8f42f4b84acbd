/*
 * Mirrors MeloQueuePayload's fields on a UTSJSONObject subclass; reading a lateinit field before
 * it is set throws, playWhenReady starts false and the optional fields start null.
 */
package uts.sdk.modules.meloMediaNotification

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

open class MeloQueuePayloadJSONObject : UTSJSONObject() {
    lateinit var queueVersion: String
    var source: String? = null
    lateinit var currentIndex: Number
    lateinit var startPositionMs: Number
    var playWhenReady: Boolean = false
    var preservePosition: Boolean? = null
    var playbackAttemptId: String? = null
    var requestId: String? = null
    lateinit var items: UTSArray<MeloQueueItem>
}
