/*
 * Options object with a required numeric rate and an optional request identifier.
 */
package uts.sdk.modules.meloMediaNotification

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MeloPlaybackRateOptions(
	@JsonNotNull
	var rate: Number,
	var requestId: String? = null
) : UTSObject();
