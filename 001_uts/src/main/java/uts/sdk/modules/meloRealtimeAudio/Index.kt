/*
 * Exposes microphone capture as start, stop and cancel calls by keeping one active session's
 * options and a counter token. Each start and cancel bumps the token, and every callback built for
 * a session checks its captured token first, so results from older sessions are dropped. Callbacks
 * read activeOptions when they fire, and error, stop and cancel clear it, so nothing reaches the
 * caller afterwards. The ByJs functions wrap JSON callback objects into typed options and call the
 * same code.
 */
package uts.sdk.modules.meloRealtimeAudio

import io.dcloud.uts.plus

// Bumped on every start/cancel so callbacks from an older session are ignored.
var activeToken: Number = 0
var activeOptions: StartRealtimeAudioOptions? = null

fun isRealtimeAudioAvailable(): Boolean {
	return MeloRealtimeAudioNative.isAvailable();
}

fun startRealtimeAudio(options: StartRealtimeAudioOptions): Unit {
	// Example: activeToken 3 becomes 4, and all three closures below capture 4.
	val token = activeToken + 1;
	activeToken = token;
	if (activeOptions != null) {
		MeloRealtimeAudioNative.cancel();
	}
	activeOptions = options;
	MeloRealtimeAudioNative.start(
		options.maxDurationMs,
		{
			if (activeToken != token) {
				return@start;
			}
			val current = activeOptions;
			if (current != null) {
				current.onStart();
			}
		},
		{ audioBase64: String, amplitude: Double ->
			if (activeToken != token) {
				return@start;
			}
			val current = activeOptions;
			if (current != null) {
				current.onFrame(audioBase64, amplitude);
			}
		},
		{ errMsg: String ->
			if (activeToken != token) {
				return@start;
			}
			val current = activeOptions;
			// Cleared before onError runs, so any later frame with the same token finds null and
			// is dropped.
			activeOptions = null;
			if (current != null) {
				current.onError(errMsg);
			}
		}
	);
}

fun stopRealtimeAudio(options: StopRealtimeAudioOptions): Unit {
	// Stop does not bump the token, so a start or cancel issued before the native result arrives
	// makes that result be ignored.
	val token = activeToken;
	MeloRealtimeAudioNative.stop(
		{
			if (activeToken != token) {
				return@stop;
			}
			activeOptions = null;
			options.onSuccess();
		},
		{ errMsg: String ->
			if (activeToken != token) {
				return@stop;
			}
			activeOptions = null;
			options.onError(errMsg);
		}
	);
}

fun cancelRealtimeAudio(): Unit {
	// No callback is reported to the caller for a cancel; queued callbacks now fail the token
	// check.
	activeToken = activeToken + 1;
	activeOptions = null;
	MeloRealtimeAudioNative.cancel();
}

fun isRealtimeAudioAvailableByJs(): Boolean {
	return isRealtimeAudioAvailable();
}

fun startRealtimeAudioByJs(options: StartRealtimeAudioOptionsJSONObject): Unit {
	startRealtimeAudio(StartRealtimeAudioOptions(
		maxDurationMs = options.maxDurationMs,
		onStart = {
			options.onStart.invoke();
		},
		onFrame = { audioBase64: String, amplitude: Number ->
			options.onFrame.invoke(audioBase64, amplitude);
		},
		onError = { errMsg: String ->
			options.onError.invoke(errMsg);
		}
	));
}

fun stopRealtimeAudioByJs(options: StopRealtimeAudioOptionsJSONObject): Unit {
	stopRealtimeAudio(StopRealtimeAudioOptions(
		onSuccess = {
			options.onSuccess.invoke();
		},
		onError = { errMsg: String ->
			options.onError.invoke(errMsg);
		}
	));
}

fun cancelRealtimeAudioByJs(): Unit {
	cancelRealtimeAudio();
}
