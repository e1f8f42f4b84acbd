package uts.sdk.modules.meloMediaNotification

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 试听音频负载。
open class MeloPreviewAudioPayload (
  @JsonNotNull
  var id: String,
  var title: String? = null,
  @JsonNotNull
  var url: String,
  // 试听起始位置（毫秒）。
  var startPositionMs: Number? = null,
  // 试听时长（毫秒）。
  var durationMs: Number? = null
) : UTSObject()
