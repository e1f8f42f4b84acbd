package uts.sdk.modules.meloMediaNotification

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MeloSleepTimerOptions(
	@JsonNotNull
	var deadlineMs: Number,
	@JsonNotNull
	var finishTrack: Boolean = false,
	@JsonNotNull
	var token: String
) : UTSObject() { }
