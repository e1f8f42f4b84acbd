/*
 * Holds a playback queue request: version, optional source, the index and millisecond offset to
 * start at, whether to play at once, optional attempt and request ids, and the items.
 */
package uts.sdk.modules.meloMediaNotification

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class MeloQueuePayload(
	@JsonNotNull
	var queueVersion: String,
	var source: String? = null,
	@JsonNotNull
	var currentIndex: Number,
	@JsonNotNull
	var startPositionMs: Number,
	@JsonNotNull
	var playWhenReady: Boolean = false,
	var preservePosition: Boolean? = null,
	var playbackAttemptId: String? = null,
	var requestId: String? = null,
	@JsonNotNull
	var items: UTSArray<MeloQueueItem>
) : UTSObject() { }
