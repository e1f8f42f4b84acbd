/*
 * Base Media3 session callback that sets default answers to requests from connected controllers.
 * Connecting, setting items, playback resumption and custom commands are left for subclasses to
 * implement. Adding items succeeds only if every item has a local configuration. Rating requests
 * are refused as not supported. Every player command is allowed, and media button intents go back
 * to the library's default handling. The lifecycle hooks are empty.
 */
package uts.sdk.modules.meloMediaNotification

import android.content.Intent
import android.os.Bundle

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Rating
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

abstract class MeloMediaSessionCallback : MediaSession.Callback {
	abstract override fun onConnect(
		session: MediaSession,
		controller: MediaSession.ControllerInfo
	): MediaSession.ConnectionResult

	override fun onAddMediaItems(
		mediaSession: MediaSession,
		controller: MediaSession.ControllerInfo,
		mediaItems: MutableList<MediaItem>
	): ListenableFuture<MutableList<MediaItem>> {
		// Items without a local configuration (no playable URI) are rejected
		for (item in mediaItems) {
			if (item.localConfiguration == null) {
				// One unplayable item fails the whole batch. For example, if three items are sent
				// and only the second lacks a local configuration, the result is a failed future
				// rather than two accepted items.
				return Futures.immediateFailedFuture(UnsupportedOperationException())
			}
		}
		// The controller's list is returned as it came, so items are added exactly as sent; an
		// empty list passes straight through.
		return Futures.immediateFuture(mediaItems)
	}

	override fun onSetRating(
		session: MediaSession,
		controller: MediaSession.ControllerInfo,
		mediaId: String,
		rating: Rating
	): ListenableFuture<SessionResult> {
		// Ratings aimed at a specific media ID are refused, just as ratings for the current item
		// are below.
		return unsupportedSessionResult()
	}

	override fun onSetRating(
		session: MediaSession,
		controller: MediaSession.ControllerInfo,
		rating: Rating
	): ListenableFuture<SessionResult> {
		return unsupportedSessionResult()
	}

	override fun onPostConnect(session: MediaSession, controller: MediaSession.ControllerInfo) {
	}

	override fun onPlayerInteractionFinished(
		session: MediaSession,
		controllerInfo: MediaSession.ControllerInfo,
		playerCommands: Player.Commands
	) {
	}

	override fun onPlayerCommandRequest(
		session: MediaSession,
		controller: MediaSession.ControllerInfo,
		playerCommand: Int
	): Int {
		// Returning success for every command code lets any controller's player commands through
		// without filtering.
		return SessionResult.RESULT_SUCCESS
	}

	override fun onDisconnected(session: MediaSession, controller: MediaSession.ControllerInfo) {
	}

	override fun onMediaButtonEvent(
		session: MediaSession,
		controllerInfo: MediaSession.ControllerInfo,
		intent: Intent
	): Boolean {
		// False marks the intent as unhandled, leaving media button handling to the session's
		// default behavior.
		return false
	}

	abstract override fun onSetMediaItems(
		mediaSession: MediaSession,
		controller: MediaSession.ControllerInfo,
		mediaItems: MutableList<MediaItem>,
		startIndex: Int,
		startPositionMs: Long
	): ListenableFuture<MediaSession.MediaItemsWithStartPosition>

	abstract override fun onPlaybackResumption(
		mediaSession: MediaSession,
		controller: MediaSession.ControllerInfo
	): ListenableFuture<MediaSession.MediaItemsWithStartPosition>

	/**
	 * Subclasses must answer custom commands themselves, unlike the controller listener base,
	 * which refuses every one.
	 */
	abstract override fun onCustomCommand(
		session: MediaSession,
		controller: MediaSession.ControllerInfo,
		command: SessionCommand,
		args: Bundle
	): ListenableFuture<SessionResult>
}
