/*
 * Implements ConfirmDialog's listener; only cancel acts, closing the given page through
 * DyPayH5Activity.closeActivity, while confirm does nothing.
 */
package com.ss.android.dypay.activity

import com.ss.android.dypay.views.ConfirmDialog

/**
 * The H5 page's retain dialog: cancel leaves the page, confirm stays on it.
 */
class RetainDialogListener(private val h5: DyPayH5Activity) : ConfirmDialog.DialogListener {
    override fun onCancel() {
        DyPayH5Activity.closeActivity(h5)
    }

    override fun onConfirm() {}
}
