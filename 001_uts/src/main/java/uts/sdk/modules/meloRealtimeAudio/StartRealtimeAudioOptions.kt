/*
 * The typed maximum duration and callbacks for one startRealtimeAudio session.
 */
package uts.sdk.modules.meloRealtimeAudio

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class StartRealtimeAudioOptions(
	@JsonNotNull
	open var maxDurationMs: Number,
	open var onStart: () -> Unit,
	open var onFrame: (String, Number) -> Unit,
	open var onError: (String) -> Unit
) : UTSObject()
