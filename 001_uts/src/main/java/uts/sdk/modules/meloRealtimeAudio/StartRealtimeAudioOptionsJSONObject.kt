/*
 * JSON-object start options; startRealtimeAudioByJs wraps each callback into
 * StartRealtimeAudioOptions.
 */
package uts.sdk.modules.meloRealtimeAudio

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class StartRealtimeAudioOptionsJSONObject : UTSJSONObject() {
	open lateinit var maxDurationMs: Number
	open lateinit var onStart: UTSCallback
	open lateinit var onFrame: UTSCallback
	open lateinit var onError: UTSCallback
}
