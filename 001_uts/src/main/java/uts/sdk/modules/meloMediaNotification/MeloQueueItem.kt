/*
 * Carries one queue entry as a UTS object: id, url, title and artist are marked JsonNotNull, while
 * album, coverUrl and durationMs may be null.
 */
package uts.sdk.modules.meloMediaNotification

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class MeloQueueItem(
  @JsonNotNull
  var id: String,
  @JsonNotNull
  var url: String,
  @JsonNotNull
  var title: String,
  @JsonNotNull
  var artist: String,
  var album: String? = null,
  var coverUrl: String? = null,
  var durationMs: Number? = null
) : UTSObject()
