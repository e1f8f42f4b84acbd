/*
 * JSON-object options with a late-initialized mode string and an optional request identifier.
 */
package uts.sdk.modules.meloMediaNotification

import io.dcloud.uts.UTSJSONObject

open class MeloPlaybackModeOptionsJSONObject : UTSJSONObject() {
	lateinit var mode: String
	var requestId: String? = null
}
