/*
 * Options object holding a single required text string with no default.
 */
package uts.sdk.modules.meloMediaNotification

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MeloFloatingLyricsOptions(
	@JsonNotNull
	var text: String
) : UTSObject();
