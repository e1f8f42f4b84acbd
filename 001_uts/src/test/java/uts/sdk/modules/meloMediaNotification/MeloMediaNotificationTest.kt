/*
 * Robolectric tests for the media playback module: the player bridge driven through its JS-facing
 * calls, the `MeloPlaybackService` media session and its notification, the notification and
 * overlay permission flows, floating lyrics, the sleep timer, and the separate preview player.
 * `setUp` clears the bridge's static context and binds the app to a freshly created service, so
 * the bridge's controller reaches that instance. State callbacks deliver JSON strings, which are
 * collected into `events`. `idle` and `await` advance the fake clock in 10 ms steps while real
 * loader threads run. `tearDown` releases both players before destroying the service and any
 * activities a test built.
 */
package uts.sdk.modules.meloMediaNotification

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.session.CommandButton
import androidx.media3.session.MediaSessionService
import com.sun.net.httpserver.HttpServer
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MeloMediaNotificationTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var service: ServiceController<MeloPlaybackService>
    /**
     * The player of the service's only session. `single()` fails if the service holds no session
     * or several.
     */
    private val player: Player get() = service.get().sessions.single().player
    private val events = mutableListOf<JSONObject>()
    /**
     * The first callback argument is a JSON string, which is parsed and appended in arrival order.
     */
    private val callback = UTSCallback { events.add(JSONObject(it[0] as String)); null }
    /**
     * Activities built by tests, kept so `tearDown` can stop and destroy them.
     */
    private val screens = mutableListOf<ActivityController<out Activity>>()

    @Before
    fun setUp() {
        // The bridge keeps the first application context for good; each test has a new application.
        MeloPlayerBridge::class.java.getDeclaredField("applicationContext").apply { isAccessible = true }.set(null, null)
        // `create()` runs `onCreate` only. The service is then made available through binding, not
        // started.
        service = Robolectric.buildService(MeloPlaybackService::class.java).create()
        // Any bind to this component receives the binder that the created service returns for the
        // media session interface, so the controller connects to this same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MeloPlaybackService::class.java),
            service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        )
    }

    @After
    fun tearDown() {
        // Both players are released before the service is destroyed. `idle { false }` then runs
        // all 300 steps (3 s of fake time) so release work can finish.
        releaseMeloPlayerByJs()
        releaseMeloPreviewAudioByJs()
        idle { false }
        service.destroy()
        // Stopped, so that the app's main-thread watchdog sees no started activity in later tests.
        screens.forEach { it.pause().stop().destroy() }
    }

    /** Steps the fake clock 10 ms at a time (the loader threads run between steps) until done. */
    private fun idle(steps: Int = 300, done: () -> Boolean): Boolean {
        repeat(steps) {
            // Advances fake time by 10 ms and runs whatever became due. The short real sleep lets
            // background loader threads make progress between steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return true
            Thread.sleep(1)
        }
        // The condition is checked once more after the last step, so a result reached exactly then
        // still counts.
        return done()
    }

    /**
     * The default of 1000 steps allows 10 s of fake time before the test fails.
     */
    private fun await(steps: Int = 1000, done: () -> Boolean) = assertTrue(idle(steps, done))

    /**
     * `optString` yields an empty string when an event has no reason, so such events never match.
     */
    private fun has(reason: String) = events.any { it.optString("reason") == reason }

    private fun last(reason: String) = events.last { it.optString("reason") == reason }

    /** A 16-bit mono PCM WAV of silence. */
    private fun wav(millis: Int): String {
        // 8000 Hz × 2 bytes per sample is 16 bytes per millisecond, so 1000 ms gives 16,000 data
        // bytes. A new ByteBuffer is zero-filled, which makes the samples silence.
        val data = 16 * millis
        val buffer = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data)
        // The file name includes the duration, so equal durations reuse the same path.
        return File(app.filesDir, "a$millis.wav").apply { writeBytes(buffer.array()) }.absolutePath
    }

    private fun queue(vararg urls: String, request: String? = null) = setMeloQueueByJs(MeloQueuePayloadJSONObject().apply {
        queueVersion = "q1"; currentIndex = 0; startPositionMs = 0; playWhenReady = true; requestId = request
        items = UTSArray<MeloQueueItem>().apply {
            // Track ids are "t0", "t1", … and titles are "Song 0", "Song 1", …, matching the
            // index-based assertions below.
            urls.forEachIndexed { i, url -> add(MeloQueueItem(id = "t$i", url = url, title = "Song $i", artist = "A")) }
        }
    })

    private fun startPlayer() {
        // The listener is registered before init, so both the "init" and "ready" events are
        // captured.
        onMeloPlayerStateChangeByJs(callback)
        initMeloPlayerByJs()
        await { has("ready") }
    }

    private fun playing() = getMeloStateByJs().state == "playing"

    private fun command(id: String) = MeloCommandOptionsJSONObject().apply { requestId = id }

    private fun seek(position: Number) = seekMeloPlayerByJs(MeloSeekOptionsJSONObject().apply { positionMs = position })

    @Test
    fun initReportsReadyAndReleaseResets() {
        startPlayer()
        assertEquals(listOf("init", "ready"), events.map { it.getString("reason") })
        assertEquals("ready", getMeloStateByJs().reason)
        assertEquals("idle", getMeloStateByJs().state)
        updateMeloNowPlayingInfoByJs(MeloNowPlayingInfoPayloadJSONObject().apply { title = "Song" })
        clearMeloNowPlayingInfoByJs()
        releaseMeloPlayerByJs()
        idle { false }
        assertEquals("release", getMeloStateByJs().reason)
        // The connected controller is released, so its binding to the playback service ends.
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
    }

    @Test
    fun queuePlaysThroughTransportCommands() {
        startPlayer()
        val path = wav(1000)
        queue("file://$path", path, request = "r1")
        await { events.any { it.optString("eventType") == "track_completed" } }
        val completed = events.first { it.optString("eventType") == "track_completed" }
        assertEquals("t0", completed.getString("trackId"))
        assertEquals("natural_completion", completed.getString("reason"))
        assertTrue(events.any { it.optString("eventType") == "progress" })
        // The request id passed with the queue is echoed on the first event that reports the
        // playing state.
        assertEquals("r1", events.first { it.optString("state") == "playing" }.getString("requestId"))

        pauseMeloPlayerByJs(command("p1"))
        await { !playing() }
        val state = getMeloStateByJs()
        assertEquals("p1", state.requestId)
        assertEquals(2, state.queueSize.toInt())
        // The title follows the current index, whichever track playback has reached.
        assertEquals("Song ${state.index}", state.title)
        seek(500)
        await { has("seeked") }
        assertEquals(500L, player.currentPosition)
        // A negative position is clamped to the start of the track.
        seek(-20)
        await { player.currentPosition == 0L }
        setMeloPlaybackRateByJs(MeloPlaybackRateOptionsJSONObject().apply { rate = 1.5 })
        setMeloPlaybackModeByJs(MeloPlaybackModeOptionsJSONObject().apply { mode = "loop" })
        // A rate of 1.5 reaches the player's speed, and mode "loop" maps to repeat-one.
        await { player.playbackParameters.speed == 1.5f && player.repeatMode == Player.REPEAT_MODE_ONE }

        val index = player.currentMediaItemIndex
        // With two tracks, moving next from 0 or previous from 1 always lands on the other track,
        // `1 - index`.
        if (index == 0) nextMeloPlayerByJs(null) else previousMeloPlayerByJs(null)
        await { playing() && getMeloStateByJs().index.toInt() == 1 - index }
        stopMeloPlayerByJs(command("s1"))
        await { has("stop") }
        // Stopping resets the position to 0 and clears `playWhenReady`.
        assertEquals(0L, player.currentPosition)
        assertFalse(player.playWhenReady)
    }

    @Test
    fun emptyQueueAndHttpErrorAreReported() {
        startPlayer()
        // An empty queue is reported as an error event with code `empty_queue`.
        queue()
        await { has("error") }
        assertEquals("empty_queue", last("error").getString("errorCode"))

        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A body length of -1 sends the 404 with no body, while keeping the content type that the
        // error details should carry.
        server.createContext("/") { it.responseHeaders.add("Content-Type", "text/plain"); it.sendResponseHeaders(404, -1); it.close() }
        server.start()
        try {
            queue("http://127.0.0.1:${server.address.port}/missing.wav")
            await { events.any { it.optString("errorKind") == "playback_error" } }
        } finally {
            server.stop(0)
        }
        val state = getMeloStateByJs()
        assertEquals("error", state.state)
        // The HTTP failure is exposed as the media library's bad-status error name, and the
        // details JSON includes the status and content type.
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", state.errorCode)
        val details = JSONObject(state.errorDetails!!)
        assertEquals(404, details.getInt("http_status"))
        assertEquals("text/plain", details.getString("content_type"))
    }

    @Test
    fun notificationHasButtonsAndForwardsRequests() {
        startPlayer()
        val path = wav(1000)
        queue(path, path)
        await { playing() }
        val notification = { shadowOf(service.get()).lastForegroundNotification }
        val titles = { notification().actions.map { it.title.toString() } }
        // Five notification actions in a fixed order. Pause appears because playback is running.
        await { titles() == listOf("Like", "Previous track", "Pause", "Next track", "Lyrics") }
        // The compact view shows actions 1 to 3: previous, pause and next.
        assertArrayEquals(intArrayOf(1, 2, 3), notification().extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS))

        setMeloFavoriteStateByJs(MeloFavoriteStateOptionsJSONObject().apply { liked = true; requestId = "f1" })
        // Setting the favourite state echoes the request id and relabels the first action "Liked".
        await { has("favorite_state") && titles()[0] == "Liked" }
        assertEquals("f1", last("favorite_state").getString("requestId"))
        val session = service.get().sessions.single()
        // The lyrics button is the second media button preference. Its icon switches to subtitles
        // on as soon as the lyrics button is set active, with no await in between.
        assertEquals(CommandButton.ICON_SUBTITLES_OFF, session.mediaButtonPreferences[1].icon)
        setMeloLyricsButtonActiveByJs(MeloLyricsButtonActiveOptionsJSONObject().apply { active = true })
        assertEquals(CommandButton.ICON_SUBTITLES, session.mediaButtonPreferences[1].icon)

        // Delivers the favourite action as a start command, the way a notification button would.
        service.withIntent(Intent(app, MeloPlaybackService::class.java).setAction("melo.action.FAVORITE")).startCommand(0, 1)
        await { has("favorite_request") }
        val request = last("favorite_request")
        assertEquals(player.currentMediaItem!!.mediaId, request.getString("requestedTrackId"))
        // The request names the track currently playing and carries a generated business id with a
        // fixed prefix.
        assertTrue(request.getString("businessRequestId").startsWith("favorite_request-"))
    }

    @Test
    fun notificationPermissionIsCheckedAndRequested() {
        // False until the notification permission is granted.
        assertFalse(areMeloNotificationsEnabledByJs())
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        // The app's launcher activity is built from its launch intent and tracked so `tearDown`
        // can stop it.
        val activity = Robolectric.buildActivity(type, launch).setup().also { screens.add(it) }.get()
        assertTrue(requestMeloNotificationPermissionByJs())
        val request = shadowOf(activity).lastRequestedPermission
        // The permission request is issued from that activity with request code 5101 and asks for
        // the notification permission only.
        assertEquals(5101, request.requestCode)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // After the grant, the same check returns true.
        assertTrue(areMeloNotificationsEnabledByJs())
    }

    private fun lyrics(value: String) = MeloFloatingLyricsOptionsJSONObject().apply { text = value }

    /**
     * Collects the text of every TextView in a view tree, depth first.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun floatingLyricsAskForPermissionThenShow() {
        startPlayer()
        assertFalse(canShowMeloFloatingLyricsByJs())
        // Without overlay permission, showing floating lyrics is refused and returns false.
        assertFalse(showMeloFloatingLyricsByJs(lyrics("Hello")))
        requestMeloFloatingLyricsPermissionByJs()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(OverlayPermissionActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(OverlayPermissionActivity::class.java, intent).setup().also { screens.add(it) }
        // The permission activity opens an alert dialog titled "Floating lyrics".
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Floating lyrics", shadowOf(dialog).title)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // One 10 ms step lets the click start the settings activity.
        idle(1) { false }
        val settings = shadowOf(screen.get()).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.action)
        // The settings screen is opened for this package only, through a `package:` URI.
        assertEquals("package:${app.packageName}", settings.dataString)
        ShadowSettings.setCanDrawOverlays(true)
        // Pausing and resuming the screen after the grant simulates returning from settings. The
        // activity then emits a lyrics request and finishes itself.
        screen.pause().resume()
        await { has("lyrics_request") }
        assertTrue(screen.get().isFinishing)

        assertTrue(showMeloFloatingLyricsByJs(lyrics("Hello")))
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        // Only views added with the application overlay window type count as floating lyrics.
        val overlay = { windows.views.filter { (it.layoutParams as WindowManager.LayoutParams).type == TYPE_APPLICATION_OVERLAY } }
        assertTrue(texts(overlay().single()).contains("Hello"))
        updateMeloFloatingLyricsByJs(lyrics(" "))
        // Blank lyrics are displayed as "Instrumental".
        assertTrue(texts(overlay().single()).contains("Instrumental"))
        hideMeloFloatingLyricsByJs()
        assertTrue(overlay().isEmpty())
    }

    @Test
    fun sleepTimerPausesNowOrAtTrackEnd() {
        startPlayer()
        val timer = mutableListOf<String>()
        onMeloSleepTimerEventByJs(UTSCallback { timer.add(it[0] as String); null })
        fun set(delay: Long, finish: Boolean, id: String) = setMeloSleepTimerByJs(MeloSleepTimerOptionsJSONObject().apply {
            // The deadline is an absolute wall-clock time in milliseconds. The token is echoed in
            // every timer event.
            deadlineMs = System.currentTimeMillis() + delay; finishTrack = finish; token = id
        })
        val path = wav(1000)
        queue(path, path)
        await { playing() }
        set(200, false, "a")
        // Without finish-track, a 200 ms timer pauses directly and reports only "finished".
        await { timer.isNotEmpty() }
        assertEquals(listOf("""{"token":"a","event":"finished"}"""), timer)
        assertFalse(player.playWhenReady)

        playMeloPlayerByJs(null)
        await { playing() }
        set(0, true, "b")
        // With finish-track, the deadline passes at once and "expired" is sent. Playback then runs
        // on to the end of the track before "finished" follows, making three events in all.
        await { timer.size == 3 }
        assertEquals(listOf("""{"token":"b","event":"expired"}""", """{"token":"b","event":"finished"}"""), timer.drop(1))
        assertFalse(player.playWhenReady)
    }

    @Test
    fun previewAudioLoadsPlaysSeeksAndStops() {
        val preview = mutableListOf<JSONObject>()
        onMeloPreviewAudioStateChangeByJs(UTSCallback { preview.add(JSONObject(it[0] as String)); null })
        fun seen(reason: String) = preview.lastOrNull { it.getString("reason") == reason }
        fun load(source: String) = loadMeloPreviewAudioByJs(MeloPreviewAudioPayloadJSONObject().apply { id = "p1"; url = source })
        // An empty URL is rejected with the code `empty_url`.
        load("")
        await { seen("error") != null }
        assertEquals("empty_url", seen("error")!!.getString("errorCode"))

        load(wav(1000))
        await { seen("canplay") != null }
        // Loading alone does not start playback, and the reported duration matches the one-second
        // WAV.
        assertFalse(seen("canplay")!!.getBoolean("isPlaying"))
        assertEquals(1000, seen("canplay")!!.getInt("durationMs"))
        playMeloPreviewAudioByJs()
        await { seen("ended") != null }
        // The "play" event reports `isPlaying` as true, and playback then runs to "ended".
        assertTrue(seen("play")!!.getBoolean("isPlaying"))
        // Seeking is accepted even after the clip has ended, and the position is reported back.
        seekMeloPreviewAudioByJs(MeloSeekOptionsJSONObject().apply { positionMs = 400 })
        await { seen("seeked") != null }
        assertEquals(400, seen("seeked")!!.getInt("positionMs"))
        pauseMeloPreviewAudioByJs()
        stopMeloPreviewAudioByJs()
        await { seen("stop") != null }
        assertEquals("idle", seen("stop")!!.getString("state"))
        // The state getter returns a JSON string whose reason is that of the last change, "stop".
        // A "get_state" event is then delivered to the listener.
        assertEquals("stop", JSONObject(getMeloPreviewAudioStateByJs()).getString("reason"))
        await { seen("get_state") != null }
        releaseMeloPreviewAudioByJs()
        idle { false }
        // After release, the state reason becomes "release".
        assertEquals("release", JSONObject(getMeloPreviewAudioStateByJs()).getString("reason"))
    }
}
