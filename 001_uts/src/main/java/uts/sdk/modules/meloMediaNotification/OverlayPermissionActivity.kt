/*
 * Asks for the overlay permission checked by MeloFloatingLyricsWindow.canShow, offering to open
 * the system overlay settings. If canShow holds at create or after returning from settings, it
 * calls MeloPlayerBridge.emitSystemLyricsRequest once and finishes. Cancelling, a failed settings
 * launch or a permission still missing after the rechecks also finish it.
 */
package uts.sdk.modules.meloMediaNotification

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log

internal class OverlayPermissionActivity : Activity() {
    companion object {
        private const val TAG = "MeloOverlayPerm"
        /**
         * Index 0 is unused as a delay because attempt 0 runs directly; later checks follow after
         * 180, 450 and 900 ms.
         */
        private val PERMISSION_RECHECK_DELAYS_MS = longArrayOf(0L, 180L, 450L, 900L)
    }
    /**
     * Set only by the settings button, so onResume rechecks once per trip to settings and not on
     * the first resume.
     */
    private var openedSettings = false
    /**
     * Keeps the lyrics request to a single emit even if several checks pass.
     */
    private var lyricsRequestEmitted = false
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (MeloFloatingLyricsWindow.canShow(this)) {
            emitLyricsRequestOnce()
            finish()
            return
        }

        showPermissionDialog()
    }

    override fun onResume() {
        super.onResume()
        if (!openedSettings) return

        openedSettings = false
        recheckPermissionAfterReturn(0)
    }

    override fun onDestroy() {
        // Drops pending rechecks so none run on a destroyed activity.
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun recheckPermissionAfterReturn(attempt: Int) {
        if (MeloFloatingLyricsWindow.canShow(this)) {
            emitLyricsRequestOnce()
            finish()
            return
        }

        // lastIndex is 3: checks run at about 0, 180, 630 and 1530 ms, and a fourth failure
        // finishes.
        if (attempt >= PERMISSION_RECHECK_DELAYS_MS.lastIndex) {
            Log.w(TAG, "overlay permission still unavailable after returning from settings")
            finish()
            return
        }

        mainHandler.postDelayed(
            { recheckPermissionAfterReturn(attempt + 1) },
            PERMISSION_RECHECK_DELAYS_MS[attempt + 1]
        )
    }

    private fun emitLyricsRequestOnce() {
        if (lyricsRequestEmitted) return
        lyricsRequestEmitted = true
        MeloPlayerBridge.emitSystemLyricsRequest()
    }

    private fun showPermissionDialog() {
        AlertDialog.Builder(this)
            .setTitle(meloPlayerText(this, "overlay_title"))
            .setMessage(meloPlayerText(this, "overlay_body"))
            .setPositiveButton(meloPlayerText(this, "open_settings")) { _, _ ->
                openedSettings = true
                // openedSettings is already true, so the resume after settings starts the
                // rechecks.
                openOverlaySettings()
            }
            .setNegativeButton(meloPlayerText(this, "cancel")) { _, _ ->
                finish()
            }
            .setOnCancelListener {
                finish()
            }
            .show()
    }

    private fun openOverlaySettings() {
        // The package URI opens the overlay page for this app.
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
        // Any failure finishes the activity, since no return from settings will trigger a recheck;
        // ActivityNotFoundException goes unlogged.
        runCatching { startActivity(intent) }.onFailure { error ->
            if (error !is ActivityNotFoundException) {
                Log.w(TAG, "open overlay settings failed", error)
            }
            finish()
        }
    }
}
