package uts.sdk.modules.meloMediaNotification

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 播放器状态快照；时间字段单位均为毫秒。
open class MeloPlaybackSnapshot (
  var eventType: String? = null,
  @JsonNotNull
  var version: Number,
  var requestId: String? = null,
  var playbackAttemptId: String? = null,
  @JsonNotNull
  var queueVersion: String,
  var source: String? = null,
  @JsonNotNull
  var state: String,
  @JsonNotNull
  var isPlaying: Boolean = false,
  @JsonNotNull
  var playWhenReady: Boolean = false,
  @JsonNotNull
  var playbackState: String,
  @JsonNotNull
  var trackId: String,
  @JsonNotNull
  var index: Number,
  @JsonNotNull
  var queueSize: Number,
  @JsonNotNull
  var title: String,
  @JsonNotNull
  var artist: String,
  @JsonNotNull
  var album: String,
  @JsonNotNull
  var coverUrl: String,
  @JsonNotNull
  var positionMs: Number,
  @JsonNotNull
  var durationMs: Number,
  @JsonNotNull
  var bufferedMs: Number,
  @JsonNotNull
  var canPlay: Boolean = false,
  @JsonNotNull
  var canPause: Boolean = false,
  @JsonNotNull
  var canSeek: Boolean = false,
  var errorCode: String? = null,
  var errorMessage: String? = null,
  var errorKind: String? = null,
  var errorDetails: String? = null,
  var reason: String? = null,
  @JsonNotNull
  var updatedAt: Number
) : UTSObject()
