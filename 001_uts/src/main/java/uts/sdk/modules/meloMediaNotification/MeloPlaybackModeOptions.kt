package uts.sdk.modules.meloMediaNotification

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * mode is "sequence", "loop" or "shuffle"; requestId may stay null.
 */
open class MeloPlaybackModeOptions(
	@JsonNotNull
	var mode: String,
	var requestId: String? = null
) : UTSObject();
