/*
 * Carries a seek target in milliseconds and an optional request id.
 */
package uts.sdk.modules.meloMediaNotification

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MeloSeekOptions(
	@JsonNotNull
	var positionMs: Number,
	var requestId: String? = null
) : UTSObject() { }
