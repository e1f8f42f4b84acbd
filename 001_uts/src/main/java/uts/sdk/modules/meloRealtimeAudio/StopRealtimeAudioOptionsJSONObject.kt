/*
 * JSON-object stop options; stopRealtimeAudioByJs wraps them into StopRealtimeAudioOptions.
 */
package uts.sdk.modules.meloRealtimeAudio

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class StopRealtimeAudioOptionsJSONObject : UTSJSONObject() {
	open lateinit var onSuccess: UTSCallback
	open lateinit var onError: UTSCallback
}
