/*
 * Drives one ExoPlayer that previews a single audio track, and reports its state as JSON
 * snapshots. Each public command posts its work to the main-looper Handler, so the player and the
 * bridge's fields are only touched on the main thread. Commands and player callbacks mostly end in
 * emitSnapshot, which rebuilds the snapshot, stores it for getState and passes it to the callback
 * given to init. release sets a flag that makes ensurePlayer return null until init runs again.
 * While the player is playing, a self-reposting runnable emits timeupdate snapshots every 250 ms.
 */
package uts.sdk.modules.meloMediaNotification

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import io.dcloud.uts.UTSAndroid
import java.io.File
import kotlin.jvm.JvmStatic
import org.json.JSONObject

object MeloPreviewPlayerBridge {
  private const val TAG = "MeloPreviewAudio"
  private const val TICK_MS = 250L

  private val mainHandler = Handler(Looper.getMainLooper())
  private var cachedContext: Context? = null
  private var player: ExoPlayer? = null
  private var eventCallback: ((String) -> Unit)? = null
  private var ticking = false
  private var released = false
  /**
   * Grows by one for each built snapshot and is never reset, while the snapshot that release
   * stores carries version 0.
   */
  private var snapshotVersion = 0L

  private var latestSnapshotJson = defaultSnapshotJson()
  private var trackId = ""
  private var sourceUrl = ""
  private var requestedDurationMs = 0L
  /**
   * Any non-blank error field makes playbackStateOf report "error" until clearError runs from
   * load, play or release.
   */
  private var lastErrorCode = ""
  private var lastErrorMessage = ""
  private var lastErrorDetails = ""

  private val tickRunnable = object : Runnable {
    override fun run() {
      // Checking ticking here ends the loop even if a post was already queued when stopTicker ran.
      if (!ticking || player == null) return
      emitSnapshot("timeupdate")
      mainHandler.postDelayed(this, TICK_MS)
    }
  }

  private val listener = object : MeloPlayerListener() {
    override fun onPlaybackStateChanged(playbackState: Int) {
      when (playbackState) {
        Player.STATE_BUFFERING -> emitSnapshot("waiting")
        Player.STATE_READY -> emitSnapshot("canplay")
        Player.STATE_ENDED -> {
          // The ticker is stopped before the ended snapshot, so no timeupdate follows it.
          stopTicker()
          emitSnapshot("ended")
        }
        else -> emitSnapshot("statechange")
      }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
      if (isPlaying) {
        startTicker()
        emitSnapshot("play")
      } else {
        stopTicker()
        // isPlaying also turns false when playback reaches the end, and this check keeps that case
        // from being reported as a pause.
        if (player?.playbackState != Player.STATE_ENDED) {
          emitSnapshot("pause")
        }
      }
    }

    override fun onPositionDiscontinuity(
      oldPosition: Player.PositionInfo,
      newPosition: Player.PositionInfo,
      reason: Int
    ) {
      // Only seeks are reported, so "seeking" from seekTo is followed here by "seeked".
      if (reason == Player.DISCONTINUITY_REASON_SEEK) {
        emitSnapshot("seeked")
      }
    }

    override fun onPlayerError(error: PlaybackException) {
      // The error stays in the snapshot state until load or play clears it.
      stopTicker()
      lastErrorCode = error.errorCodeName
      lastErrorMessage = error.message ?: "preview playback error"
      lastErrorDetails = MeloPlayerDiagnostics.capture(error)
      emitSnapshot("error")
    }
  }

  @JvmStatic
  fun init(callback: (String) -> Unit) {
    mainHandler.post {
      eventCallback = callback
      // Resetting released lets a player be created again after an earlier release.
      released = false
      ensurePlayer()
      emitSnapshot("init")
    }
  }

  @JvmStatic
  fun load(payloadJson: String) {
    mainHandler.post {
      try {
        val payload = JSONObject(payloadJson)
        val id = payload.optString("id", "").trim()
        val url = payload.optString("url", "").trim()
        // An empty url leaves the current player and its item untouched and only reports the
        // error.
        if (url.isEmpty()) {
          lastErrorDetails = ""
          lastErrorCode = "empty_url"
          lastErrorMessage = "preview audio url is empty"
          emitSnapshot("error")
          return@post
        }

        val activePlayer = ensurePlayer() ?: return@post
        clearError()
        // The current track is paused and playWhenReady is cleared, so the new item is prepared
        // without starting playback.
        activePlayer.pause()
        activePlayer.playWhenReady = false

        // A blank id is replaced with a time-based one, so the snapshot's trackId is never empty
        // after a load.
        trackId = if (id.isBlank()) {
          "preview:${System.currentTimeMillis()}"
        } else {
          id
        }
        sourceUrl = url
        // NaN, zero and negative values fall back to 0 and fractions are truncated, so 1234.9
        // becomes 1234.
        requestedDurationMs = payload.optDouble("durationMs", 0.0)
          .takeIf { !it.isNaN() && it > 0.0 }
          ?.toLong() ?: 0L
        val startPositionMs = payload.optDouble("startPositionMs", 0.0)
          .takeIf { !it.isNaN() && it > 0.0 }
          ?.toLong() ?: 0L

        val mediaItem = MediaItem.Builder()
          .setMediaId(trackId)
          .setUri(resolveMediaUri(url))
          .setMediaMetadata(
            MediaMetadata.Builder()
              .setTitle((if (payload.isNull("title")) "" else payload.optString("title")).ifBlank { "Preview" })
              .setArtist("MELO")
              .build()
          )
          .build()

        // setMediaItem replaces the whole playlist, so the player only ever holds this one item,
        // starting at startPositionMs.
        activePlayer.setMediaItem(mediaItem, startPositionMs)
        activePlayer.prepare()
        emitSnapshot("load")
      } catch (error: Throwable) {
        lastErrorCode = "load_failed"
        lastErrorMessage = error.message ?: "preview load failed"
        lastErrorDetails = MeloPlayerDiagnostics.capture(error, "load_source")
        emitSnapshot("error")
      }
    }
  }

  @JvmStatic
  fun play() {
    mainHandler.post {
      val activePlayer = ensurePlayer() ?: return@post
      // Clearing the error first lets play() recover from an earlier failure.
      clearError()
      // After stop() or an error the player is idle but keeps its item, so it is prepared again
      // before play.
      if (activePlayer.playbackState == Player.STATE_IDLE && activePlayer.mediaItemCount > 0) {
        activePlayer.prepare()
      }
      activePlayer.play()
      emitSnapshot("play_command")
    }
  }

  @JvmStatic
  fun pause() {
    mainHandler.post {
      player?.pause()
      emitSnapshot("pause")
    }
  }

  @JvmStatic
  fun stop() {
    mainHandler.post {
      player?.apply {
        pause()
        // Each call is wrapped in runCatching, so a throw from either still lets the ticker stop
        // and the stop snapshot be emitted.
        runCatching { seekTo(0L) }
        runCatching { stop() }
      }
      stopTicker()
      emitSnapshot("stop")
    }
  }

  @JvmStatic
  fun seekTo(optionsJson: String) {
    mainHandler.post {
      try {
        // A blank string parses as an empty object, and a missing, negative or NaN position
        // becomes a seek to 0.
        val payload = JSONObject(optionsJson.ifBlank { "{}" })
        val positionMs = payload.optDouble("positionMs", 0.0)
          .takeIf { !it.isNaN() && it > 0.0 }
          ?.toLong() ?: 0L
        val activePlayer = ensurePlayer() ?: return@post
        activePlayer.seekTo(positionMs)
        emitSnapshot("seeking")
      } catch (error: Throwable) {
        lastErrorCode = "seek_failed"
        lastErrorMessage = error.message ?: "preview seek failed"
        lastErrorDetails = MeloPlayerDiagnostics.capture(error, "seek")
        emitSnapshot("error")
      }
    }
  }

  @JvmStatic
  fun getState(): String {
    // The returned value is the previous snapshot, and the refreshed one arrives later through the
    // callback.
    mainHandler.post {
      emitSnapshot("get_state")
    }
    return latestSnapshotJson
  }

  @JvmStatic
  fun release() {
    mainHandler.post {
      released = true
      stopTicker()
      // The listener is removed before release, so no callbacks reach this bridge from the
      // released player.
      player?.removeListener(listener)
      player?.release()
      player = null
      // The reset snapshot below is stored but not delivered, because the callback is cleared
      // first.
      eventCallback = null
      trackId = ""
      sourceUrl = ""
      requestedDurationMs = 0L
      clearError()
      latestSnapshotJson = defaultSnapshotJson(reason = "release")
    }
  }

  /**
   * Returns the existing player, or creates one lazily. It returns null after release, or with an
   * error snapshot when no context can be found.
   */
  private fun ensurePlayer(): ExoPlayer? {
    if (released) return null
    player?.let { return it }

    val context = resolveContext() ?: run {
      lastErrorDetails = ""
      lastErrorCode = "context_unavailable"
      lastErrorMessage = "activity context unavailable"
      emitSnapshot("error")
      return null
    }

    val audioAttributes = AudioAttributes.Builder()
      .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
      .setUsage(C.USAGE_MEDIA)
      .build()

    return ExoPlayer.Builder(context)
      .setAudioAttributes(audioAttributes, true)
      .setHandleAudioBecomingNoisy(true)
      .build()
      .also { created ->
        created.addListener(listener)
        player = created
      }
  }

  private fun startTicker() {
    // The guard keeps a second tickRunnable from being posted while one loop is already running.
    if (ticking) return
    ticking = true
    mainHandler.post(tickRunnable)
  }

  private fun stopTicker() {
    ticking = false
    mainHandler.removeCallbacks(tickRunnable)
  }

  private fun emitSnapshot(reason: String) {
    val snapshotJson = buildSnapshotJson(reason)
    latestSnapshotJson = snapshotJson
    eventCallback?.invoke(snapshotJson)
    Log.d(TAG, snapshotJson)
  }

  private fun buildSnapshotJson(reason: String): String {
    val activePlayer = player
    val durationMs = durationOfMs(activePlayer)
    return JSONObject().apply {
      snapshotVersion += 1
      put("version", snapshotVersion)
      put("requestId", JSONObject.NULL)
      put("queueVersion", "audio-preview")
      put("source", "audio-preview")
      put("state", playbackStateOf(activePlayer))
      put("isPlaying", activePlayer?.isPlaying ?: false)
      put("playWhenReady", activePlayer?.playWhenReady ?: false)
      put("playbackState", playbackStateName(activePlayer?.playbackState ?: Player.STATE_IDLE))
      // The loaded item's mediaId is preferred, and the stored trackId is used only when the
      // player has no current item.
      put("trackId", activePlayer?.currentMediaItem?.mediaId ?: trackId)
      // There is at most one item, so index is 0 whenever anything is loaded.
      put("index", if (activePlayer != null && activePlayer.mediaItemCount > 0) 0 else -1)
      put("queueSize", activePlayer?.mediaItemCount ?: 0)
      put("title", activePlayer?.currentMediaItem?.mediaMetadata?.title?.toString().orEmpty())
      put("artist", "MELO")
      put("album", "MELO")
      put("coverUrl", "")
      put("positionMs", (activePlayer?.currentPosition ?: 0L).coerceAtLeast(0L))
      put("durationMs", durationMs)
      put("bufferedMs", (activePlayer?.bufferedPosition ?: 0L).coerceAtLeast(0L))
      put("canPlay", activePlayer != null && sourceUrl.isNotBlank())
      put("canPause", activePlayer != null && sourceUrl.isNotBlank())
      // Seeking is offered only when a duration is known, either from the player or from the
      // duration given to load.
      put("canSeek", activePlayer != null && durationMs > 0L)
      put("errorCode", nullable(lastErrorCode))
      put("errorMessage", nullable(lastErrorMessage))
      put("errorDetails", nullable(lastErrorDetails))
      put("reason", reason)
      put("updatedAt", System.currentTimeMillis())
    }.toString()
  }

  /**
   * Any recorded error wins over the player state. READY is split by isPlaying, so a ready player
   * that is not actually playing reports "paused".
   */
  private fun playbackStateOf(player: ExoPlayer?): String {
    if (lastErrorCode.isNotBlank() || lastErrorMessage.isNotBlank()) {
      return "error"
    }
    if (player == null) return "idle"
    return when (player.playbackState) {
      Player.STATE_BUFFERING -> "buffering"
      Player.STATE_READY -> when {
        player.isPlaying -> "playing"
        else -> "paused"
      }
      Player.STATE_ENDED -> "ended"
      Player.STATE_IDLE -> "idle"
      else -> "idle"
    }
  }

  /**
   * Gives the player's raw state name, unlike the derived state above, which can be "playing",
   * "paused" or "error".
   */
  private fun playbackStateName(state: Int): String {
    return when (state) {
      Player.STATE_IDLE -> "idle"
      Player.STATE_BUFFERING -> "buffering"
      Player.STATE_READY -> "ready"
      Player.STATE_ENDED -> "ended"
      else -> "unknown"
    }
  }

  private fun durationOfMs(player: ExoPlayer?): Long {
    val durationMs = player?.duration ?: C.TIME_UNSET
    // An unset or non-positive player duration falls back to the load payload. For example, a
    // player duration of TIME_UNSET with durationMs 30000 yields 30000.
    if (durationMs != C.TIME_UNSET && durationMs > 0L) {
      return durationMs
    }
    return requestedDurationMs
  }

  private fun resolveContext(): Context? {
    // The activity is preferred over the app context. The last non-null result is cached, so a
    // later call where both lookups return null still gets a context.
    val context = UTSAndroid.getUniActivity() ?: UTSAndroid.getAppContext()
    if (context != null) {
      cachedContext = context
    }
    return cachedContext
  }

  private fun resolveMediaUri(source: String): Uri {
    val path = source.trim()
    return when {
      // A leading slash is treated as a local file path, so "/sdcard/a.mp3" becomes a file URI.
      // Anything else is parsed as a URI as given.
      path.startsWith("/") -> Uri.fromFile(File(path))
      else -> Uri.parse(path)
    }
  }

  private fun clearError() {
    lastErrorCode = ""
    lastErrorMessage = ""
    lastErrorDetails = ""
  }

  /**
   * Blank strings become JSON null, so consumers see null rather than "" for an absent error.
   */
  private fun nullable(value: String): Any = value.ifBlank { JSONObject.NULL }

  /**
   * Builds the idle snapshot used before init and after release. Unlike built snapshots, it has no
   * errorDetails key, and its artist and album are empty.
   */
  private fun defaultSnapshotJson(reason: String = "initial"): String =
    JSONObject()
      .put("version", 0)
      .put("requestId", JSONObject.NULL)
      .put("queueVersion", "audio-preview")
      .put("source", "audio-preview")
      .put("state", "idle")
      .put("isPlaying", false)
      .put("playWhenReady", false)
      .put("playbackState", "idle")
      .put("trackId", "")
      .put("index", -1)
      .put("queueSize", 0)
      .put("title", "")
      .put("artist", "")
      .put("album", "")
      .put("coverUrl", "")
      .put("positionMs", 0)
      .put("durationMs", 0)
      .put("bufferedMs", 0)
      .put("canPlay", false)
      .put("canPause", false)
      .put("canSeek", false)
      .put("errorCode", JSONObject.NULL)
      .put("errorMessage", JSONObject.NULL)
      .put("reason", reason)
      .put("updatedAt", System.currentTimeMillis())
      .toString()
}
