/*
 * Answers a WebView's camera permission request in one of two ways: it grants it at once, or it
 * holds it while a non-cancelable confirmation dialog is shown. The dialog's answer is later
 * applied through resolveDialogRequest. Only one request is held at a time, in dialogRequest.
 * Opening a new dialog, or calling dismissDialog, first denies the request still held, so an
 * earlier request is not left unanswered. PermissionDialogListener is handed this helper so it can
 * reach that held request.
 */
package com.ss.android.dypay.activity.permission

import android.annotation.TargetApi
import android.app.Activity
import android.os.Build
import android.webkit.PermissionRequest
import com.ss.android.dypay.R
import com.ss.android.dypay.views.ConfirmDialog
import kotlin.jvm.JvmStatic

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class VideoCapturePermissionHelper(
  val activity: Activity,
  private val shouldShowPermissionDialog: () -> Boolean
) {

  var pendingRequest: PermissionRequest? = null
  private var dialogRequest: PermissionRequest? = null
  private var permissionDialog: ConfirmDialog? = null

  fun requestsVideoCapture(request: PermissionRequest): Boolean {
    // A request with null resources counts as not asking for video capture.
    return request.resources?.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) == true
  }

  fun dismissDialog() {
    // The field is cleared before deny, so the same request cannot be answered twice through this
    // helper.
    val previousRequest = dialogRequest
    dialogRequest = null
    permissionDialog?.dismiss()
    permissionDialog = null
    previousRequest?.deny()
  }

  // Asks the user before granting video capture; grants directly when no confirmation is needed
  fun handleRequest(request: PermissionRequest, needConfirm: Boolean) {
    // If either flag is false, the camera is granted without asking the user.
    if (needConfirm && shouldShowPermissionDialog()) {
      dismissDialog()
      // A finishing activity cannot show the dialog, so the request is denied instead.
      if (activity.isFinishing) {
        request.deny()
      } else {
        dialogRequest = request
        permissionDialog =
          ConfirmDialog(
            activity,
            PermissionDialogListener(this),
            activity.getString(
              R.string.dypay_ask_permission_video_capture,
              request.origin.toString()
            ),
            activity.getString(R.string.dypay_deny),
            activity.getString(R.string.dypay_allow)
          ).apply {
            setCancelable(false)
            show()
          }
      }
    } else {
      request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
    }
  }

  companion object {
    // Applies the user's choice from the permission dialog to the request it was shown for
    @JvmStatic
    fun resolveDialogRequest(
      helper: VideoCapturePermissionHelper,
      granted: Boolean
    ) {
      with(helper) {
        // The held request is taken and cleared before it is answered, so a second call finds
        // nothing to grant or deny.
        val previousRequest = dialogRequest
        dialogRequest = null
        permissionDialog = null
        if (granted) {
          previousRequest?.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        } else {
          previousRequest?.deny()
        }
      }
    }
  }
}
