package uts.sdk.modules.meloMediaNotification

import io.dcloud.uts.UTSJSONObject

/**
 * Reading deadlineMs or token before assignment throws, since both are lateinit.
 */
open class MeloSleepTimerOptionsJSONObject : UTSJSONObject() {
    lateinit var deadlineMs: Number
    var finishTrack: Boolean = false
    lateinit var token: String
}
