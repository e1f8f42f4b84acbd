package uts.sdk.modules.meloMediaNotification

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * active falls back to false when omitted.
 */
open class MeloLyricsButtonActiveOptions(
	@JsonNotNull
	var active: Boolean = false
) : UTSObject();
