/*
 * JSON-object options carrying the text for the floating lyrics; text has no default value.
 */
package uts.sdk.modules.meloMediaNotification

import io.dcloud.uts.UTSJSONObject

open class MeloFloatingLyricsOptionsJSONObject : UTSJSONObject() {
	/**
	 * Reading text before it is assigned throws UninitializedPropertyAccessException.
	 */
	lateinit var text: String
}
