/*
 * Same seek fields on a UTSJSONObject; positionMs throws if read unset.
 */
package uts.sdk.modules.meloMediaNotification

import io.dcloud.uts.UTSJSONObject

open class MeloSeekOptionsJSONObject : UTSJSONObject() {
    lateinit var positionMs: Number
    var requestId: String? = null
}
