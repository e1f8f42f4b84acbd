package uts.sdk.modules.meloMediaNotification

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 试听音频负载。
open class MeloPreviewAudioPayload (
  @JsonNotNull
  var id: string,
  var title: string? = null,
  @JsonNotNull
  var url: string,
  // 试听起始位置（毫秒）。
  var startPositionMs: number? = null,
  // 试听时长（毫秒）。
  var durationMs: number? = null
) : UTSObject()
