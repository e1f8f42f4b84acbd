/*
 * JSON-object form of the command options, carrying only an optional requestId.
 */
package uts.sdk.modules.meloMediaNotification

import io.dcloud.uts.UTSJSONObject

open class MeloCommandOptionsJSONObject : UTSJSONObject() {
	var requestId: String? = null
}
