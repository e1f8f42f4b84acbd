/*
 * Base Media3 controller listener with no-op defaults for most events, so a subclass only has to
 * handle disconnection. The hooks that only notify are left empty. The two hooks that must return
 * a future, for a custom layout and for a custom command, answer at once with a not-supported
 * result.
 */
package uts.sdk.modules.meloMediaNotification

import android.app.PendingIntent
import android.os.Bundle

import androidx.media3.session.CommandButton
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionCommands
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult

import com.google.common.util.concurrent.ListenableFuture

abstract class MeloMediaControllerListener : MediaController.Listener {
	override fun onAvailableSessionCommandsChanged(
		controller: MediaController,
		commands: SessionCommands
	) {
	}

	override fun onSetCustomLayout(
		controller: MediaController,
		layout: List<CommandButton>
	): ListenableFuture<SessionResult> {
		// The session is told that setting a custom layout is not supported, whatever buttons it
		// sends.
		return unsupportedSessionResult()
	}

	override fun onCustomLayoutChanged(
		controller: MediaController,
		layout: List<CommandButton>
	) {
	}

	/**
	 * Left abstract, so every concrete listener has to decide what to do when the session
	 * connection drops.
	 */
	abstract override fun onDisconnected(disconnectedController: MediaController)

	override fun onError(controller: MediaController, sessionError: SessionError) {
	}

	override fun onCustomCommand(
		controller: MediaController,
		command: SessionCommand,
		args: Bundle
	): ListenableFuture<SessionResult> {
		// Every custom command from the session gets ERROR_NOT_SUPPORTED, whatever its action or
		// arguments.
		return unsupportedSessionResult()
	}

	override fun onExtrasChanged(controller: MediaController, extras: Bundle) {
	}

	override fun onSessionActivityChanged(controller: MediaController, sessionActivity: PendingIntent?) {
	}

	override fun onMediaButtonPreferencesChanged(
		controller: MediaController,
		mediaButtonPreferences: List<CommandButton>
	) {
	}
}
