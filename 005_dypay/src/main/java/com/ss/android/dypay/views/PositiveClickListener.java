/*
 * Handles a click on a ConfirmDialog by calling onConfirm on the dialog's listener, then
 * dismissing the dialog.
 */
package com.ss.android.dypay.views;

import android.view.View;

public final class PositiveClickListener implements android.view.View.OnClickListener {
    @Override
    public final void onClick(View view) {
        // getDialogListener() must return non-null here, or the click throws before dismissing.
        this.dialog.getDialogListener().onConfirm();
        this.dialog.dismiss();
    }

    public PositiveClickListener(ConfirmDialog dialog) {
        this.dialog = dialog;
    }

    public final ConfirmDialog dialog;
}
