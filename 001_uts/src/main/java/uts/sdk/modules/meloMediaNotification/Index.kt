/*
 * Bridges a script-facing plugin API to a native music player, a separate preview player, floating
 * lyrics and a sleep timer. Each ...ByJs function copies its script object into a typed options
 * value and calls the matching function value. That value serialises it with JSON.stringify and
 * hands the string to MeloPlayerBridge, MeloPreviewPlayerBridge or MeloSleepTimer. State flows
 * back as raw JSON strings through dispatchSnapshot or dispatchPreviewSnapshot, which post to the
 * stored listener on the "main" dispatcher. Register the state listener before calling
 * initMeloPlayer, or an initialization error snapshot is silently dropped.
 */
package uts.sdk.modules.meloMediaNotification

import io.dcloud.uts.Date
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts._uO
import io.dcloud.uts.slice

/**
 * 常驻通知播放控制插件绑定。
 */
private const val MEDIA3_EXOPLAYER_CLASS = "androidx.media3.exoplayer.ExoPlayer"
/**
 * Both class names are probed with Class.forName in hasMedia3Integration, and both must load for
 * initMeloPlayer to start the bridge.
 */
private const val MEDIA3_SESSION_CLASS = "androidx.media3.session.MediaSession"

/**
 * Holds only one main-player listener: a new registration replaces the old one, and
 * releaseMeloPlayer sets it to null, after which dispatchSnapshot discards every snapshot.
 */
var stateListener: ((String) -> Unit)? = null
/**
 * Written only by hasMedia3Integration when a class fails to load, as a JSON string;
 * makeInitErrorSnapshotJson copies it into errorDetails.
 */
var integrationErrorDetails = ""
/**
 * Holds only one preview listener, replaced on each registration and cleared by
 * releaseMeloPreviewAudio.
 */
var previewStateListener: ((String) -> Unit)? = null

/**
 * Without Media3 the bridge is never initialised and the caller receives one synthetic snapshot
 * with state "error" and reason "init_failed" instead of an exception.
 */
fun initMeloPlayer() {
    if (!hasMedia3Integration()) {
        dispatchSnapshot(
            makeInitErrorSnapshotJson(
                "media3_not_integrated",
                "Media3 dependencies are not integrated into custom base"
            )
        )
        return
    }
    // The callback goes through dispatchSnapshot, which looks up stateListener at each call, so a
    // listener registered or replaced after init still receives later snapshots.
    MeloPlayerBridge.init(fun(raw: String) {
        dispatchSnapshot(raw)
    });
}

fun onMeloPlayerStateChange(listener: (String) -> Unit) {
    stateListener = listener
}

/**
 * Typed payloads become JSON text here; the bridge receives only strings, so field names in the
 * payload classes form the contract with the native side.
 */
val setMeloQueue = fun(payload: MeloQueuePayload) {
    MeloPlayerBridge.setQueue(JSON.stringify(payload))
}

/**
 * Null options are sent as "{}" through optionsJson; the same applies to pause, previous, next and
 * stop.
 */
val playMeloPlayer = fun(options: MeloCommandOptions?) {
    MeloPlayerBridge.play(optionsJson(options))
}

val pauseMeloPlayer = fun(options: MeloCommandOptions?) {
    MeloPlayerBridge.pause(optionsJson(options))
}

val previousMeloPlayer = fun(options: MeloCommandOptions?) {
    MeloPlayerBridge.previous(optionsJson(options))
}

val nextMeloPlayer = fun(options: MeloCommandOptions?) {
    MeloPlayerBridge.next(optionsJson(options))
}

val stopMeloPlayer = fun(options: MeloCommandOptions?) {
    MeloPlayerBridge.stop(optionsJson(options))
}

val seekMeloPlayer = fun(options: MeloSeekOptions) {
    MeloPlayerBridge.seekTo(JSON.stringify(options))
}

val setMeloPlaybackRate = fun(options: MeloPlaybackRateOptions) {
    MeloPlayerBridge.setPlaybackRate(JSON.stringify(options))
}

val setMeloPlaybackMode = fun(options: MeloPlaybackModeOptions) {
    MeloPlayerBridge.setPlaybackMode(JSON.stringify(options))
}

val setMeloFavoriteState = fun(options: MeloFavoriteStateOptions) {
    MeloPlayerBridge.setFavoriteState(JSON.stringify(options))
}

val canShowMeloFloatingLyrics = fun(): Boolean {
    return MeloPlayerBridge.canShowFloatingLyrics()
}

val requestMeloFloatingLyricsPermission = fun() {
    MeloPlayerBridge.requestFloatingLyricsPermission()
}

val showMeloFloatingLyrics = fun(options: MeloFloatingLyricsOptions): Boolean {
    return MeloPlayerBridge.showFloatingLyrics(JSON.stringify(options))
}

val updateMeloFloatingLyrics = fun(options: MeloFloatingLyricsOptions) {
    MeloPlayerBridge.updateFloatingLyrics(JSON.stringify(options))
}

val hideMeloFloatingLyrics = fun() {
    MeloPlayerBridge.hideFloatingLyrics()
}

val setMeloLyricsButtonActive = fun(options: MeloLyricsButtonActiveOptions) {
    MeloPlayerBridge.setLyricsButtonActive(JSON.stringify(options))
}

val updateMeloNowPlayingInfo = fun(payload: MeloNowPlayingInfoPayload) {
    // No-op on Android.
}

val clearMeloNowPlayingInfo = fun() {
    // No-op on Android.
}

/**
 * Reads the bridge state synchronously and parses it; a string that is not a JSON object makes
 * parseSnapshot throw UTSError.
 */
val getMeloState = fun(): MeloPlaybackSnapshot {
    return parseSnapshot(MeloPlayerBridge.getState())
}

/**
 * The listener is cleared before release, so any snapshot the bridge reports from this point on is
 * dropped rather than delivered.
 */
val releaseMeloPlayer = fun() {
    stateListener = null
    MeloPlayerBridge.release()
}

val areMeloNotificationsEnabled = fun(): Boolean {
    return MeloPlayerBridge.areNotificationsEnabled()
}

val requestMeloNotificationPermission = fun(): Boolean {
    return MeloPlayerBridge.requestNotificationPermission()
}

/**
 * This is the only place the preview bridge is initialised, and each call initialises it again
 * with a callback that routes through dispatchPreviewSnapshot.
 */
val onMeloPreviewAudioStateChange = fun(listener: (String) -> Unit) {
    previewStateListener = listener
    MeloPreviewPlayerBridge.init(fun(raw: String) {
        dispatchPreviewSnapshot(raw)
    });
}

val loadMeloPreviewAudio = fun(payload: MeloPreviewAudioPayload) {
    MeloPreviewPlayerBridge.load(JSON.stringify(payload))
}

val playMeloPreviewAudio = fun() {
    MeloPreviewPlayerBridge.play()
}

val pauseMeloPreviewAudio = fun() {
    MeloPreviewPlayerBridge.pause()
}

val stopMeloPreviewAudio = fun() {
    MeloPreviewPlayerBridge.stop()
}

val seekMeloPreviewAudio = fun(options: MeloSeekOptions) {
    MeloPreviewPlayerBridge.seekTo(JSON.stringify(options))
}

/**
 * Unlike getMeloState, this returns the bridge's raw JSON string without parsing or validation.
 */
val getMeloPreviewAudioState = fun(): String {
    return MeloPreviewPlayerBridge.getState()
}

val releaseMeloPreviewAudio = fun() {
    previewStateListener = null
    MeloPreviewPlayerBridge.release()
}

/**
 * The options are serialised and passed to MeloSleepTimer unchanged, including deadlineMs,
 * finishTrack and token.
 */
fun setMeloSleepTimer(options: MeloSleepTimerOptions) {
    MeloSleepTimer.configure(JSON.stringify(options))
}

/**
 * The listener is captured by the timer callback and not stored in a module field, so neither
 * release function detaches it; each event is posted to the "main" dispatcher.
 */
fun onMeloSleepTimerEvent(listener: (String) -> Unit) {
    MeloSleepTimer.listen(fun(payload: String) {
        UTSAndroid.getDispatcher("main").async(fun(_: Any?) {
            listener(payload)
        }, null)
    })
}

/**
 * Missing keys fall back to neutral defaults: for "{}" the snapshot has state "idle",
 * playbackState "idle", index -1, queueSize 0 and all flags false. Keys read without a default,
 * such as requestId and the error fields, take whatever getString or getNumber yields for an
 * absent key.
 */
fun parseSnapshot(raw: String): MeloPlaybackSnapshot {
    val json = JSON.parseObject(raw) ?: throw UTSError("Invalid MeloPlaybackSnapshot JSON")
    return MeloPlaybackSnapshot(
        eventType = json.getString("eventType"),
        version = json.getNumber("version", 0),
        requestId = json.getString("requestId"),
        playbackAttemptId = json.getString("playbackAttemptId"),
        queueVersion = json.getString("queueVersion", ""),
        source = json.getString("source"),
        state = json.getString("state", "idle"),
        isPlaying = json.getBoolean("isPlaying", false),
        playWhenReady = json.getBoolean("playWhenReady", false),
        playbackState = json.getString("playbackState", "idle"),
        trackId = json.getString("trackId", ""),
        index = json.getNumber("index", -1),
        queueSize = json.getNumber("queueSize", 0),
        title = json.getString("title", ""),
        artist = json.getString("artist", ""),
        album = json.getString("album", ""),
        coverUrl = json.getString("coverUrl", ""),
        positionMs = json.getNumber("positionMs", 0),
        durationMs = json.getNumber("durationMs", 0),
        bufferedMs = json.getNumber("bufferedMs", 0),
        canPlay = json.getBoolean("canPlay", false),
        canPause = json.getBoolean("canPause", false),
        canSeek = json.getBoolean("canSeek", false),
        errorCode = json.getString("errorCode"),
        errorMessage = json.getString("errorMessage"),
        errorKind = json.getString("errorKind"),
        errorDetails = json.getString("errorDetails"),
        reason = json.getString("reason"),
        updatedAt = json.getNumber("updatedAt", 0)
    )
}

/**
 * Null means "no options" and is sent as an empty JSON object, so the bridge always receives a
 * parseable object.
 */
fun optionsJson(options: MeloCommandOptions?): String {
    if (options == null) {
        return "{}"
    }
    return JSON.stringify(options)
}

fun dispatchSnapshot(raw: String) {
    // Snapshots that arrive while no listener is registered are lost, not queued.
    val listener = stateListener ?: return
    // The listener is captured before posting, so a call already queued still runs the old
    // listener even if it is replaced or released in the meantime.
    UTSAndroid.getDispatcher("main").async(fun(_: Any?) {
        listener(raw)
    }, null)
}

fun dispatchPreviewSnapshot(raw: String) {
    val listener = previewStateListener ?: return
    UTSAndroid.getDispatcher("main").async(fun(_: Any?) {
        listener(raw)
    }, null)
}

/**
 * stage records which class was being loaded when the exception hit. If ExoPlayer loads but
 * MediaSession does not, missing_class names the MediaSession class.
 */
fun hasMedia3Integration(): Boolean {
    var stage = MEDIA3_EXOPLAYER_CLASS
    try {
        Class.forName(MEDIA3_EXOPLAYER_CLASS)
        stage = MEDIA3_SESSION_CLASS
        Class.forName(MEDIA3_SESSION_CLASS)
        return true
    } catch (err: Exception) {
        // The exception text is cut to at most 1024 characters before it is stored.
        integrationErrorDetails = JSON.stringify(
            _uO(
                "stage" to "load_native_classes",
                "missing_class" to stage,
                "message" to err.toString().slice(0, 1024)
            )
        )
        return false
    }
}

/**
 * The keys mirror those read by parseSnapshot, minus eventType, so the JS side can treat this like
 * a bridge snapshot. integrationErrorDetails is read here, so hasMedia3Integration must have run
 * first for errorDetails to hold the failure.
 */
fun makeInitErrorSnapshotJson(code: String, message: String): String {
    return JSON.stringify(
        _uO(
            "version" to 0,
            "requestId" to null,
            "playbackAttemptId" to null,
            "queueVersion" to "",
            "source" to null,
            "state" to "error",
            "isPlaying" to false,
            "playWhenReady" to false,
            "playbackState" to "idle",
            "trackId" to "",
            "index" to -1,
            "queueSize" to 0,
            "title" to "",
            "artist" to "",
            "album" to "",
            "coverUrl" to "",
            "positionMs" to 0,
            "durationMs" to 0,
            "bufferedMs" to 0,
            "canPlay" to false,
            "canPause" to false,
            "canSeek" to false,
            "errorCode" to code,
            "errorMessage" to message,
            "errorKind" to "initialization_error",
            "errorDetails" to integrationErrorDetails,
            "reason" to "init_failed",
            "updatedAt" to Date.now()
        )
    )
}

fun initMeloPlayerByJs() {
    initMeloPlayer()
}

/**
 * The cast assumes fnJS holds a one-string function, which holds whenever it was set by this
 * wrapper or the other ...ByJs listener wrappers.
 */
fun onMeloPlayerStateChangeByJs(listener: UTSCallback) {
    // Reuse the wrapper cached on the callback so the same JS function maps to one listener.
    onMeloPlayerStateChange(if (listener.fnJS != null) {
        listener.fnJS
    } else {
        // Each snapshot is forwarded to JS as the raw JSON string; parsing is left to the script
        // side.
        listener.fnJS = fun(raw: String) {
            listener.invoke(raw)
        }
        listener.fnJS
    } as (String) -> Unit)
}

/**
 * Every field is copied unchanged, and items are passed through as given, without per-item
 * conversion.
 */
fun setMeloQueueByJs(payload: MeloQueuePayloadJSONObject) {
    setMeloQueue(MeloQueuePayload(
        queueVersion = payload.queueVersion,
        source = payload.source,
        currentIndex = payload.currentIndex,
        startPositionMs = payload.startPositionMs,
        playWhenReady = payload.playWhenReady,
        preservePosition = payload.preservePosition,
        playbackAttemptId = payload.playbackAttemptId,
        requestId = payload.requestId,
        items = payload.items
    ))
}

/**
 * Only requestId is carried over; a null options object stays null and becomes "{}" further down.
 */
fun playMeloPlayerByJs(options: MeloCommandOptionsJSONObject?) {
    playMeloPlayer(if (options != null) MeloCommandOptions(requestId = options.requestId) else null)
}

fun pauseMeloPlayerByJs(options: MeloCommandOptionsJSONObject?) {
    pauseMeloPlayer(if (options != null) MeloCommandOptions(requestId = options.requestId) else null)
}

fun previousMeloPlayerByJs(options: MeloCommandOptionsJSONObject?) {
    previousMeloPlayer(if (options != null) MeloCommandOptions(requestId = options.requestId) else null)
}

fun nextMeloPlayerByJs(options: MeloCommandOptionsJSONObject?) {
    nextMeloPlayer(if (options != null) MeloCommandOptions(requestId = options.requestId) else null)
}

fun stopMeloPlayerByJs(options: MeloCommandOptionsJSONObject?) {
    stopMeloPlayer(if (options != null) MeloCommandOptions(requestId = options.requestId) else null)
}

/**
 * positionMs and requestId are copied into the typed options before the seek is serialised.
 */
fun seekMeloPlayerByJs(options: MeloSeekOptionsJSONObject) {
    seekMeloPlayer(MeloSeekOptions(
        positionMs = options.positionMs,
        requestId = options.requestId
    ))
}

fun setMeloPlaybackRateByJs(options: MeloPlaybackRateOptionsJSONObject) {
    setMeloPlaybackRate(MeloPlaybackRateOptions(
        rate = options.rate,
        requestId = options.requestId
    ))
}

fun setMeloPlaybackModeByJs(options: MeloPlaybackModeOptionsJSONObject) {
    setMeloPlaybackMode(MeloPlaybackModeOptions(
        mode = options.mode,
        requestId = options.requestId
    ))
}

fun setMeloFavoriteStateByJs(options: MeloFavoriteStateOptionsJSONObject) {
    setMeloFavoriteState(MeloFavoriteStateOptions(
        liked = options.liked,
        requestId = options.requestId
    ))
}

fun canShowMeloFloatingLyricsByJs(): Boolean {
    return canShowMeloFloatingLyrics()
}

fun requestMeloFloatingLyricsPermissionByJs() {
    requestMeloFloatingLyricsPermission()
}

/**
 * The returned Boolean is whatever the bridge's showFloatingLyrics reports.
 */
fun showMeloFloatingLyricsByJs(options: MeloFloatingLyricsOptionsJSONObject): Boolean {
    return showMeloFloatingLyrics(MeloFloatingLyricsOptions(text = options.text))
}

fun updateMeloFloatingLyricsByJs(options: MeloFloatingLyricsOptionsJSONObject) {
    updateMeloFloatingLyrics(MeloFloatingLyricsOptions(text = options.text))
}

fun hideMeloFloatingLyricsByJs() {
    hideMeloFloatingLyrics()
}

fun setMeloLyricsButtonActiveByJs(options: MeloLyricsButtonActiveOptionsJSONObject) {
    setMeloLyricsButtonActive(MeloLyricsButtonActiveOptions(active = options.active))
}

/**
 * The converted payload reaches updateMeloNowPlayingInfo, which ignores it on Android.
 */
fun updateMeloNowPlayingInfoByJs(payload: MeloNowPlayingInfoPayloadJSONObject) {
    updateMeloNowPlayingInfo(MeloNowPlayingInfoPayload(
        trackId = payload.trackId,
        title = payload.title,
        artist = payload.artist,
        album = payload.album,
        coverUrl = payload.coverUrl,
        durationMs = payload.durationMs,
        positionMs = payload.positionMs,
        playbackRate = payload.playbackRate,
        isPlaying = payload.isPlaying
    ))
}

fun clearMeloNowPlayingInfoByJs() {
    clearMeloNowPlayingInfo()
}

/**
 * Returns a parsed snapshot object and propagates UTSError from parseSnapshot for malformed state.
 */
fun getMeloStateByJs(): MeloPlaybackSnapshot {
    return getMeloState()
}

fun releaseMeloPlayerByJs() {
    releaseMeloPlayer()
}

fun areMeloNotificationsEnabledByJs(): Boolean {
    return areMeloNotificationsEnabled()
}

fun requestMeloNotificationPermissionByJs(): Boolean {
    return requestMeloNotificationPermission()
}

/**
 * Uses the same fnJS caching as the main player, so one JS function passed to both listener
 * registrations shares a single wrapper.
 */
fun onMeloPreviewAudioStateChangeByJs(listener: UTSCallback) {
    onMeloPreviewAudioStateChange(if (listener.fnJS != null) {
        listener.fnJS
    } else {
        listener.fnJS = fun(raw: String) {
            listener.invoke(raw)
        }
        listener.fnJS
    } as (String) -> Unit)
}

/**
 * id, title, url, startPositionMs and durationMs are copied as given and serialised for the
 * preview bridge.
 */
fun loadMeloPreviewAudioByJs(payload: MeloPreviewAudioPayloadJSONObject) {
    loadMeloPreviewAudio(MeloPreviewAudioPayload(
        id = payload.id,
        title = payload.title,
        url = payload.url,
        startPositionMs = payload.startPositionMs,
        durationMs = payload.durationMs
    ))
}

fun playMeloPreviewAudioByJs() {
    playMeloPreviewAudio()
}

fun pauseMeloPreviewAudioByJs() {
    pauseMeloPreviewAudio()
}

fun stopMeloPreviewAudioByJs() {
    stopMeloPreviewAudio()
}

fun seekMeloPreviewAudioByJs(options: MeloSeekOptionsJSONObject) {
    seekMeloPreviewAudio(MeloSeekOptions(
        positionMs = options.positionMs,
        requestId = options.requestId
    ))
}

/**
 * The script receives the preview state as a JSON string rather than a snapshot object.
 */
fun getMeloPreviewAudioStateByJs(): String {
    return getMeloPreviewAudioState()
}

fun releaseMeloPreviewAudioByJs() {
    releaseMeloPreviewAudio()
}

/**
 * deadlineMs, finishTrack and token are copied unchanged; the timer itself interprets them.
 */
fun setMeloSleepTimerByJs(options: MeloSleepTimerOptionsJSONObject) {
    setMeloSleepTimer(MeloSleepTimerOptions(
        deadlineMs = options.deadlineMs,
        finishTrack = options.finishTrack,
        token = options.token
    ))
}

/**
 * Timer events are delivered as raw payload strings on the main dispatcher via
 * onMeloSleepTimerEvent.
 */
fun onMeloSleepTimerEventByJs(listener: UTSCallback) {
    onMeloSleepTimerEvent(if (listener.fnJS != null) {
        listener.fnJS
    } else {
        listener.fnJS = fun(payload: String) {
            listener.invoke(payload)
        }
        listener.fnJS
    } as (String) -> Unit)
}
