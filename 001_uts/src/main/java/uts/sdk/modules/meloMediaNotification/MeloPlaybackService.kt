/*
 * Runs a Media3 session service that owns one ExoPlayer, publishes it through a MediaSession, and
 * draws its own five-button media notification. onCreate builds the player, hooks the sleep timer
 * and a transition listener to the raw ExoPlayer, then wraps it so controllers always see
 * previous/next. Favorite and lyrics reach MeloPlayerBridge by two routes: custom session
 * commands, and notification PendingIntents handled in onStartCommand. The companion keeps
 * @Volatile static state: the running instance and the favorite/lyrics flags, whose setters
 * rebuild the buttons on that instance. onDestroy clears the session reference, releases the
 * session and then the player, and unregisters only its own instance.
 */
package uts.sdk.modules.meloMediaNotification

import android.app.ActivityOptions
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.CommandButton
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaNotification
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionCommands
import androidx.media3.session.SessionResult
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class MeloPlaybackService : MediaSessionService() {

    private val logTag: String = "MeloPlaybackService"

    /**
     * Set once in onCreate and nulled at the start of teardown in onDestroy, so companion lookups
     * see null instead of a released session.
     */
    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        // Registered before the session exists; refreshMediaButtons uses mediaSession?., so flag
        // setters called before the session is built only store the flag.
        activeService = this
        Log.d(logTag, "onCreate")

        // Replaces the default notification layout with the fixed button row and action wiring
        // defined in MeloMediaNotificationProvider.
        setMediaNotificationProvider(MeloMediaNotificationProvider())

        // The true flag passed to setAudioAttributes lets ExoPlayer manage audio focus itself, and
        // the noisy handling pauses playback when audio output becomes noisy, such as when
        // headphones are unplugged.
        val audioAttributes = AudioAttributes.Builder()
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .setUsage(C.USAGE_MEDIA)
            .build()
        val basePlayer = ExoPlayer.Builder(this)
            .setAudioAttributes(audioAttributes, true)
            .setHandleAudioBecomingNoisy(true)
            .build()
        // The sleep timer and listener attach to the bare ExoPlayer. The session gets the wrapper,
        // so only controllers see the forced previous/next commands.
        MeloSleepTimer.attach(basePlayer)
        basePlayer.addListener(PlayerListener(basePlayer))
        val player = SystemCommandPlayer(basePlayer)

        val sessionBuilder = MediaSession.Builder(this, player)
            .setId(MELO_SESSION_ID)
            .setCallback(object : MeloMediaSessionCallback() {
                override fun onConnect(
                    session: MediaSession,
                    controller: MediaSession.ControllerInfo
                ): MediaSession.ConnectionResult {
                    // Evaluated once per connection: granted commands and buttons are fixed at
                    // connect time, and onCustomCommand checks again on every call.
                    val hasPermission = canUseBusinessCommands(session, controller)
                    // Controllers without permission get only the default commands, so they
                    // neither see nor can send favorite or lyrics.
                    val sessionCommands = MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon().apply {
                        if (hasPermission) {
                            add(favoriteCommand)
                            add(lyricsCommand)
                        }
                    }.build()
                    val builder = MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                        .setAvailableSessionCommands(sessionCommands)
                        .setAvailablePlayerCommands(MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS)
                    // Both the button preferences and the custom layout are set, from separately
                    // built but identical lists, so a controller reading either one gets the same
                    // two buttons.
                    if (hasPermission) {
                        builder
                            .setMediaButtonPreferences(buildCustomMediaButtons())
                            .setCustomLayout(buildCustomMediaButtons())
                    }
                    return builder.build()
                }

                override fun onCustomCommand(
                    session: MediaSession,
                    controller: MediaSession.ControllerInfo,
                    command: SessionCommand,
                    args: Bundle
                ): ListenableFuture<SessionResult> {
                    // A controller can send a custom command that was not granted, so permission
                    // is checked here again. Rejected calls are logged with the facts that decided
                    // them.
                    if (!canUseBusinessCommands(session, controller)) {
                        Log.w(
                            logTag,
                            "reject custom command=${command.customAction} package=${controller.packageName} trusted=${controller.isTrusted} notification=${session.isMediaNotificationController(controller)}"
                        )
                        return Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_PERMISSION_DENIED))
                    }
                    // Both known actions report success as soon as the bridge call returns. Any
                    // other action string is answered with NOT_SUPPORTED.
                    val resultCode = when (command.customAction) {
                        ACTION_FAVORITE -> {
                            MeloPlayerBridge.emitSystemFavoriteRequest()
                            SessionResult.RESULT_SUCCESS
                        }
                        ACTION_LYRICS -> {
                            // Without overlay permission, lyrics triggers a permission request
                            // instead of a lyrics request. onStartCommand repeats this branch for
                            // the notification path.
                            if (!MeloFloatingLyricsWindow.canShow(this@MeloPlaybackService)) {
                                MeloPlayerBridge.requestFloatingLyricsPermission()
                            } else {
                                MeloPlayerBridge.emitSystemLyricsRequest()
                            }
                            SessionResult.RESULT_SUCCESS
                        }
                        else -> SessionResult.RESULT_ERROR_NOT_SUPPORTED
                    }
                    return Futures.immediateFuture(SessionResult(resultCode))
                }

                // Items are accepted exactly as the controller sent them. Nothing is looked up or
                // rewritten; the copy is an immutable snapshot with the same index and position.
                override fun onSetMediaItems(
                    mediaSession: MediaSession,
                    controller: MediaSession.ControllerInfo,
                    mediaItems: MutableList<MediaItem>,
                    startIndex: Int,
                    startPositionMs: Long
                ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
                    return Futures.immediateFuture(
                        MediaSession.MediaItemsWithStartPosition(
                            ImmutableList.copyOf(mediaItems),
                            startIndex,
                            startPositionMs
                        )
                    )
                }

                // Resumption offers only the current item at its current position. For example, an
                // item at 42 s gives [item], index 0, 42000 ms. With no item, it gives an empty
                // list, INDEX_UNSET and TIME_UNSET.
                override fun onPlaybackResumption(
                    mediaSession: MediaSession,
                    controller: MediaSession.ControllerInfo
                ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
                    val currentPlayer = mediaSession.player
                    val currentItem = currentPlayer.currentMediaItem
                    val mediaItems = currentItem?.let { ImmutableList.of(it) } ?: ImmutableList.of()
                    val startIndex = if (currentItem != null) 0 else C.INDEX_UNSET
                    val startPositionMs = if (currentItem != null) {
                        // coerceAtLeast keeps a negative reported position from becoming the
                        // resume point.
                        currentPlayer.currentPosition.coerceAtLeast(0L)
                    } else {
                        C.TIME_UNSET
                    }
                    return Futures.immediateFuture(
                        MediaSession.MediaItemsWithStartPosition(
                            mediaItems,
                            startIndex,
                            startPositionMs
                        )
                    )
                }
            })

        // The session activity is set only when the package has a launch intent; otherwise the
        // session is built without one.
        createSessionActivity()?.let { sessionActivity ->
            sessionBuilder.setSessionActivity(sessionActivity)
        }
        mediaSession = sessionBuilder.build()
        // Session-wide preferences use the same favorite/lyrics buttons that permitted controllers
        // receive in onConnect.
        mediaSession?.setMediaButtonPreferences(buildCustomMediaButtons())
        mediaSession?.setCustomLayout(buildCustomMediaButtons())
    }

    /**
     * Every controller gets the same single session. This returns null once onDestroy has cleared
     * it.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        return mediaSession
    }

    /**
     * Receives the favorite and lyrics PendingIntents built by
     * createNotificationServicePendingIntent. Every other intent, including null, goes to the base
     * class.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_FAVORITE -> {
                Log.d(logTag, "notification action: favorite")
                MeloPlayerBridge.emitSystemFavoriteRequest()
                // START_NOT_STICKY: after handling a one-off notification tap, the system need not
                // recreate the service to redeliver it.
                return START_NOT_STICKY
            }
            ACTION_LYRICS -> {
                Log.d(logTag, "notification action: lyrics")
                if (!MeloFloatingLyricsWindow.canShow(this)) {
                    MeloPlayerBridge.requestFloatingLyricsPermission()
                } else {
                    MeloPlayerBridge.emitSystemLyricsRequest()
                }
                return START_NOT_STICKY
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Runs while activeService still points here, so setLyricsActive(false) rebuilds the buttons
     * on the live session before it is released.
     */
    override fun onDestroy() {
        Log.d(logTag, "onDestroy")
        MeloSleepTimer.detach()
        MeloFloatingLyricsWindow.hide()
        setLyricsActive(false)
        // The field is cleared before anything is released, so playbackErrorFor and
        // refreshMediaButtons cannot reach a half-torn-down session.
        val session = mediaSession
        mediaSession = null
        if (session != null) {
            val player = session.player
            // The session is released before the player it wraps. The player reference was read
            // from the session first, because it is no longer reachable afterwards.
            session.release()
            player.release()
        }
        // Identity check: if a newer instance has already registered itself, this one must not
        // clear it.
        if (activeService === this) {
            activeService = null
        }
        super.onDestroy()
    }

    /**
     * Builds the notification's actions itself. It takes its button list from the service and
     * chooses which of them appear in the compact view.
     */
    private inner class MeloMediaNotificationProvider : DefaultMediaNotificationProvider(this@MeloPlaybackService) {
        override fun getMediaButtons(
            mediaSession: MediaSession,
            playerCommands: Player.Commands,
            customLayout: ImmutableList<CommandButton>,
            showPauseButton: Boolean
        ): ImmutableList<CommandButton> {
            // The suggested customLayout and playerCommands are ignored. The notification always
            // gets favorite, previous, play/pause, next, lyrics, in that order.
            val buttons = buildNotificationMediaButtons(showPauseButton)
            return ImmutableList.copyOf(buttons)
        }

        override fun addNotificationActions(
            mediaSession: MediaSession,
            mediaButtons: ImmutableList<CommandButton>,
            builder: NotificationCompat.Builder,
            actionFactory: MediaNotification.ActionFactory
        ): IntArray {
            // compactBySlot holds up to three button indices for the compact view, with -1 meaning
            // empty. fallbackBySlot collects back/central/forward buttons for when no button
            // carries an explicit index.
            val compactBySlot = IntArray(3) { -1 }
            val fallbackBySlot = IntArray(3) { -1 }
            var hasExplicitCompactIndex = false
            // Read once per notification build: the lyrics action keeps pointing at the permission
            // screen until the notification is rebuilt after permission is granted.
            val canShowOverlay = MeloFloatingLyricsWindow.canShow(this@MeloPlaybackService)
            for (index in 0 until mediaButtons.size) {
                val button = mediaButtons[index]
                val action = button.sessionCommand?.customAction
                // Favorite and lyrics go through the service so they work without a controller connection
                if (!canShowOverlay && action == ACTION_LYRICS) {
                    // With no overlay permission, the lyrics action opens the permission activity
                    // directly instead of asking the service.
                    builder.addAction(
                        NotificationCompat.Action.Builder(
                            button.iconResId,
                            button.displayName,
                            createOverlayPermissionPendingIntent()
                        ).build()
                    )
                } else if (action == ACTION_FAVORITE || action == ACTION_LYRICS) {
                    builder.addAction(
                        NotificationCompat.Action.Builder(
                            button.iconResId,
                            button.displayName,
                            createNotificationServicePendingIntent(
                                action,
                                if (action == ACTION_FAVORITE) {
                                    // Separate request codes keep the favorite and lyrics service
                                    // PendingIntents apart.
                                    REQUEST_FAVORITE_FROM_NOTIFICATION
                                } else {
                                    REQUEST_LYRICS_FROM_NOTIFICATION
                                }
                            )
                        ).build()
                    )
                } else {
                    // Every other button becomes a standard media action bound to its player
                    // command.
                    builder.addAction(
                        actionFactory.createMediaAction(
                            mediaSession,
                            IconCompat.createWithResource(this@MeloPlaybackService, button.iconResId),
                            button.displayName,
                            button.playerCommand
                        )
                    )
                }
                // With the fixed list (favorite 0, previous 1, play/pause 2, next 3, lyrics 4),
                // the extras 0, 1 and 2 give compactBySlot = [1, 2, 3].
                val compactSlot = button.extras.getInt(DefaultMediaNotificationProvider.COMMAND_KEY_COMPACT_VIEW_INDEX, -1)
                if (compactSlot in 0..2) {
                    compactBySlot[compactSlot] = index
                    hasExplicitCompactIndex = true
                } else if (!button.slots.isEmpty()) {
                    when (button.slots[0]) {
                        CommandButton.SLOT_BACK -> fallbackBySlot[0] = index
                        CommandButton.SLOT_CENTRAL -> fallbackBySlot[1] = index
                        CommandButton.SLOT_FORWARD -> fallbackBySlot[2] = index
                    }
                }
            }
            // Without explicit compact indices, use the back/central/forward slots in that order
            if (!hasExplicitCompactIndex) {
                // Found entries are packed to the front in back, central, forward order. For
                // example, with only central and forward present, the result is [central, forward,
                // -1].
                var insertAt = 0
                for (slot in fallbackBySlot) {
                    if (slot != -1) {
                        compactBySlot[insertAt++] = slot
                    }
                }
            }
            // Only the leading filled entries are returned. For example, [1, -1, 3] yields [1],
            // and an array that starts with -1 yields an empty compact view.
            return compactBySlot.takeWhile { it != -1 }.toIntArray()
        }
    }

    /**
     * Hands automatic transitions of the ExoPlayer itself to the bridge, which reports the
     * finished track as completed.
     */
    private class PlayerListener(private val player: ExoPlayer) : MeloPlayerListener() {
        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int
        ) {
            // Only automatic advances are forwarded. Seeks, removals and other discontinuity
            // reasons are not reported to the bridge.
            if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
                MeloPlayerBridge.onNaturalTransition(player, oldPosition, newPosition)
            }
        }
    }

    // Always reports previous/next commands as available so system controls show them
    private class SystemCommandPlayer(player: Player) : ForwardingPlayer(player) {
        /**
         * Answers true even on the first or last item, so system controls keep their previous/next
         * buttons enabled.
         */
        override fun isCommandAvailable(command: Int): Boolean {
            return when (command) {
                Player.COMMAND_SEEK_TO_PREVIOUS,
                Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
                Player.COMMAND_SEEK_TO_NEXT,
                Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM -> true
                else -> super.isCommandAvailable(command)
            }
        }

        /**
         * Both overrides must agree: controllers may ask about single commands or read the whole
         * set.
         */
        override fun getAvailableCommands(): Player.Commands {
            return super.getAvailableCommands().buildUpon()
                .add(Player.COMMAND_SEEK_TO_PREVIOUS)
                .add(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                .add(Player.COMMAND_SEEK_TO_NEXT)
                .add(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                .build()
        }

        /**
         * Instead of the default behaviour, which can restart the current item, this only moves to
         * an earlier item and does nothing on the first one. It applies to controllers that send
         * seekToPrevious rather than the notification's previous-item command.
         */
        override fun seekToPrevious() {
            if (hasPreviousMediaItem()) {
                seekToPreviousMediaItem()
            }
        }
    }

    companion object {
        private const val MELO_SESSION_ID = "melo_media_session"
        private const val ACTION_FAVORITE = "melo.action.FAVORITE"
        private const val ACTION_LYRICS = "melo.action.LYRICS"
        /**
         * Each notification PendingIntent gets its own request code, so FLAG_UPDATE_CURRENT on one
         * does not update another.
         */
        private const val REQUEST_OVERLAY_FROM_NOTIFICATION = 5202
        private const val REQUEST_FAVORITE_FROM_NOTIFICATION = 5203
        private const val REQUEST_LYRICS_FROM_NOTIFICATION = 5204
        /**
         * Shared command instances: the same objects are granted in onConnect and attached to the
         * buttons.
         */
        private val favoriteCommand = SessionCommand(ACTION_FAVORITE, Bundle.EMPTY)
        private val lyricsCommand = SessionCommand(ACTION_LYRICS, Bundle.EMPTY)

        @Volatile
        private var activeService: MeloPlaybackService? = null

        @Volatile
        private var favoriteActive: Boolean = false

        @Volatile
        private var lyricsActive: Boolean = false

        /**
         * Stores the flag, then rebuilds the buttons if a service is running. With no running
         * service, the flag waits for the next button build.
         */
        @JvmStatic
        fun setFavoriteActive(active: Boolean) {
            favoriteActive = active
            activeService?.refreshMediaButtons()
        }

        @JvmStatic
        fun setLyricsActive(active: Boolean) {
            // onDestroy calls this with false, so the next service instance starts with the lyrics
            // icon off.
            lyricsActive = active
            activeService?.refreshMediaButtons()
        }

        /**
         * Returns the player's error only when the current item's mediaId equals trackId. Returns
         * null when there is no service, session or current item, on a mismatch, or if any step
         * throws.
         */
        fun playbackErrorFor(trackId: String): PlaybackException? {
            return try {
                val service = activeService ?: return null
                val session = service.mediaSession ?: return null
                val player = session.player
                val currentMedia = player.currentMediaItem ?: return null
                if (currentMedia.mediaId == trackId) {
                    player.playerError
                } else {
                    null
                }
            } catch (_: Throwable) {
                null
            }
        }
    }

    /**
     * Pushes freshly built favorite/lyrics buttons to the session; without a session it does
     * nothing.
     */
    private fun refreshMediaButtons() {
        val buttons = buildCustomMediaButtons()
        mediaSession?.setMediaButtonPreferences(buttons)
        mediaSession?.setCustomLayout(buttons)
    }

    /**
     * Permission holds for this app's own package, for controllers the platform reports as
     * trusted, or for the session's media notification controller; any one is enough.
     */
    private fun canUseBusinessCommands(
        session: MediaSession,
        controller: MediaSession.ControllerInfo
    ): Boolean {
        return controller.packageName == packageName ||
            controller.isTrusted ||
            session.isMediaNotificationController(controller)
    }

    /**
     * Returns null when the package has no launch activity. CLEAR_TOP with SINGLE_TOP brings back
     * an existing instance instead of stacking a new one.
     */
    private fun createSessionActivity(): PendingIntent? {
        val intent = packageManager.getLaunchIntentForPackage(packageName) ?: return null
        intent.addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
        // FLAG_IMMUTABLE is added only from API 23, the first level that defines it.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        return PendingIntent.getActivity(this, 0, intent, flags)
    }

    /**
     * Only favorite and lyrics are advertised as custom buttons; transport controls come from
     * player commands.
     */
    private fun buildCustomMediaButtons(): List<CommandButton> {
        return listOf(
            buildFavoriteButton(),
            buildLyricsButton()
        )
    }

    /**
     * showPauseButton decides only the icon and label of the central button.
     */
    private fun buildNotificationMediaButtons(showPauseButton: Boolean): List<CommandButton> {
        return listOf(
            buildFavoriteButton(),
            buildPreviousButton(),
            buildPlayPauseButton(showPauseButton),
            buildNextButton(),
            buildLyricsButton()
        )
    }

    /**
     * Icon and label both follow favoriteActive, and the button sits in the secondary back slot,
     * so the compact view never picks it.
     */
    private fun buildFavoriteButton(): CommandButton {
        val icon = if (favoriteActive) CommandButton.ICON_HEART_FILLED else CommandButton.ICON_HEART_UNFILLED
        val label = meloPlayerText(this, if (favoriteActive) "liked" else "like")
        return CommandButton.Builder(icon)
            .setSessionCommand(favoriteCommand)
            .setDisplayName(label)
            .setSlots(CommandButton.SLOT_BACK_SECONDARY)
            .build()
    }

    /**
     * Compact index 0, and the back slot for fallback ordering.
     */
    private fun buildPreviousButton(): CommandButton {
        return CommandButton.Builder(CommandButton.ICON_PREVIOUS)
            .setPlayerCommand(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
            .setDisplayName(meloPlayerText(this, "previous_track"))
            .setSlots(CommandButton.SLOT_BACK)
            .setExtras(compactViewExtras(0))
            .build()
    }

    /**
     * One player command, COMMAND_PLAY_PAUSE, handles both states; compact index 1 places it in
     * the middle.
     */
    private fun buildPlayPauseButton(showPauseButton: Boolean): CommandButton {
        val icon = if (showPauseButton) CommandButton.ICON_PAUSE else CommandButton.ICON_PLAY
        val label = meloPlayerText(this, if (showPauseButton) "pause" else "play")
        return CommandButton.Builder(icon)
            .setPlayerCommand(Player.COMMAND_PLAY_PAUSE)
            .setDisplayName(label)
            .setSlots(CommandButton.SLOT_CENTRAL)
            .setExtras(compactViewExtras(1))
            .build()
    }

    /**
     * Compact index 2, the last compact position.
     */
    private fun buildNextButton(): CommandButton {
        return CommandButton.Builder(CommandButton.ICON_NEXT)
            .setPlayerCommand(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
            .setDisplayName(meloPlayerText(this, "next_track"))
            .setSlots(CommandButton.SLOT_FORWARD)
            .setExtras(compactViewExtras(2))
            .build()
    }

    /**
     * The icon follows lyricsActive and the label stays fixed. The secondary forward slot keeps it
     * out of the compact view.
     */
    private fun buildLyricsButton(): CommandButton {
        val icon = if (lyricsActive) CommandButton.ICON_SUBTITLES else CommandButton.ICON_SUBTITLES_OFF
        return CommandButton.Builder(icon)
            .setSessionCommand(lyricsCommand)
            .setDisplayName(meloPlayerText(this, "lyrics"))
            .setSlots(CommandButton.SLOT_FORWARD_SECONDARY)
            .build()
    }

    /**
     * Carries the compact-view index that addNotificationActions reads back through the same key.
     */
    private fun compactViewExtras(index: Int): Bundle {
        return Bundle().apply {
            putInt(DefaultMediaNotificationProvider.COMMAND_KEY_COMPACT_VIEW_INDEX, index)
        }
    }

    /**
     * Opens the overlay permission activity. NEW_TASK is needed because it is started from a
     * notification, outside any task.
     */
    private fun createOverlayPermissionPendingIntent(): PendingIntent {
        val intent = Intent(this, OverlayPermissionActivity::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        // From API 34 the creator's options allow background activity start. On API 36 and above a
        // different mode value is passed.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            PendingIntent.getActivity(
                this,
                REQUEST_OVERLAY_FROM_NOTIFICATION,
                intent,
                flags,
                ActivityOptions.makeBasic()
                    .setPendingIntentCreatorBackgroundActivityStartMode(
                        if (Build.VERSION.SDK_INT >= 36) {
                            3
                        } else {
                            ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                        }
                    )
                    .toBundle()
            )
        } else {
            PendingIntent.getActivity(this, REQUEST_OVERLAY_FROM_NOTIFICATION, intent, flags)
        }
    }

    /**
     * Targets this service with the given action; onStartCommand routes it to the matching bridge
     * call.
     */
    private fun createNotificationServicePendingIntent(action: String?, requestCode: Int): PendingIntent {
        val intent = Intent(this, MeloPlaybackService::class.java).setAction(action)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        return PendingIntent.getService(this, requestCode, intent, flags)
    }
}
