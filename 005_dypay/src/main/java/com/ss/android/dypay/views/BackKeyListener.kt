/*
 * Returning true for KEYCODE_BACK marks both its down and up events handled, so back does not
 * cancel the dialog; other keys get the default handling.
 */
package com.ss.android.dypay.views

import android.content.DialogInterface
import android.view.KeyEvent

/**
 * Keeps the loading dialog open on back: the back key is consumed.
 */
class BackKeyListener(private val dialog: LoadingDialog) : DialogInterface.OnKeyListener {
    override fun onKey(d: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        return keyCode == KeyEvent.KEYCODE_BACK
    }
}
