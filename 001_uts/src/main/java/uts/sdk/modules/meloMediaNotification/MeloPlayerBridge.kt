/*
 * Connects a script-side caller to a Media3 MediaController bound to MeloPlaybackService. Each
 * public command takes a JSON string and posts its work to the main looper. There it either acts
 * on the connected controller or records pending queue, seek and transport intent, which
 * flushPending replays once the asynchronous connection completes. Every state change goes back to
 * the callback registered by init as a JSON snapshot from buildSnapshotJson, alongside separate
 * progress ticks, business requests and track_completed events. A disconnect saves the playback
 * point into pendingQueue and allows one automatic reconnect, until a connect succeeds or init or
 * setQueue resets that allowance.
 */
package uts.sdk.modules.meloMediaNotification

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityOptions
import android.app.Application
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import androidx.core.app.NotificationManagerCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken

import com.google.common.util.concurrent.ListenableFuture

import io.dcloud.uts.UTSAndroid

import java.util.ArrayDeque
import java.util.concurrent.Executor

import kotlin.jvm.JvmStatic

import org.json.JSONArray
import org.json.JSONObject

/**
 * Delay before the single automatic reconnect posted by scheduleReconnect.
 */
private const val RECONNECT_DELAY_MS = 250L

/**
 * Request code for the overlay-permission PendingIntent; with FLAG_UPDATE_CURRENT, repeated
 * requests reuse one PendingIntent for this code.
 */
private const val REQUEST_OVERLAY_SETTINGS = 5201

/**
 * Favorite or lyrics request raised from system controls. It is kept as a value so it can wait
 * while no callback exists and be replayed by init. createdAt is wall-clock milliseconds, checked
 * against BUSINESS_REQUEST_TTL_MS on replay.
 */
private data class PendingBusinessRequest(
	val requestId: String,

	val action: String,

	val requestedTrackId: String,

	val createdAt: Long
)

/**
 * Process-wide singleton whose mutable state is changed inside work posted to mainHandler. The
 * floating-lyrics and permission helpers and getState run on the caller's own thread.
 */
object MeloPlayerBridge {

	private const val TAG = "MeloMedia3"

	/**
	 * Interval between progress events while playing with the app in the foreground.
	 */
	private const val PROGRESS_TICK_MS = 1000L

	/**
	 * Cap on waiting business requests; enqueuePendingBusinessRequest evicts the oldest first.
	 */
	private const val MAX_PENDING_BUSINESS_REQUESTS = 8
	
	/**
	 * Five minutes; older queued requests are discarded on replay instead of being emitted.
	 */
	private const val BUSINESS_REQUEST_TTL_MS = 5 * 60 * 1000L
	
	/**
	 * Minimum gap between accepted system previous/next presses. The window is shared, so a "next"
	 * 300 ms after an accepted "previous" is dropped.
	 */
	private const val SYSTEM_SKIP_REQUEST_THROTTLE_MS = 650L

	/**
	 * Every public command posts here, so state changes run one at a time on the main thread.
	 */
	private val mainHandler = Handler(Looper.getMainLooper())

	/**
	 * Used for the controller future listener: it runs inline when already on the main thread and
	 * posts otherwise, so the connection callback always touches state on the main thread.
	 */
	private val mainExecutor =
		Executor { command ->
			if (Looper.myLooper() == Looper.getMainLooper()) {
				command.run()
			} else {
				mainHandler.post(command)
			}
		}

	/**
	 * Queue as parsed by setQueue or rebuilt after a disconnect. currentIndex is not clamped here;
	 * applyQueue clamps it. preservePosition asks applyQueue to leave the player where it is when
	 * the target track is already current.
	 */
	private data class PendingQueue(
		val queueVersion: String,

		val source: String,

		val requestId: String,

		val playbackAttemptId: String,

		val items: List<MediaItem>,

		val currentIndex: Int,

		val startMs: Long,

		val playWhenReady: Boolean,

		val preservePosition: Boolean
	)

	/**
	 * Receives every JSON event; null before init and after release, when emits are dropped and
	 * business requests are queued.
	 */
	private var eventCallback: ((String) -> Unit)? = null
	/**
	 * Set by release and cleared by init; while true, no controller is created, no reconnect is
	 * scheduled and disconnects emit nothing.
	 */
	internal var released = false
	/**
	 * Connected controller, or null while connecting or after a disconnect; commands then record
	 * pending intent instead.
	 */
	internal var controller: MediaController? = null
	/**
	 * In-flight connection. Non-null stops ensureController from starting a second one, and the
	 * listener compares identity to discard stale completions.
	 */
	internal var controllerFuture: ListenableFuture<MediaController>? = null

	/**
	 * Filled lazily by resolveContext and kept once found.
	 */
	private var applicationContext: Context? = null
	/**
	 * Version of the last emitted snapshot. It advances only when emitSnapshot actually emits;
	 * progress and track events reuse the current value.
	 */
	private var snapshotVersion = 0L
	/**
	 * Queue to apply once a controller connects; flushPending consumes it and clears it before
	 * applying.
	 */
	private var pendingQueue: PendingQueue? = null
	/**
	 * Last accepted queue. setQueue only stores non-empty queues here, so onDisconnected can index
	 * into its items.
	 */
	private var desiredQueue: PendingQueue? = null
	
	/**
	 * Transport intent recorded while disconnected. flushPending applies it after the queue and
	 * seek, then resets it to NONE.
	 */
	private enum class PendingTransportCommand {
		NONE,
		PLAY,
		PAUSE,
		STOP
	}
	
	private var pendingTransportCommand = PendingTransportCommand.NONE
	/**
	 * Seek to perform after connecting; stop sets 0 so playback restarts from the top.
	 */
	private var pendingSeekMs: Long? = null
	/**
	 * Reapplied on connect and on every applyQueue; setPlaybackRate turns missing or non-positive
	 * rates into 1.
	 */
	private var desiredPlaybackRate = 1f
	/**
	 * "loop" and "shuffle" are special-cased by applyPlaybackMode; any other value behaves like
	 * sequence.
	 */
	private var desiredPlaybackMode = "sequence"
	/**
	 * True once the one automatic reconnect is spent. A successful connect, init, release or
	 * setQueue while disconnected sets it back to false.
	 */
	private var automaticReconnectUsed = false
	/**
	 * Pending reconnect task; non-null prevents scheduling another.
	 */
	internal var reconnectRunnable: Runnable? = null

	private var currentQueueVersion = ""
	private var currentSource = ""
	private var lastRequestId = ""
	/**
	 * Built by beginPlaybackAttempt as seed:mediaId:sequence, e.g. seed "p1", track "t9", sequence
	 * 4 gives "p1:t9:4"; a blank seed gives "native:t9:4".
	 */
	private var currentPlaybackAttemptId = ""
	private var currentPlaybackAttemptMediaId = ""
	/**
	 * Set once track_completed is emitted for this attempt. It blocks a second completion, and a
	 * transition or backward seek onto the same track then starts a fresh attempt.
	 */
	private var currentPlaybackAttemptCompleted = false
	private var playbackAttemptSeed = ""
	private var playbackAttemptSequence = 0L
	/**
	 * Refreshed by capturePlayerState whenever a snapshot or progress event is built;
	 * onDisconnected uses these to restore the playback point.
	 */
	private var lastKnownMediaId = ""
	private var lastKnownIndex = -1
	private var lastKnownPositionMs = 0L
	private var lastKnownPlayWhenReady = false
	/**
	 * Surfaced in snapshots. An errorKind of "playback_error" or "initialization_error" forces the
	 * reported state to "error".
	 */
	private var lastErrorKind = ""
	private var lastErrorCode = ""
	private var lastErrorMessage = ""
	private var lastErrorDetails = ""
	/**
	 * Whether tickRunnable is scheduled; startTicker checks it to avoid posting the loop twice.
	 */
	private var ticking = false

	/**
	 * Durations from the queue payload, keyed by mediaId. They serve as a fallback while the
	 * player reports no duration, and as track_completed's duration.
	 */
	private val durationByMediaId = HashMap<String, Long>()

	/**
	 * Application the lifecycle callbacks are registered on; non-null means already registered.
	 */
	private var lifecycleApplication: Application? = null

	private var appInForeground = true

	/**
	 * elapsedRealtime of the last accepted system skip. 0 means none yet, so the first request
	 * always passes.
	 */
	private var lastSystemSkipRequestElapsedMs = 0L

	private val pendingBusinessRequests = ArrayDeque<PendingBusinessRequest>()

	/**
	 * Signature of the last emitted snapshot, for suppressIfUnchanged; release clears it so the
	 * first event after init always goes out.
	 */
	private var lastEmittedStateSignature = ""

	/**
	 * Served by getState from any thread while writes happen on the main thread, hence volatile.
	 */
	@Volatile
	private var latestSnapshotJson: String = defaultSnapshotJson()

	/**
	 * Self-reposting progress loop. An early return (no controller, ticking cleared, background or
	 * no callback) ends it without reposting.
	 */
	private val tickRunnable =
		object : Runnable {
			override fun run() {
				val player = controller ?: return
				if (!ticking || !appInForeground) {
					return
				}

				if (eventCallback == null) {
					return
				}

				emitProgress(player)
				mainHandler.postDelayed(this, PROGRESS_TICK_MS)
			}
		}

	/**
	 * Tracks whether the app is visible so progress ticks pause in the background and resume when
	 * an activity starts.
	 */
	private val activityLifecycleCallbacks =
		object : Application.ActivityLifecycleCallbacks {
			override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

			override fun onActivityStarted(activity: Activity) {
				appInForeground = true
				if (controller?.isPlaying == true) {
					startTicker()
				}
			}

			override fun onActivityResumed(activity: Activity) = Unit

			override fun onActivityPaused(activity: Activity) = Unit

			override fun onActivityStopped(activity: Activity) {
				// Re-check shortly after, since another activity of the app may start in between.
				mainHandler.postDelayed(
					{
						appInForeground = isAppInForeground()
						if (!appInForeground) {
							stopTicker()
						}
					},
					200
				)
			}

			override fun onActivitySaveInstanceState(
				activity: Activity,
				outState: Bundle
			) = Unit

			override fun onActivityDestroyed(activity: Activity) = Unit
		}

	private val playerListener =
		object : MeloPlayerListener() {
			override fun onEvents(player: Player, events: Player.Events) {
				// The ticker follows isPlaying on every batch of player events.
				if (player.isPlaying) {
					startTicker()
				} else {
					stopTicker()
				}

				// A new track, or the same track after its completion was reported (a repeat),
				// opens a new playback attempt. The error is cleared because it belonged to the
				// previous item.
				if (events.contains(Player.EVENT_MEDIA_ITEM_TRANSITION)) {
					val mediaId = player.currentMediaItem?.mediaId ?: ""
					if (mediaId != currentPlaybackAttemptMediaId ||
						currentPlaybackAttemptCompleted
					) {
						beginPlaybackAttempt(mediaId)
					}
					clearError()
				}

				// The signature omits position, so batches that change nothing but position emit
				// nothing here.
				emitSnapshot("events", suppressIfUnchanged = true)
			}

			override fun onTimelineChanged(timeline: Timeline, reason: Int) = Unit

			override fun onPositionDiscontinuity(
				oldPosition: Player.PositionInfo,
				newPosition: Player.PositionInfo,
				reason: Int
			) {
				// Only user seeks are reported. A backward seek within a track whose completion
				// was already sent starts a new attempt, so finishing it again is reported again.
				if (reason == Player.DISCONTINUITY_REASON_SEEK) {
					if (
						currentPlaybackAttemptCompleted &&
						newPosition.mediaItem?.mediaId ==
						currentPlaybackAttemptMediaId &&
						newPosition.positionMs < oldPosition.positionMs
					) {
						beginPlaybackAttempt(currentPlaybackAttemptMediaId)
					}

					emitSnapshot("seeked")
				}
			}

			// Records the error so playbackStateOf reports "error" until a track change, a new
			// queue or a command clears it.
			override fun onPlayerError(error: PlaybackException) {
				stopTicker()
				lastErrorKind = "playback_error"
				lastErrorCode = error.errorCodeName
				lastErrorMessage = error.message ?: "playback error"
				val activeController = controller
				val serviceError =
					MeloPlaybackService.playbackErrorFor(
						activeController?.currentMediaItem?.mediaId ?: ""
					)
				// Prefer the service-side error when it carries the same code, as it has more detail.
				val diagnosticError =
					if (serviceError?.errorCode == error.errorCode) {
						serviceError
					} else {
						error
					}
				lastErrorDetails = MeloPlayerDiagnostics.capture(diagnosticError)
				emitSnapshot("error")
			}

			override fun onPlayWhenReadyChanged(
				playWhenReady: Boolean,
				reason: Int
			) {
				// The player dropping playWhenReady at the end of an item counts as the current
				// track finishing naturally.
				if (
					!playWhenReady &&
					reason ==
					Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM
				) {
					val activeController = controller ?: return
					emitTrackCompleted(
						activeController.currentMediaItem,
						activeController.currentPosition
					)
				}
			}
		}

	private val controllerListener =
		object : MeloMediaControllerListener() {
			override fun onDisconnected(disconnectedController: MediaController) {
				// A disconnect from a controller that is no longer current is ignored.
				if (controller !== disconnectedController) {
					return
				}
				stopTicker()
				// Remember where playback stood so the reconnected controller can resume from there.
				desiredQueue?.let { queue ->
					val preserveIndex =
						queue.items.indexOfFirst {
							it.mediaId == lastKnownMediaId
						}.takeIf { it >= 0 } ?: lastKnownIndex
							.takeIf { it in queue.items.indices }
							?: queue.currentIndex.coerceIn(queue.items.indices)
					// Index priority: the disconnected controller's own index if in range; else
					// the queue item matching lastKnownMediaId; else lastKnownIndex if in range;
					// else the queue's index clamped. E.g. if reading the controller fails, the
					// last track was at 3 of 5, so 3 is used.
					val currentIndex =
						runCatching {
							disconnectedController.currentMediaItemIndex
						}.getOrNull()?.takeIf { it in queue.items.indices }
							?: preserveIndex
					// The saved position applies only when the chosen item is the last track seen.
					val preservePosition =
						queue.items[currentIndex].mediaId == lastKnownMediaId
					// Prefers the live position; a failed read, negative value or C.TIME_UNSET
					// falls back to the saved or requested start.
					val currentPosition =
						runCatching { disconnectedController.currentPosition }
							.getOrNull()?.takeIf {
								it >= 0 && it != C.TIME_UNSET
							}
							?: if (preservePosition)
								lastKnownPositionMs
							else
								queue.startMs

					// preservePosition is forced on so applyQueue leaves a reconnected session
					// alone if it is already on that track.
					pendingQueue =
						queue.copy(
							currentIndex = currentIndex,
							startMs = currentPosition.coerceAtLeast(0L),
							playWhenReady =
								runCatching {
									disconnectedController.playWhenReady
								}.getOrNull() ?: lastKnownPlayWhenReady,
							preservePosition = true
						)
					// flushPending overrides the queue's playWhenReady with this, restoring play
					// or pause as it was.
					pendingTransportCommand =
						if (pendingQueue?.playWhenReady == true) {
							PendingTransportCommand.PLAY
						} else {
							PendingTransportCommand.PAUSE
						}
				}
				// The controller is already disconnected, so listener removal may fail and is
				// wrapped.
				runCatching {
					disconnectedController.removeListener(playerListener)
				}
				// Clearing both lets ensureController start a fresh connection.
				controller = null
				controllerFuture = null

				if (!released) {
					emitSnapshot("controller_disconnected")
					scheduleReconnect()
				}
			}
		}

	/**
	 * Stores the callback, resets released and the reconnect allowance, and starts connecting. It
	 * emits "init", then replays queued business requests, which can only be delivered now that a
	 * callback exists.
	 */
	@JvmStatic
	fun init(callback: (String) -> Unit) {
		mainHandler.post {
			eventCallback = callback
			released = false
			automaticReconnectUsed = false
			ensureActivityLifecycleCallbacks()
			ensureController()
			emitSnapshot("init")

			replayPendingBusinessRequests()
		}
	}

	@JvmStatic
	fun setQueue(payloadJson: String) {
		mainHandler.post {
			try {
				val queue = parseQueuePayload(payloadJson)

				// Also reached when every item lacked an id or url. The queue is rejected without
				// touching desiredQueue or the player.
				if (queue.items.isEmpty()) {
					lastRequestId = queue.requestId
					// The error names the rejected attempt; the live attempt id is restored after it.
					val liveAttemptId = currentPlaybackAttemptId
					currentPlaybackAttemptId = queue.playbackAttemptId
					lastErrorKind = "command_rejected"
					lastErrorCode = "empty_queue"
					lastErrorMessage = "queue is empty"
					lastErrorDetails = ""
					emitSnapshot("error")
					currentPlaybackAttemptId = liveAttemptId
					return@post
				}

				lastRequestId = queue.requestId
				// Seed for attempt ids begun from now on.
				playbackAttemptSeed = queue.playbackAttemptId
				desiredQueue = queue
				currentQueueVersion = queue.queueVersion
				currentSource = queue.source
				clearError()

				val activeController = controller
				// While disconnected, the queue becomes pending and the reconnect allowance is
				// reset, so a failed connect here can retry once more.
				if (activeController == null) {
					automaticReconnectUsed = false
					pendingQueue = queue
					pendingTransportCommand =
						if (queue.playWhenReady) {
							PendingTransportCommand.PLAY
						} else {
							PendingTransportCommand.PAUSE
						}
					ensureController()
					emitSnapshot("queue_pending")
				} else {
					applyQueue(activeController, queue)
				}
			} catch (error: Throwable) {
				lastErrorKind = "command_rejected"
				lastErrorCode = "set_queue_failed"
				lastErrorMessage = error.message ?: "set queue failed"
				lastErrorDetails =
					MeloPlayerDiagnostics.capture(
						error,
						"set_queue"
					)
				emitSnapshot("error")
			}
		}
	}

	/**
	 * Disconnected: records PLAY for flushPending. Connected: an idle player holding items is
	 * prepared first, or play would not start loading.
	 */
	@JvmStatic
	fun play(optionsJson: String) {
		mainHandler.post {
			lastRequestId = requestIdFrom(optionsJson)
			clearError()

			val activeController = controller
			if (activeController == null) {
				pendingTransportCommand = PendingTransportCommand.PLAY
				ensureController()
				emitSnapshot("play_pending")
				return@post
			}

			if (
				activeController.playbackState == Player.STATE_IDLE &&
				activeController.mediaItemCount > 0
			) {
				activeController.prepare(
				)
			}

			activeController.play()
			pendingTransportCommand = PendingTransportCommand.NONE
		}
	}

	/**
	 * Disconnected: records PAUSE, replacing any earlier pending PLAY or STOP.
	 */
	@JvmStatic
	fun pause(optionsJson: String) {
		mainHandler.post {
			lastRequestId = requestIdFrom(optionsJson)

			val activeController = controller
			if (activeController == null) {
				pendingTransportCommand = PendingTransportCommand.PAUSE
				ensureController()
				emitSnapshot("pause_pending")
				return@post
			}

			activeController.pause(
			)

			pendingTransportCommand = PendingTransportCommand.NONE
		}
	}

	/**
	 * Does nothing while disconnected and records no pending intent. The resulting track change is
	 * reported through the player listener.
	 */
	@JvmStatic
	fun previous(optionsJson: String) {
		mainHandler.post {
			lastRequestId = requestIdFrom(optionsJson)

			val activeController = controller ?: return@post

			if (activeController.hasPreviousMediaItem()) {
				activeController.seekToPreviousMediaItem()
				activeController.play()
			}
		}
	}

	@JvmStatic
	fun next(optionsJson: String) {
		mainHandler.post {
			lastRequestId = requestIdFrom(optionsJson)

			val activeController = controller ?: return@post

			if (activeController.hasNextMediaItem()) {
				activeController.seekToNextMediaItem()
				activeController.play()
			}
		}
	}

	/**
	 * Disconnected: records STOP plus a seek to 0. Connected: stops while keeping the queue, hides
	 * the floating lyrics and turns off the lyrics button state.
	 */
	@JvmStatic
	fun stop(optionsJson: String) {
		mainHandler.post {
			lastRequestId = requestIdFrom(optionsJson)
			val activeController = controller
			if (activeController == null) {
				pendingTransportCommand = PendingTransportCommand.STOP
				pendingSeekMs = 0L
				ensureController()
				emitSnapshot("stop_pending")
				return@post
			}

			stopPlayback(
				activeController,
				clearQueue = false
			)
			pendingTransportCommand = PendingTransportCommand.NONE
			MeloFloatingLyricsWindow.hide()
			MeloPlaybackService.setLyricsActive(false)
			stopTicker()
			emitSnapshot("stop")
		}
	}

	/**
	 * NaN, missing or non-positive positions become 0. While disconnected, only the latest
	 * requested seek is kept.
	 */
	@JvmStatic
	fun seekTo(optionsJson: String) {
		mainHandler.post {
			val payload = JSONObject(optionsJson.ifBlank { "{}" })
			lastRequestId = payload.optString("requestId", "")
			val positionMs = payload.optDouble("positionMs", 0.0)
				.takeIf { it > 0 }
				?.toLong()
				?: 0L

			val activeController = controller
			if (activeController == null) {
				pendingSeekMs = positionMs
				ensureController()
				emitSnapshot("seek_pending")
				return@post
			}

			activeController.seekTo(positionMs)
			emitSnapshot("seeking")
		}
	}

	/**
	 * Throttled with the shared skip window. requestId is cleared because the press did not come
	 * from the caller.
	 */
	@JvmStatic
	fun emitSystemPreviousRequest() {
		mainHandler.post {
			if (!acceptSystemSkipRequest("previous")) return@post
			lastRequestId = ""
			clearError()
			val activeController =
				controller ?: return@post
			if (activeController.hasPreviousMediaItem()) {
				activeController.seekToPreviousMediaItem()
				activeController.play()
			}
		}
	}

	@JvmStatic
	fun emitSystemNextRequest() {
		mainHandler.post {
			if (!acceptSystemSkipRequest("next")) return@post
			lastRequestId = ""
			clearError()
			val activeController =
				controller ?: return@post
			if (activeController.hasNextMediaItem()) {
				activeController.seekToNextMediaItem()
				activeController.play()
			}
		}
	}

	@JvmStatic
	fun emitSystemFavoriteRequest() {
		mainHandler.post {
			dispatchSystemBusinessRequest("favorite_request")
		}
	}

	@JvmStatic
	fun emitSystemLyricsRequest() {
		mainHandler.post {
			dispatchSystemBusinessRequest("lyrics_request")
		}
	}

	/**
	 * Builds a request whose id joins the action and elapsedRealtimeNanos, e.g.
	 * "favorite_request-123456789". It targets the current track, or the last one seen if
	 * disconnected. Without a callback it is queued for init; otherwise it is emitted at once.
	 */
	private fun dispatchSystemBusinessRequest(action: String) {
		val requestedTrackId =
			controller?.currentMediaItem?.mediaId ?: lastKnownMediaId

		val request =
			PendingBusinessRequest(
				requestId =
					"$action-${SystemClock.elapsedRealtimeNanos()}",
				action = action,
				requestedTrackId = requestedTrackId,
				createdAt = System.currentTimeMillis()
			)

		Log.d(
			TAG,
			"dispatch system business request " +
			"action=$action " +
			"track=$requestedTrackId"
		)

		lastRequestId = ""
		clearError()

		if (eventCallback == null) {
			enqueuePendingBusinessRequest(request)
		} else {
			emitBusinessRequest(request)
		}
	}

	/**
	 * Evicts from the front until below the cap, so a ninth request pushes out the oldest of
	 * eight.
	 */
	private fun enqueuePendingBusinessRequest(
		request: PendingBusinessRequest
	) {
		while (
			pendingBusinessRequests.size >=
			MAX_PENDING_BUSINESS_REQUESTS
		) {
			pendingBusinessRequests.removeFirst()
		}

		pendingBusinessRequests.addLast(request)

		Log.d(
			TAG,
			"queue business request " +
			"id=${request.requestId} " +
			"size=${pendingBusinessRequests.size}"
		)
	}

	/**
	 * Drains in arrival order. Anything older than the TTL is logged and skipped, e.g. a request
	 * from six minutes ago.
	 */
	private fun replayPendingBusinessRequests() {
		val now = System.currentTimeMillis()

		while (pendingBusinessRequests.isNotEmpty()) {
			val request =
				pendingBusinessRequests.removeFirst()

			if (
				now - request.createdAt >
				BUSINESS_REQUEST_TTL_MS
			) {
				Log.w(
					TAG,
					"drop expired business request " +
					"id=${request.requestId}"
				)
				continue
			}

			Log.d(
				TAG,
				"replay business request " +
				"id=${request.requestId}"
			)

			emitBusinessRequest(request)
		}
	}

	/**
	 * Emits a full snapshot whose reason is the action, with three fields merged in.
	 * suppressIfUnchanged stays false, so it always goes out.
	 */
	private fun emitBusinessRequest(
		request: PendingBusinessRequest
	) {
		emitSnapshot(
			request.action,
			extras =
				JSONObject()
					.put(
						"businessRequestId",
						request.requestId
					)
					.put(
						"requestedTrackId",
						request.requestedTrackId
					)
					.put(
						"businessRequestCreatedAt",
						request.createdAt
					)
		)
	}

	/**
	 * Example: last accepted at 10000, now 10400 gives 400 < 650, so the press is dropped. A
	 * dropped press does not move the stamp, so rapid presses do not stretch the window.
	 */
	private fun acceptSystemSkipRequest(action: String): Boolean {
		val now = SystemClock.elapsedRealtime()
		val elapsed = now - lastSystemSkipRequestElapsedMs
		if (
			lastSystemSkipRequestElapsedMs > 0 &&
			elapsed < SYSTEM_SKIP_REQUEST_THROTTLE_MS
		) {
			Log.d(
				TAG,
				"Drop system $action request: ${elapsed}ms since last skip"
			)
			return false
		}
		lastSystemSkipRequestElapsedMs = now
		return true
	}

	/**
	 * Applied immediately when connected; otherwise kept for the connect path.
	 */
	@JvmStatic
	fun setPlaybackRate(optionsJson: String) {
		mainHandler.post {
			val payload = JSONObject(optionsJson.ifBlank { "{}" })
			lastRequestId = payload.optString("requestId", "")
			desiredPlaybackRate =
				payload.optDouble("rate", 1.0)
					.takeIf { it > 0 }
					?.toFloat() ?: 1f
			controller?.setPlaybackParameters(
				PlaybackParameters(
					desiredPlaybackRate
				)
			)
			emitSnapshot("rate_command")
		}
	}

	/**
	 * No snapshot is emitted here directly; while disconnected, the mode is only stored for the
	 * connect path.
	 */
	@JvmStatic
	fun setPlaybackMode(optionsJson: String) {
		mainHandler.post {
			val payload = JSONObject(optionsJson.ifBlank { "{}" })
			lastRequestId = payload.optString("requestId", "")
			desiredPlaybackMode =
				payload.optString("mode", "sequence")
			applyPlaybackMode(controller)
		}
	}

	/**
	 * Only updates the favorite indicator on the service and reports it; no player command is
	 * issued.
	 */
	@JvmStatic
	fun setFavoriteState(optionsJson: String) {
		mainHandler.post {
			val payload = JSONObject(optionsJson.ifBlank { "{}" })
			lastRequestId = payload.optString("requestId", "")
			MeloPlaybackService.setFavoriteActive(
				payload.optBoolean("liked", false)
			)
			emitSnapshot("favorite_state")
		}
	}

	/**
	 * Runs on the caller's thread; false when no context can be resolved.
	 */
	@JvmStatic
	fun canShowFloatingLyrics(): Boolean {
		val context = resolveContext() ?: return false
		return MeloFloatingLyricsWindow.canShow(context)
	}

	/**
	 * Returns early if overlay permission is already granted. Otherwise it opens
	 * OverlayPermissionActivity through a PendingIntent, and on API 34+ it marks the creator as
	 * allowing a background start. If sending fails, it starts the activity directly.
	 */
	@JvmStatic
	fun requestFloatingLyricsPermission() {
		val context = resolveContext() ?: return
		if (MeloFloatingLyricsWindow.canShow(context)) return

		val intent =
			Intent(context, OverlayPermissionActivity::class.java)
				.addFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK or
					Intent.FLAG_ACTIVITY_CLEAR_TOP
				)
		// FLAG_IMMUTABLE exists only from API 23; older versions get no flag.
		val immutableFlag =
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				PendingIntent.FLAG_IMMUTABLE
			} else {
				0
			}
		// Launch through a PendingIntent first; fall back to a direct start if that fails.
		val result =
			runCatching {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
					val activityOptions = ActivityOptions.makeBasic()
					activityOptions.setPendingIntentCreatorBackgroundActivityStartMode(
						if (Build.VERSION.SDK_INT >= 36) {
							3
						} else {
							ActivityOptions
								.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
						}
					)
					PendingIntent.getActivity(
						context,
						REQUEST_OVERLAY_SETTINGS,
						intent,
						immutableFlag or PendingIntent.FLAG_UPDATE_CURRENT,
						activityOptions.toBundle()
					).send()
				} else {
					PendingIntent.getActivity(
						context,
						REQUEST_OVERLAY_SETTINGS,
						intent,
						immutableFlag or PendingIntent.FLAG_UPDATE_CURRENT
					).send()
				}
			}.recoverCatching {
				context.startActivity(intent)
			}
		// The failure here comes from the direct start as well; a missing activity is not logged.
		result.exceptionOrNull()?.let { error ->
			if (error !is ActivityNotFoundException) {
				Log.w(TAG, "request floating lyrics permission failed", error)
			}
		}
	}

	/**
	 * Runs on the caller's thread. The lyrics button state follows whether the window actually
	 * appeared.
	 */
	@JvmStatic
	fun showFloatingLyrics(optionsJson: String): Boolean {
		val context = resolveContext() ?: return false
		val payload = JSONObject(optionsJson.ifBlank { "{}" })
		val shown =
			MeloFloatingLyricsWindow.show(
				context,
				payload.optString("text", "")
			)
		MeloPlaybackService.setLyricsActive(shown)
		return shown
	}

	@JvmStatic
	fun updateFloatingLyrics(optionsJson: String) {
		val payload = JSONObject(optionsJson.ifBlank { "{}" })
		MeloFloatingLyricsWindow.update(payload.optString("text", ""))
	}

	@JvmStatic
	fun hideFloatingLyrics() {
		MeloFloatingLyricsWindow.hide()
		MeloPlaybackService.setLyricsActive(false)
	}

	@JvmStatic
	fun setLyricsButtonActive(optionsJson: String) {
		val payload = JSONObject(optionsJson.ifBlank { "{}" })
		MeloPlaybackService.setLyricsActive(payload.optBoolean("active", false))
	}

	/**
	 * Returns the last emitted snapshot, or the default one before the first emit and after
	 * release; it never reads the controller.
	 */
	@JvmStatic
	fun getState(): String {
		return latestSnapshotJson
	}

	/**
	 * Runs once per init. It stops and clears the queue, detaches and releases the controller, and
	 * cancels reconnects. It also drops the callback and lifecycle hooks and resets pending and
	 * last-known state. No event is emitted; getState then shows a default snapshot with reason
	 * "release".
	 */
	@JvmStatic
	fun release() {
		mainHandler.post {
			if (released) {
				return@post
			}

			released = true
			stopTicker()
			controller?.let { activeController ->
				runCatching {
					stopPlayback(activeController, clearQueue = true)
				}
				runCatching {
					activeController.removeListener(playerListener)
				}
				activeController.release()
			}

			controller = null
			cancelScheduledReconnect()
			automaticReconnectUsed = false
			val future = controllerFuture
			controllerFuture = null
			// Releases an in-flight connection as well. A controller that still arrives later is
			// released by the future listener because released is set.
			future?.let(
				MediaController::releaseFuture
			)
			eventCallback = null
			unregisterActivityLifecycleCallbacks()
			lastEmittedStateSignature = ""
			pendingQueue = null
			desiredQueue = null
			pendingTransportCommand = PendingTransportCommand.NONE
			pendingSeekMs = null
			lastKnownMediaId = ""
			lastKnownIndex = -1
			lastKnownPositionMs = 0L
			lastKnownPlayWhenReady = false
			latestSnapshotJson =
				defaultSnapshotJson("release")
			MeloFloatingLyricsWindow.hide()
			MeloPlaybackService.setLyricsActive(false)
		}
	}

	/**
	 * Reports true when no context is available.
	 */
	@JvmStatic
	fun areNotificationsEnabled(): Boolean {
		val context = resolveContext() ?: return true
		if (
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
			context.checkSelfPermission(
				Manifest.permission.POST_NOTIFICATIONS
			) != PackageManager.PERMISSION_GRANTED
		) {
			return false
		}
		// Below API 33 there is no runtime permission; the user's notification setting decides.
		return NotificationManagerCompat.from(context).areNotificationsEnabled()
	}

	/**
	 * True below API 33 and when already granted; false without an activity. It also returns true
	 * right after requesting, so true does not mean the user granted it.
	 */
	@JvmStatic
	fun requestNotificationPermission(): Boolean {
		if (
			Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
		) {
			return true
		}

		val activity =
			UTSAndroid.getUniActivity() ?: return false

		if (
			activity.checkSelfPermission(
				Manifest.permission.POST_NOTIFICATIONS
			) == PackageManager.PERMISSION_GRANTED
		) {
			return true
		}

		activity.requestPermissions(
			arrayOf(
				Manifest.permission.POST_NOTIFICATIONS
			),
			5101
		)
		return true
	}

	/**
	 * No-op when connected, connecting or released. Builds a session token for MeloPlaybackService
	 * with callbacks on the main looper. A failure while building emits a diagnostic and rethrows
	 * to the caller.
	 */
	internal fun ensureController() {
		if (controller != null || controllerFuture != null || released) {
			return
		}

		val context = resolveContext()
		if (context == null) {
			reportConnectionFailure(
				"context_unavailable",
				"application context unavailable"
			)
			return
		}

		val future = try {
			val token =
				SessionToken(
					context,
					ComponentName(
						context,
						MeloPlaybackService::class.java
					)
				)
			MediaController.Builder(context, token)
				.setApplicationLooper(Looper.getMainLooper())
				.setListener(controllerListener)
				.buildAsync()
		} catch (error: Throwable) {
			emitInitializationDiagnostic(error, "create_controller")
			throw error
		}
		controllerFuture = future
		future.addListener(
			{
				var activeStage = "await_controller"
				runCatching {
					// On a failed connection, get() throws a wrapping exception, which is why the
					// failure message prefers error.cause.
					val connectedController = future.get()
					// The future went stale through release or a replacement connect, so the new
					// controller is released unused.
					if (
						released ||
						controllerFuture !== future
					) {
						connectedController.release()
						return@runCatching
					}

					// The controller is published before flushPending so the snapshots it triggers
					// read it. activeStage records how far setup got for diagnostics.
					controllerFuture = null
					controller = connectedController
					cancelScheduledReconnect()
					automaticReconnectUsed = false

					activeStage = "configure_controller"
					connectedController.addListener(
						playerListener
					)

					clearError()

					connectedController.setPlaybackParameters(
						PlaybackParameters(
							desiredPlaybackRate
						)
					)

					applyPlaybackMode(
						connectedController
					)

					activeStage = "apply_pending_queue"
					flushPending(connectedController)
					emitSnapshot("ready")
				}.onFailure { error ->
					if (!released && activeStage != "await_controller") {
						emitInitializationDiagnostic(
							error,
							activeStage
						)
					}
					// State is reset and the failure reported only if this future is still the
					// current connection.
					if (
						!released &&
						controllerFuture === future
					) {
						controllerFuture = null
						controller = null
						reportConnectionFailure(
							"controller_connect_failed",
							error.cause?.message ?:
							error.message ?: "controller connect failed",
							error,
							activeStage
						)
					}
				}
			},
			mainExecutor
		)
	}

	/**
	 * Sent straight to the callback without advancing the version or touching latestSnapshotJson
	 * and the signature; any failure while building it is swallowed.
	 */
	private fun emitInitializationDiagnostic(
		error: Throwable,
		stage: String
	) {
		runCatching {
			val snapshot =
				JSONObject(
					buildSnapshotJson(
						"initialization_diagnostic",
						snapshotVersion
					)
				)
			snapshot.put(
				"eventType",
				"diagnostic"
			).put(
				"errorCode",
				"controller_setup_failed"
			).put(
				"errorKind",
				"initialization_error"
			).put(
				"errorDetails",
				MeloPlayerDiagnostics.capture(error, stage)
			)
			eventCallback?.invoke(snapshot.toString())
		}
	}

	/**
	 * Code, message and details are always stored. If a retry was scheduled, errorKind stays blank
	 * so the state is not "error"; otherwise it becomes initialization_error.
	 */
	private fun reportConnectionFailure(
		code: String,
		message: String,
		error: Throwable? = null,
		stage: String = "connect_controller"
	) {
		lastErrorCode = code
		lastErrorMessage = message
		lastErrorDetails = MeloPlayerDiagnostics.capture(error, stage)
		if (scheduleReconnect()) {
			lastErrorKind = ""
			emitSnapshot("connection_retry_pending")
			return
		}
		lastErrorKind = "initialization_error"
		emitSnapshot("error")
	}

	/**
	 * Allows one automatic retry per allowance. E.g. the first failure schedules a retry after 250
	 * ms; if that also fails, the allowance is spent and the error is reported.
	 */
	private fun scheduleReconnect(): Boolean {
		if (
			released ||
			automaticReconnectUsed ||
			reconnectRunnable != null ||
			controller != null ||
			controllerFuture != null
		) {
			return false
		}
		automaticReconnectUsed = true
		// The task is kept so cancelScheduledReconnect can remove it from the handler.
		val runnable = MeloPlayerBridgeReconnectTask()
		reconnectRunnable = runnable
		mainHandler.postDelayed(runnable, RECONNECT_DELAY_MS)
		return true
	}

	private fun cancelScheduledReconnect() {
		reconnectRunnable?.let(mainHandler::removeCallbacks)
		reconnectRunnable = null
	}

	/**
	 * Order matters: queue first, then seek, then transport. The seek lands in the new queue's
	 * item, and the pending command overrides the queue's own playWhenReady, e.g. a queue with
	 * playWhenReady true followed by pause() while disconnected is applied paused.
	 */
	private fun flushPending(c: MediaController) {
		pendingQueue?.let { queue ->
			pendingQueue = null
			applyQueue(
				c,
				queue.copy(
					playWhenReady =
						when (pendingTransportCommand) {
							PendingTransportCommand.PLAY ->
								true
							PendingTransportCommand.PAUSE,
							PendingTransportCommand.STOP ->
								false
							PendingTransportCommand.NONE ->
								queue.playWhenReady
						}
				)
			)
		}

		pendingSeekMs?.let { positionMs ->
			c.seekTo(positionMs)
			pendingSeekMs = null
		}

		when (pendingTransportCommand) {
			PendingTransportCommand.PLAY -> {
				if (
					c.playbackState ==
					Player.STATE_IDLE &&
					c.mediaItemCount > 0
				) {
					c.prepare()
				}

				c.play()
			}

			PendingTransportCommand.PAUSE ->
			{
				c.pause(
				)
			}

			// Keeps the queue; stopPlayback also clears the pending seek and command.
			PendingTransportCommand.STOP -> {
				stopPlayback(c, clearQueue = false)
				stopTicker()
				emitSnapshot("stop")
			}

			PendingTransportCommand.NONE -> Unit
		}

		pendingTransportCommand = PendingTransportCommand.NONE
	}

	/**
	 * Records the queue as current, then picks one of three paths: keep the same timeline, append
	 * to it, or replace it. After that it reapplies rate and mode, prepares if idle and sets
	 * playWhenReady.
	 */
	private fun applyQueue(c: MediaController, queue: PendingQueue) {
		desiredQueue = queue
		currentQueueVersion = queue.queueVersion
		currentSource = queue.source
		lastRequestId = queue.requestId

		// The items list is non-empty on every path (setQueue rejects empty queues), so lastIndex
		// >= 0. E.g. 7 in a 5-item queue becomes 4, and -1 becomes 0.
		val clampedIndex =
			queue.currentIndex.coerceIn(0, queue.items.lastIndex)

		val existingItems =
			(0 until c.mediaItemCount).map { index ->
				c.getMediaItemAt(index)
			}

		val timelineMatches =
			mediaItemsEqual(existingItems, queue.items)

		// True when the current list is a strict prefix of the new one, e.g. existing [a, b] and
		// new [a, b, c, d].
		val appendSuffixOnly =
			existingItems.isNotEmpty() &&
			queue.items.size > existingItems.size &&
			mediaItemsEqual(
				existingItems,
				queue.items.subList(0, existingItems.size)
			)

		val targetMediaId =
			queue.items[clampedIndex].mediaId

		// A new attempt starts unless position is preserved and the player already sits on the
		// target track.
		if (queue.preservePosition) {
			if (c.currentMediaItem?.mediaId != targetMediaId) {
				beginPlaybackAttempt(targetMediaId)
			}
		} else {
			beginPlaybackAttempt(targetMediaId)
		}

		// Same items: seek only when not preserving, or when the player is on another track.
		if (timelineMatches) {
			if (queue.preservePosition) {
				val currentMediaId =
					c.currentMediaItem?.mediaId

				if (
					currentMediaId !=
					queue.items[clampedIndex].mediaId
				) {
					c.seekTo(
						clampedIndex,
						queue.startMs
					)
				}
			} else {
				c.seekTo(clampedIndex, queue.startMs)
			}
		} else if (appendSuffixOnly && queue.preservePosition) {
			val currentMediaId =
				c.currentMediaItem?.mediaId

			if (
				currentMediaId ==
				queue.items[clampedIndex].mediaId
			) {
				// Same current track: only the new tail is added, so playback continues without
				// interruption.
				c.addMediaItems(
					queue.items.subList(
						existingItems.size,
						queue.items.size
					)
				)
			} else {
				c.setMediaItems(
					queue.items,
					clampedIndex,
					if (
						queue.preservePosition &&
						c.currentMediaItem?.mediaId ==
						queue.items[clampedIndex].mediaId
					) {
						c.currentPosition.coerceAtLeast(0L)
					} else {
						queue.startMs
					}
				)
			}
		} else {
			// Replacing the list keeps the live position only when preserving and the same track
			// is current; otherwise it starts at startMs.
			c.setMediaItems(
				queue.items,
				clampedIndex,
				if (
					queue.preservePosition &&
					c.currentMediaItem?.mediaId ==
					queue.items[clampedIndex].mediaId
				) {
					c.currentPosition.coerceAtLeast(0L)
				} else {
					queue.startMs
				}
			)
		}

		c.setPlaybackParameters(
			PlaybackParameters(desiredPlaybackRate)
		)

		applyPlaybackMode(c)

		// An idle player, e.g. after stop or on first load, must be prepared before it will load.
		if (
			c.playbackState == Player.STATE_IDLE
		) {
			c.prepare()
		}

		// Set explicitly so a paused queue stays paused even if the player was playing.
		c.playWhenReady = queue.playWhenReady

		if (queue.playWhenReady) {
			c.play()
		}
	}

	/**
	 * Compares only id, uri, title, artist, album and artwork; a change in any of them forces the
	 * full replacement path.
	 */
	private fun mediaItemsEqual(
		first: List<MediaItem>,
		second: List<MediaItem>
	): Boolean {
		if (first.size != second.size) return false
		for (index in first.indices) {
			val before = first[index]
			val after = second[index]
			if (before.mediaId != after.mediaId ||
				before.localConfiguration?.uri !=
				after.localConfiguration?.uri ||
				before.mediaMetadata.title !=
				after.mediaMetadata.title ||
				before.mediaMetadata.artist !=
				after.mediaMetadata.artist ||
				before.mediaMetadata.albumTitle !=
				after.mediaMetadata.albumTitle ||
				before.mediaMetadata.artworkUri !=
				after.mediaMetadata.artworkUri
			) {
				return false
			}
		}
		return true
	}

	/**
	 * Blank ids are ignored. The sequence is never reset, not even by release, so ids stay
	 * distinct for the life of the process.
	 */
	private fun beginPlaybackAttempt(mediaId: String) {
		if (mediaId.isBlank()) return
		playbackAttemptSequence += 1L
		currentPlaybackAttemptId =
			"${playbackAttemptSeed.ifBlank { "native" }}:" +
				"$mediaId:$playbackAttemptSequence"
		currentPlaybackAttemptMediaId = mediaId
		currentPlaybackAttemptCompleted = false
	}

	/**
	 * Pauses and rewinds before stop, whose failure is swallowed. With clearQueue it also drops
	 * durations, version, source and the player's items. Pending intent is cleared in both cases.
	 */
	private fun stopPlayback(
		c: MediaController,
		clearQueue: Boolean
	) {
		c.pause()
		c.seekTo(0L)
		runCatching { c.stop() }
		if (clearQueue) {
			durationByMediaId.clear()
			currentQueueVersion = ""
			currentSource = ""
			c.clearMediaItems()
		}
		pendingTransportCommand = PendingTransportCommand.NONE
		pendingSeekMs = null
	}

	/**
	 * No-op without a controller; shuffle is on only in "shuffle" mode.
	 */
	private fun applyPlaybackMode(c: MediaController?) {
		val activeController = c ?: return
		activeController.shuffleModeEnabled =
			desiredPlaybackMode == "shuffle"
		// "loop" repeats the current track; every other mode repeats the whole queue.
		activeController.repeatMode =
			when (desiredPlaybackMode) {
				"loop" -> Player.REPEAT_MODE_ONE
				"shuffle" -> Player.REPEAT_MODE_ALL
				else -> Player.REPEAT_MODE_ALL
			}
	}

	/**
	 * Posts the loop at once, so the first progress event follows immediately rather than after a
	 * tick.
	 */
	private fun startTicker() {
		if (ticking || !appInForeground || eventCallback == null) return
		ticking = true
		mainHandler.post(tickRunnable)
	}

	private fun stopTicker() {
		ticking = false
		mainHandler.removeCallbacks(tickRunnable)
	}

	/**
	 * Malformed JSON throws. Non-object items and items without id or url are skipped, so
	 * currentIndex indexes the filtered list. Durations are replaced on every parse, even if the
	 * queue is then rejected as empty. A blank queueVersion becomes "queue:" plus the current time
	 * in milliseconds.
	 */
	private fun parseQueuePayload(payloadJson: String): PendingQueue {
		val json = JSONObject(payloadJson)
		val items = json.optJSONArray("items") ?: JSONArray()

		val mediaItems = ArrayList<MediaItem>()
		durationByMediaId.clear()

		for (index in 0 until items.length()) {
			val item = items.optJSONObject(index) ?: continue
			val mediaItem = parseMediaItem(item) ?: continue
			val durationMs =
				item.optDouble("durationMs", 0.0)
					.takeIf { it > 0 }
					?.toLong() ?: 0L
			if (durationMs > 0) {
				durationByMediaId[mediaItem.mediaId] = durationMs
			}
			mediaItems.add(mediaItem)
		}

		val startMs =
			json.optDouble("startPositionMs", 0.0)
				.takeIf { it > 0 }
				?.toLong() ?: 0L

		return PendingQueue(
			queueVersion =
				json.optString("queueVersion", "")
					.ifBlank {
						"queue:${System.currentTimeMillis()}"
					},
			source = json.optString("source", ""),
			requestId =
				json.optString("requestId", ""),
			playbackAttemptId =
				json.optString("playbackAttemptId", ""),
			items = mediaItems,
			currentIndex =
				json.optInt("currentIndex", 0),
			startMs = startMs,
			playWhenReady =
				json.optBoolean("playWhenReady", false),
			preservePosition =
				json.optBoolean("preservePosition", false)
		)
	}

	/**
	 * id and url are trimmed and required. A blank title or album becomes "MELO"; artwork is set
	 * only for a non-blank cover.
	 */
	private fun parseMediaItem(raw: JSONObject): MediaItem? {
		val mediaId = raw.optString("id", "").trim()
		val url = raw.optString("url", "").trim()
		if (mediaId.isEmpty() || url.isEmpty()) {
			return null
		}

		val metadata =
			MediaMetadata.Builder()
				.setTitle(
					raw.optString("title", "MELO").ifBlank {
						"MELO"
					}
				)
				.setArtist(raw.optString("artist", ""))
				.setAlbumTitle(
					raw.optString("album", "MELO").ifBlank {
						"MELO"
					}
				)

		val coverUrl = raw.optString("coverUrl", "")
		if (coverUrl.isNotBlank()) {
			metadata.setArtworkUri(Uri.parse(coverUrl))
		}

		return MediaItem.Builder()
			.setUri(url)
			.setMediaId(mediaId)
			.setMediaMetadata(metadata.build())
			.build()
	}

	/**
	 * Acts only when the item being left belongs to the current attempt. It reports that item's
	 * completion at its old position, and if the same item plays again (repeat one) it opens a new
	 * attempt and emits "natural_repeat" against the given player.
	 */
	internal fun onNaturalTransition(
		player: Player,
		oldPosition: Player.PositionInfo,
		newPosition: Player.PositionInfo
	) {
		if (released || controller == null) return
		val oldMediaItem = oldPosition.mediaItem ?: return
		if (oldMediaItem.mediaId != currentPlaybackAttemptMediaId) {
			return
		}

		emitTrackCompleted(
			oldMediaItem,
			oldPosition.positionMs
		)
		if (oldMediaItem.mediaId == newPosition.mediaItem?.mediaId) {
			beginPlaybackAttempt(oldMediaItem.mediaId)
			emitSnapshot("natural_repeat", player = player)
		}
	}

	/**
	 * Sent at most once per attempt. Duration falls back to the position when the queue gave none,
	 * e.g. position 183000 with no duration reports 183000 for both. The version is not advanced.
	 */
	private fun emitTrackCompleted(
		mediaItem: MediaItem?,
		positionMs: Long
	) {
		val trackId = mediaItem?.mediaId ?: return
		if (
			trackId != currentPlaybackAttemptMediaId ||
			currentPlaybackAttemptId.isBlank() ||
			currentPlaybackAttemptCompleted
		) {
			return
		}
		currentPlaybackAttemptCompleted = true
		val event =
			JSONObject()
				.put("eventType", "track_completed")
				.put("version", snapshotVersion)
				.put("queueVersion", currentQueueVersion)
				.put("trackId", trackId)
				.put(
					"playbackAttemptId",
					currentPlaybackAttemptId
				)
				.put(
					"positionMs",
					positionMs.coerceAtLeast(0L)
				)
				.put(
					"durationMs",
					durationByMediaId[trackId]
						?: positionMs.coerceAtLeast(0L)
				)
				.put(
					"reason",
					"natural_completion"
				)
				.put(
					"updatedAt",
					System.currentTimeMillis()
				)

		eventCallback?.invoke(event.toString())
	}

	/**
	 * The version advances only when the event actually goes out. Extras are merged before the
	 * signature is taken. latestSnapshotJson is updated even with no callback, and failures
	 * syncing the lyrics window are ignored.
	 */
	private fun emitSnapshot(
		reason: String,
		suppressIfUnchanged: Boolean = false,
		extras: JSONObject? = null,
		player: Player? = controller
	) {
		val nextVersion = snapshotVersion + 1L
		val snapshot =
			JSONObject(buildSnapshotJson(reason, nextVersion, player))
		extras?.let { values ->
			val keys = values.keys()
			while (keys?.hasNext() == true) {
				val key = keys.next()
				snapshot.put(key, values.opt(key))
			}
		}
		val signature = stateSignature(snapshot)
		if (suppressIfUnchanged && signature == lastEmittedStateSignature) {
			return
		}
		val payload = snapshot.toString()
		snapshotVersion = nextVersion
		lastEmittedStateSignature = signature
		latestSnapshotJson = payload
		runCatching {
			MeloFloatingLyricsWindow.syncPlaybackState(
				snapshot.optBoolean("isPlaying", false)
			)
		}
		eventCallback?.invoke(payload)
	}

	/**
	 * Joined with the unit separator so field values cannot run into each other. Position, buffer,
	 * version, requestId, reason, details and timestamps are left out. Playback mode comes from
	 * the bridge rather than the snapshot.
	 */
	private fun stateSignature(snapshot: JSONObject): String =
		listOf(
			snapshot.optString("queueVersion", ""),
			snapshot.optString("playbackAttemptId", ""),
			snapshot.optString("source", ""),
			snapshot.optString("state", ""),
			snapshot.optBoolean("isPlaying", false).toString(),
			snapshot.optBoolean("playWhenReady", false).toString(),
			snapshot.optString("playbackState", ""),
			snapshot.optString("trackId", ""),
			snapshot.optInt("index", -1).toString(),
			snapshot.optInt("queueSize", 0).toString(),
			snapshot.optString("title", ""),
			snapshot.optString("artist", ""),
			snapshot.optString("album", ""),
			snapshot.optString("coverUrl", ""),
			snapshot.optLong("durationMs", 0L).toString(),
			snapshot.optBoolean("canPlay", false).toString(),
			snapshot.optBoolean("canPause", false).toString(),
			snapshot.optBoolean("canSeek", false).toString(),
			desiredPlaybackMode,
			snapshot.optString("errorCode", ""),
			snapshot.optString("errorMessage", ""),
			snapshot.optString("errorKind", "")
		).joinToString(separator = "\u001F")

	/**
	 * Refreshes last-known state and carries the current snapshot version, so a progress event can
	 * be matched to the snapshot it follows.
	 */
	private fun emitProgress(c: MediaController) {
		capturePlayerState(c)
		val payload = JSONObject()
			.put("eventType", "progress")
			.put("version", snapshotVersion)
			.put("positionMs", positionOfMs(c))
			.put("durationMs", durationOfMs(c))
			.put("bufferedMs", bufferedPositionOfMs(c))
			.put("reason", "timeupdate")
			.put("updatedAt", System.currentTimeMillis())

		eventCallback?.invoke(payload.toString())
	}

	/**
	 * Also refreshes last-known state as a side effect. Blank strings go out as JSON null through
	 * nullable.
	 */
	private fun buildSnapshotJson(
		reason: String,
		version: Long,
		c: Player? = controller
	): String {
		c?.let(::capturePlayerState)
		val mediaItem = c?.currentMediaItem
		val metadata = mediaItem?.mediaMetadata
		val durationMs = durationOfMs(c)
		val positionMs = positionOfMs(c)
		val playbackState = playbackStateOf(c)

		return JSONObject()
			.put("version", version)
			.put("requestId", nullable(lastRequestId))
			.put(
				"playbackAttemptId",
				nullable(currentPlaybackAttemptId)
			)
			.put("queueVersion", currentQueueVersion)
			.put("source", nullable(currentSource))
			.put("state", playbackState)
			.put("isPlaying", c?.isPlaying ?: false)
			.put("playWhenReady", c?.playWhenReady ?: false)
			.put(
				"playbackState",
				c?.let { playbackStateName(it.playbackState) }
					?: "idle"
			)
			.put("trackId", mediaItem?.mediaId ?: "")
			.put("index", currentIndexOf(c))
			.put("queueSize", c?.mediaItemCount ?: 0)
			.put("title", metadata?.title?.toString() ?: "")
			.put("artist", metadata?.artist?.toString() ?: "")
			.put("album", metadata?.albumTitle?.toString() ?: "")
			.put(
				"coverUrl",
				metadata?.artworkUri?.toString() ?: ""
			)
			.put("positionMs", positionMs)
			.put("durationMs", durationMs)
			.put("bufferedMs", bufferedPositionOfMs(c))
			.put("canPlay", c != null && c.mediaItemCount > 0)
			.put("canPause", c != null && c.mediaItemCount > 0)
			.put("canSeek", c != null && durationMs > 0L)
			.put("errorCode", nullable(lastErrorCode))
			.put("errorMessage", nullable(lastErrorMessage))
			.put("errorKind", nullable(lastErrorKind))
			.put("errorDetails", nullable(lastErrorDetails))
			.put("reason", nullable(reason))
			.put("updatedAt", System.currentTimeMillis())
			.toString()
	}

	/**
	 * Error kinds take precedence over the player state, but "command_rejected" does not force
	 * "error"; READY splits into playing or paused.
	 */
	private fun playbackStateOf(c: Player?): String {
		if (
			lastErrorKind in listOf(
				"playback_error",
				"initialization_error"
			)
		) {
			return "error"
		}
		if (c == null) return "idle"

		return when (c.playbackState) {
			Player.STATE_BUFFERING -> "buffering"

			Player.STATE_READY -> if (c.isPlaying) "playing" else "paused"

			Player.STATE_ENDED -> "ended"

			else -> "idle"
		}
	}

	private fun playbackStateName(state: Int): String {
		return when (state) {
			Player.STATE_IDLE -> "idle"

			Player.STATE_BUFFERING -> "buffering"

			Player.STATE_READY -> "ready"

			Player.STATE_ENDED -> "ended"

			else -> "unknown"
		}
	}

	/**
	 * Negative and unset positions are reported as 0.
	 */
	private fun positionOfMs(c: Player?): Long {
		return (c?.currentPosition ?: 0L).takeIf { it > 0L } ?: 0L
	}

	/**
	 * Uses the player's duration when positive, otherwise the one sent with the queue, otherwise
	 * 0.
	 */
	private fun durationOfMs(c: Player?): Long {
		if (c == null) return 0L

		if (c.duration > 0L) {
			return c.duration
		}

		// Fall back to the duration supplied with the queue while the player doesn't know it yet.
		val mediaId =
			c.currentMediaItem?.mediaId
		return durationByMediaId[mediaId] ?: 0L
	}

	private fun bufferedPositionOfMs(c: Player?): Long {
		return (c?.bufferedPosition ?: 0L).takeIf { it > 0L } ?: 0L
	}

	/**
	 * Any negative index is reported as -1.
	 */
	private fun currentIndexOf(c: Player?): Int =
		(c?.currentMediaItemIndex ?: -1).takeIf { it >= 0 } ?: -1

	/**
	 * Keeps previous values when the player reports a blank id, negative index or unset position,
	 * so a disconnect mid-load still has a usable point.
	 */
	private fun capturePlayerState(c: Player) {
		c.currentMediaItem?.mediaId
			?.takeIf { it.isNotBlank() }
			?.let { lastKnownMediaId = it }
		c.currentMediaItemIndex
			.takeIf { it >= 0 }
			?.let { lastKnownIndex = it }
		c.currentPosition
			.takeIf { it >= 0L && it != C.TIME_UNSET }
			?.let { lastKnownPositionMs = it }
		lastKnownPlayWhenReady = c.playWhenReady
	}

	/**
	 * Malformed JSON yields an empty id instead of throwing.
	 */
	private fun requestIdFrom(optionsJson: String): String {
		return try {
			JSONObject(optionsJson.ifBlank { "{}" })
				.optString("requestId", "")
		} catch (_: Throwable) {
			""
		}
	}

	/**
	 * Tries the UTS app context, then the activity's, and keeps the first application context
	 * found.
	 */
	private fun resolveContext(): Context? {
		if (applicationContext == null) {
			applicationContext =
				(UTSAndroid.getAppContext()
					?: UTSAndroid.getUniActivity()
						?.applicationContext)
					?.applicationContext
		}
		return applicationContext
	}

	/**
	 * Visible processes count as foreground too.
	 */
	private fun isAppInForeground(): Boolean {
		val runningInfo =
			ActivityManager.RunningAppProcessInfo()
		ActivityManager.getMyMemoryState(runningInfo)
		return runningInfo.importance ==
			ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
			runningInfo.importance ==
			ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
	}

	/**
	 * Registers once and samples the foreground state at that moment.
	 */
	private fun ensureActivityLifecycleCallbacks() {
		if (lifecycleApplication != null) return
		val app =
			resolveContext()?.applicationContext as? Application
				?: return
		lifecycleApplication = app
		appInForeground = isAppInForeground()
		app.registerActivityLifecycleCallbacks(
			activityLifecycleCallbacks
		)
	}

	/**
	 * appInForeground turns false, so ticks stay off until init registers again and samples it
	 * afresh.
	 */
	private fun unregisterActivityLifecycleCallbacks() {
		lifecycleApplication?.unregisterActivityLifecycleCallbacks(
			activityLifecycleCallbacks
		)
		lifecycleApplication = null
		appInForeground = false
	}

	private fun clearError() {
		lastErrorKind = ""
		lastErrorCode = ""
		lastErrorMessage = ""
		lastErrorDetails = ""
	}

	/**
	 * Blank values, including whitespace, serialize as JSON null.
	 */
	private fun nullable(value: String): Any {
		return value.ifBlank { JSONObject.NULL }
	}

	/**
	 * Snapshot used before the first emit and after release, with the same fields the caller reads
	 * from live snapshots.
	 */
	private fun defaultSnapshotJson(
		reason: String = "initial"
	): String {
		return JSONObject()
			.put("version", 0)
			.put("requestId", JSONObject.NULL)
			.put("playbackAttemptId", JSONObject.NULL)
			.put("queueVersion", "")
			.put("source", JSONObject.NULL)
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
			.put("errorKind", JSONObject.NULL)
			.put("reason", reason)
			.put("updatedAt", System.currentTimeMillis())
			.toString()
	}
}
