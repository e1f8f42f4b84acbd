/*
 * Builds a dialog with no title bar in which the title, cancel text and confirm text are each
 * optional, and a null or empty text hides its view. onCreate inflates the layout and stores the
 * looked-up views in the nullable fields below. It then hides the dividers to match whichever
 * buttons remain. Each button calls the matching DialogListener method first and then dismisses
 * the dialog.
 */
package com.ss.android.dypay.views

import android.app.Dialog
import android.content.Context
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import com.ss.android.dypay.R

class ConfirmDialog(
        context: Context,
        val dialogListener: DialogListener,
        private val title: String?,
        private val cancelText: String?,
        private val confirmText: String?
) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dypay_dialog_layout)
        setCanceledOnTouchOutside(false)
        // A transparent window background lets the layout draw its own shape, and WRAP_CONTENT
        // sizes the window to that content.
        window?.let {
            it.setBackgroundDrawableResource(android.R.color.transparent)

            // 宽高设置
            val layoutParams = it.attributes
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
            it.attributes = layoutParams
        }

        this.titleView = findViewById(R.id.dy_pay_dialog_title)
        this.cancelView = findViewById(R.id.dy_pay_op_cancel)
        this.confirmView = findViewById(R.id.dy_pay_op_confirm)
        this.topDivider = findViewById(R.id.dy_pay_op_top_divider)
        this.middleDivider = findViewById(R.id.dy_pay_op_middle_divider)

        if (!title.isNullOrEmpty()) {
            titleView?.text = title
            // FILL_AND_STROKE with a 1px stroke thickens the glyphs, so the title looks bold
            // without a bold typeface.
            titleView?.paint?.run {
                style = Paint.Style.FILL_AND_STROKE
                strokeWidth = 1f
            }
        } else {
            titleView?.visibility = View.GONE
        }

        if (cancelText.isNullOrEmpty()) {
            cancelView?.visibility = View.GONE
        } else {
            cancelView?.text = cancelText
        }

        if (confirmText.isNullOrEmpty()) {
            confirmView?.visibility = View.GONE
        } else {
            confirmView?.text = confirmText
            confirmView?.paint?.run {
                style = Paint.Style.FILL_AND_STROKE
                strokeWidth = 1f
            }
        }

        // The middle divider separates the two buttons, so it stays only when both texts are
        // present.
        if (cancelText.isNullOrEmpty() || confirmText.isNullOrEmpty()) {
            middleDivider?.visibility = View.GONE
        }

        // The top divider is hidden only when neither button shows. For example, a null cancel
        // text with confirm "OK" keeps the top divider but hides the middle one.
        if (cancelText.isNullOrEmpty() && confirmText.isNullOrEmpty()) {
            topDivider?.visibility = View.GONE
        }

        // The listener runs before dismiss, so its callback executes while the dialog is still
        // showing.
        cancelView?.setOnClickListener {
            dialogListener.onCancel()
            dismiss()
        }
        confirmView?.setOnClickListener {
            dialogListener.onConfirm()
            dismiss()
        }
    }

    interface DialogListener {
        fun onCancel()
        fun onConfirm()
    }

    /**
     * These are assigned in onCreate and stay null until then, which is why every use goes through
     * a safe call.
     */
    private var titleView: TextView? = null
    private var cancelView: TextView? = null
    private var confirmView: TextView? = null
    private var topDivider: View? = null
    private var middleDivider: View? = null
}
