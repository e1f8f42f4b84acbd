/*
 * A Dialog with the given theme; @JvmField exposes contentView to Java as a plain field, null
 * until set.
 */
package com.ss.android.dypay.views

import android.app.Dialog
import android.content.Context
import android.view.View

/**
 * The loading dialog; contentView is the view it shows.
 */
class LoadingDialog(context: Context, themeResId: Int) : Dialog(context, themeResId) {
    @JvmField
    var contentView: View? = null
}
