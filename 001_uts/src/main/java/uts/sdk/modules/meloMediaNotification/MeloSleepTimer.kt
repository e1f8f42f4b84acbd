/*
 * Runs one sleep timer on the main looper that pauses an attached ExoPlayer once a wall-clock
 * deadline passes. configure arms it from JSON, attach and detach bind the player and listener.
 * With finishTrack, expiry sets pauseAtEndOfMediaItems and emits "expired", then the listener
 * completes at the item's end. complete pauses and sends "finished", as JSON with the token, to
 * the listen callback.
 */
package uts.sdk.modules.meloMediaNotification

import android.os.Handler
import android.os.Looper
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import org.json.JSONObject

internal object MeloSleepTimer {
    private val handler = Handler(Looper.getMainLooper())
    private var player: ExoPlayer? = null
    /**
     * Compared with System.currentTimeMillis(); 0 means no timer is armed.
     */
    private var deadline = 0L
    private var token = ""
    private var finishTrack = false
    private var finishing = false
    private var callback: ((String) -> Unit)? = null

    private val expiry = Runnable { expire() }
    /**
     * Acts only while finishing; reaching STATE_ENDED or pausing at an item's end both count as
     * the track ending.
     */
    private val listener =
        object : MeloPlayerListener() {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (finishing && playbackState == Player.STATE_ENDED) complete()
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                if (finishing && !playWhenReady && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM) {
                    complete()
                }
            }
        }

    fun listen(listener: (String) -> Unit) {
        callback = listener
    }

    fun attach(next: ExoPlayer) {
        player = next
        next.addListener(listener)
        // Re-arms a deadline set before this player was attached.
        if (deadline > 0L) schedule()
    }

    fun detach() {
        player?.removeListener(listener)
        player = null
        handler.removeCallbacks(expiry)
        // A later attach will not re-arm a timer cleared here.
        deadline = 0L
        finishing = false
    }

    fun configure(json: String) {
        handler.post {
            val value = JSONObject(json)
            handler.removeCallbacks(expiry)
            // Drops a finish-track pause left by the previous timer; a missing or 0 deadlineMs
            // just cancels.
            player?.pauseAtEndOfMediaItems = false
            deadline = value.optLong("deadlineMs", 0L)
            token = value.optString("token", "")
            finishTrack = value.optBoolean("finishTrack", false)
            finishing = false
            if (deadline > 0L) schedule()
        }
    }

    private fun schedule() {
        // Only one expiry is ever queued, also when attach re-arms a timer that is already queued.
        handler.removeCallbacks(expiry)
        // Remaining time, clamped to 0; a deadline 10,000 ms ahead fires in 10 s.
        handler.postDelayed(expiry, (deadline - System.currentTimeMillis()).coerceAtLeast(0L))
    }

    private fun expire() {
        if (deadline <= 0L) return
        // The handler's clock can drift from wall-clock time, so an early run reschedules for the
        // remainder.
        if (System.currentTimeMillis() < deadline) {
            schedule()
            return
        }
        val value = player
        // Waits for the track end only while playing and not already ended; otherwise pauses at
        // once.
        if (finishTrack && value != null && value.playWhenReady && value.playbackState != Player.STATE_ENDED) {
            finishing = true
            value.pauseAtEndOfMediaItems = true
            // deadline stays set so complete can still run when the item ends.
            emit("expired")
            return
        }
        complete()
    }

    private fun complete() {
        // Makes complete run at most once per armed timer, even if both listener callbacks fire.
        if (deadline <= 0L) return
        deadline = 0L
        finishing = false
        player?.pause()
        player?.pauseAtEndOfMediaItems = false
        emit("finished")
    }

    private fun emit(event: String) {
        callback?.invoke(JSONObject().put("token", token).put("event", event).toString())
    }
}
