package uts.sdk.modules.meloMediaNotification

import io.dcloud.uts.UTSJSONObject

open class MeloPreviewAudioPayloadJSONObject : UTSJSONObject() {
  /**
   * Reading id or url before assignment throws UninitializedPropertyAccessException.
   */
  open lateinit var id: string
  open var title: string? = null
  open lateinit var url: string
  open var startPositionMs: number? = null
  open var durationMs: number? = null
}
