/*
 * JSON-object options holding the lyrics button's active flag, false unless set.
 */
package uts.sdk.modules.meloMediaNotification

import io.dcloud.uts.UTSJSONObject

open class MeloLyricsButtonActiveOptionsJSONObject : UTSJSONObject() {
	var active: Boolean = false
}
