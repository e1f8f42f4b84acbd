/*
 * Options object holding a required liked flag and an optional request identifier.
 */
package uts.sdk.modules.meloMediaNotification

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MeloFavoriteStateOptions(
	@JsonNotNull
	var liked: Boolean = false,
	var requestId: String? = null
) : UTSObject();
