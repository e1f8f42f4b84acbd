/*
 * Mutable JSON-object form of the preview audio payload; id and url are lateinit, so reading
 * either before it is set throws.
 */
package uts.sdk.modules.meloMediaNotification

import io.dcloud.uts.UTSJSONObject

open class MeloPreviewAudioPayloadJSONObject : UTSJSONObject() {
  open lateinit var id: String
  open var title: String? = null
  open lateinit var url: String
  open var startPositionMs: Number? = null
  open var durationMs: Number? = null
}
