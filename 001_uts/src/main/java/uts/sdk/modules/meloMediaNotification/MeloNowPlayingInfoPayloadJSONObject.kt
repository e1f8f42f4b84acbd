/*
 * JSON-object payload describing the current track and its playback state; every field is nullable
 * and starts null, so a payload may carry any subset of them.
 */
package uts.sdk.modules.meloMediaNotification

import io.dcloud.uts.UTSJSONObject

open class MeloNowPlayingInfoPayloadJSONObject : UTSJSONObject() {
	var trackId: String? = null
	var title: String? = null
	var artist: String? = null
	var album: String? = null
	var coverUrl: String? = null
	var durationMs: Number? = null
	var positionMs: Number? = null
	var playbackRate: Number? = null
	var isPlaying: Boolean? = null
}
