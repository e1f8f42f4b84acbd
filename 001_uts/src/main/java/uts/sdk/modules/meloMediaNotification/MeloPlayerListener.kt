package uts.sdk.modules.meloMediaNotification

import androidx.media3.common.Player

/**
 * Base player listener; Player.Listener's own defaults do nothing, so subclasses override only
 * the events they handle.
 */
abstract class MeloPlayerListener : Player.Listener
