package uts.sdk.modules.meloMediaNotification

import io.dcloud.uts.UTSObject

/**
 * requestId is echoed back in the snapshot that the command produces; it may stay null.
 */
open class MeloCommandOptions(
	var requestId: String? = null
) : UTSObject();
