/*
 * JSON-object options with a late-initialized numeric rate and an optional request identifier.
 */
package uts.sdk.modules.meloMediaNotification

import io.dcloud.uts.UTSJSONObject

open class MeloPlaybackRateOptionsJSONObject : UTSJSONObject() {
	lateinit var rate: Number
	var requestId: String? = null
}
