/*
 * Both answers go to VideoCapturePermissionHelper.resolveDialogRequest with the same helper and
 * differ only in the flag: false on cancel, true on confirm.
 */
package com.ss.android.dypay.activity.permission

import com.ss.android.dypay.views.ConfirmDialog

/**
 * The camera dialog's answer: allow grants the pending request, deny denies it.
 */
class PermissionDialogListener(private val helper: VideoCapturePermissionHelper) : ConfirmDialog.DialogListener {
    override fun onCancel() {
        VideoCapturePermissionHelper.resolveDialogRequest(helper, false)
    }

    override fun onConfirm() {
        VideoCapturePermissionHelper.resolveDialogRequest(helper, true)
    }
}
