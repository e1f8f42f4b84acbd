package uts.sdk.modules.meloMediaNotification

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 播放器状态快照；时间字段单位均为毫秒。
open class MeloPlaybackSnapshot (
  var eventType: string? = null,
  @JsonNotNull
  var version: number,
  var requestId: string? = null,
  var playbackAttemptId: string? = null,
  @JsonNotNull
  var queueVersion: string,
  var source: string? = null,
  @JsonNotNull
  var state: string,
  @JsonNotNull
  var isPlaying: boolean = false,
  @JsonNotNull
  var playWhenReady: boolean = false,
  @JsonNotNull
  var playbackState: string,
  @JsonNotNull
  var trackId: string,
  @JsonNotNull
  var index: number,
  @JsonNotNull
  var queueSize: number,
  @JsonNotNull
  var title: string,
  @JsonNotNull
  var artist: string,
  @JsonNotNull
  var album: string,
  @JsonNotNull
  var coverUrl: string,
  @JsonNotNull
  var positionMs: number,
  @JsonNotNull
  var durationMs: number,
  @JsonNotNull
  var bufferedMs: number,
  @JsonNotNull
  var canPlay: boolean = false,
  @JsonNotNull
  var canPause: boolean = false,
  @JsonNotNull
  var canSeek: boolean = false,
  var errorCode: string? = null,
  var errorMessage: string? = null,
  var errorKind: string? = null,
  var errorDetails: string? = null,
  var reason: string? = null,
  @JsonNotNull
  var updatedAt: number
) : UTSObject()
