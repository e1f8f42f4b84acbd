/*
 * Builds an already-completed future carrying an ERROR_NOT_SUPPORTED session result; both the
 * controller listener and the session callback bases return it when they decline a request.
 */
package uts.sdk.modules.meloMediaNotification

import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

internal fun unsupportedSessionResult(): ListenableFuture<SessionResult> {
	return Futures.immediateFuture(SessionResult(SessionError.ERROR_NOT_SUPPORTED))
}
