/*
 * JSON-object options holding the liked flag, false by default, and an optional requestId.
 */
package uts.sdk.modules.meloMediaNotification

import io.dcloud.uts.UTSJSONObject

open class MeloFavoriteStateOptionsJSONObject : UTSJSONObject() {
	var liked: Boolean = false
	var requestId: String? = null
}
