/*
 * Records 16 kHz mono 16-bit PCM on a worker thread, cuts it into 1280-byte frames, and posts each
 * as base64 with a level value to the main looper. A session is valid only while isCurrent holds:
 * running is true, generation equals the session's value, and recorder is the session's
 * AudioRecord. Start, stop, cancel and read failures change this state, and both the loop and
 * every posted callback check it, so stale work stops or is dropped. Start cancels any earlier
 * session first, and finishSession releases the worker's own recorder when its loop ends.
 */
package uts.sdk.modules.meloRealtimeAudio

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64

import io.dcloud.uts.UTSAndroid

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

object MeloRealtimeAudioNative {
	private const val IMPLEMENTATION_MARKER = "melo-realtime-audio-native-1.0.1";
	private const val SAMPLE_RATE = 16000;
	/**
	 * At 16000 samples per second and 2 bytes per sample, 1280 bytes is 640 samples, which is 40
	 * ms of audio.
	 */
	private const val FRAME_BYTES = 1280;
	private val mainHandler = Handler(Looper.getMainLooper());
	// Each session owns one generation value; any change invalidates the running session.
	private val generation = AtomicLong(0L);
	private val running = AtomicBoolean(false);

	@Volatile private var recorder: AudioRecord? = null;
	@Volatile private var worker: Thread? = null;

	@JvmStatic
	fun isAvailable(): Boolean {
		return true;
	}

	@JvmStatic
	fun start(
		maxDurationMs: Number,
		onStart: () -> Unit,
		onFrame: (String, Double) -> Unit,
		onError: (String) -> Unit
	): Unit {
		// Bumps generation and clears the recorder so an earlier worker loop sees it is no longer
		// current and exits.
		cancel();
		val currentGeneration = generation.incrementAndGet();
		val context = UTSAndroid.getAppContext();
		// The early failure returns leave the new generation in place with no recorder, so nothing
		// is left running.
		if (context == null || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)) {
			dispatch {
				onError("microphone permission required");
			}
			return;
		}
		val minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (minBufferSize <= 0) {
			dispatch {
				onError("native realtime audio unavailable");
			}
			return;
		}
		try {
			val nextRecorder = AudioRecord(
				MediaRecorder.AudioSource.VOICE_RECOGNITION,
				SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT,
				Math.max(minBufferSize * 2, FRAME_BYTES * 4)
			);
			if (nextRecorder.state != AudioRecord.STATE_INITIALIZED) {
				nextRecorder.release();
				dispatch {
					onError("native realtime audio unavailable");
				}
				return;
			}
			// Recorder and running are set before recording and before the thread starts, so
			// isCurrent already holds for onStart and the loop.
			recorder = nextRecorder;
			running.set(true);
			nextRecorder.startRecording();
			dispatch {
				if (!isCurrent(currentGeneration, nextRecorder)) {
					return@dispatch;
				}
				onStart();
			}
			// Clamp the session length to 800 ms .. 58 s.
			val maxDurationLimit = Math.max(800L, Math.min(58000L, maxDurationMs.toLong()));
			val thread = Thread {
				captureLoop(nextRecorder, currentGeneration, maxDurationLimit, onFrame, onError);
			};
			thread.name = IMPLEMENTATION_MARKER;
			worker = thread;
			thread.start();
		} catch (exception: Throwable) {
			// The compare-and-set bumps only if nothing else already did, so a newer session's
			// generation is never overwritten.
			generation.compareAndSet(currentGeneration, currentGeneration + 1L);
			running.set(false);
			releaseRecorder();
			dispatch {
				onError("native realtime audio start failed");
			}
		}
	}

	private fun captureLoop(
		audioRecord: AudioRecord,
		currentGeneration: Long,
		maxDurationMs: Long,
		onFrame: (String, Double) -> Unit,
		onError: (String) -> Unit
	): Unit {
		val startedAt = System.currentTimeMillis();
		// A 4096-byte read can hold several frames; the leftover bytes stay in frame across reads
		// through frameOffset.
		val readBuffer = ByteArray(Math.max(FRAME_BYTES, 4096));
		val frame = ByteArray(FRAME_BYTES);
		var frameOffset = 0;
		try {
			while (isCurrent(currentGeneration, audioRecord) && System.currentTimeMillis() - startedAt < maxDurationMs) {
				val read = audioRecord.read(readBuffer, 0, readBuffer.size);
				// A negative result is an AudioRecord error code; a zero-byte read just loops
				// again.
				if (read < 0) {
					throw IllegalStateException("audio read failed");
				}
				// Split the read data into fixed-size frames.
				var readOffset = 0;
				while (readOffset < read && isCurrent(currentGeneration, audioRecord)) {
					// Example: with frameOffset 1000 and 4096 bytes read, the copies are 280,
					// 1280, 1280 and 1256 bytes, so two frames are sent (the first finished, the
					// second whole) and 1256 bytes wait.
					val copySize = Math.min(FRAME_BYTES - frameOffset, read - readOffset);
					System.arraycopy(readBuffer, readOffset, frame, frameOffset, copySize);
					frameOffset += copySize;
					readOffset += copySize;
					if (frameOffset == FRAME_BYTES) {
						// The frame array is reused, so the string and level are computed now and
						// the posted lambda captures only those values.
						val audioBase64 = Base64.encodeToString(frame, Base64.NO_WRAP);
						val amplitude = calculateLevel(frame);
						dispatch {
							if (!isCurrent(currentGeneration, audioRecord)) {
								return@dispatch;
							}
							onFrame(audioBase64, amplitude);
						}
						// Leftover bytes short of a full frame are never sent when the loop ends.
						frameOffset = 0;
					}
				}
			}
		} catch (exception: Throwable) {
			// An error is reported only if this session was still current and this thread won the
			// generation bump, so stop or cancel never produce an error callback.
			if (invalidateIfCurrent(currentGeneration, audioRecord)) {
				dispatch {
					onError("native realtime audio read failed");
				}
			}
		} finally {
			finishSession(currentGeneration, audioRecord);
		}
	}

	// RMS of the 16-bit little-endian samples, scaled and capped at 1.0.
	private fun calculateLevel(frame: ByteArray): Double {
		var sum = 0.0;
		var index = 0;
		while (index + 1 < frame.size) {
			val low = frame[index].toInt() and 0xff;
			val high = frame[index + 1].toInt();
			// toShort keeps the low 16 bits as a signed sample, and dividing by 32768 maps it into
			// -1 to just under 1.
			val sample = ((high shl 8) or low).toShort().toDouble() / 32768.0;
			sum = sum + sample * sample;
			index = index + 2;
		}
		// Example: a frame of constant 0.1 full-scale samples gives RMS 0.1 and level 0.45; any
		// RMS above about 0.222 caps at 1.0.
		return Math.min(1.0, Math.sqrt(sum / (frame.size / 2)) * 4.5);
	}

	@JvmStatic
	fun stop(
		onSuccess: () -> Unit,
		onError: (String) -> Unit
	): Unit {
		try {
			// The worker is not joined; its loop sees the new generation and exits, then
			// finishSession releases the same object again, with errors inside the release
			// swallowed.
			generation.incrementAndGet();
			running.set(false);
			releaseRecorder();
			// Success is posted even when no session was running.
			dispatch(onSuccess);
		} catch (exception: Throwable) {
			dispatch {
				onError("native realtime audio stop failed");
			}
		}
	}

	@JvmStatic
	fun cancel(): Unit {
		generation.incrementAndGet();
		running.set(false);
		releaseRecorder();
	}

	private fun isCurrent(
		currentGeneration: Long,
		audioRecord: AudioRecord
	): Boolean {
		return running.get() && generation.get() == currentGeneration && recorder == audioRecord;
	}

	private fun invalidateIfCurrent(
		currentGeneration: Long,
		audioRecord: AudioRecord
	): Boolean {
		if (!isCurrent(currentGeneration, audioRecord)) {
			return false;
		}
		// Only one of several racing invalidators can win this compare-and-set.
		if (!generation.compareAndSet(currentGeneration, currentGeneration + 1L)) {
			return false;
		}
		running.set(false);
		return true;
	}

	private fun finishSession(
		currentGeneration: Long,
		audioRecord: AudioRecord
	): Unit {
		if (generation.compareAndSet(currentGeneration, currentGeneration + 1L)) {
			running.set(false);
		}
		releaseRecorder(audioRecord);
	}

	/**
	 * Synchronized so releases from the main thread and the worker do not interleave. Given a
	 * target, it clears the recorder field only if it still holds that object, so an old worker
	 * cannot clear a newer session's recorder.
	 */
	@Synchronized
	private fun releaseRecorder(target: AudioRecord? = null): Unit {
		val current = target ?: recorder;
		if (recorder == current) {
			recorder = null;
		}
		if (current != null) {
			try {
				if (current.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
					current.stop();
				}
			} catch (_: Throwable) {
			}
			try {
				current.release();
			} catch (_: Throwable) {
			}
		}
		// The worker field is cleared on a plain release, or when the worker thread itself
		// finishes.
		if (target == null || worker == Thread.currentThread()) {
			worker = null;
		}
	}

	private fun dispatch(action: () -> Unit): Unit {
		// Every callback runs on the main thread in the order it was posted.
		mainHandler.post { action() };
	}
}
