/*
 * Result callbacks given to stopRealtimeAudio.
 */
package uts.sdk.modules.meloRealtimeAudio

import io.dcloud.uts.UTSObject

open class StopRealtimeAudioOptions(
	open var onSuccess: () -> Unit,
	open var onError: (String) -> Unit
) : UTSObject()
