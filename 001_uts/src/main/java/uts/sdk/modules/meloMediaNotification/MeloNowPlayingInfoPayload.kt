/*
 * Now-playing payload with track identity, text fields, cover URL, duration, position, rate and
 * playing state; all are optional and null by default.
 */
package uts.sdk.modules.meloMediaNotification

import io.dcloud.uts.UTSObject

open class MeloNowPlayingInfoPayload(
	var trackId: String? = null,
	var title: String? = null,
	var artist: String? = null,
	var album: String? = null,
	var coverUrl: String? = null,
	var durationMs: Number? = null,
	var positionMs: Number? = null,
	var playbackRate: Number? = null,
	var isPlaying: Boolean? = null
) : UTSObject();
