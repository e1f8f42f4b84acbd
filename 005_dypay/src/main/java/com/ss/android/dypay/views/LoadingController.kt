/*
 * Builds a non-cancelable LoadingDialog from one of two layouts chosen by styleType, where "1"
 * selects the standard style. The context is held weakly, so each method and the init block check
 * it first. Only the non-standard layout's views are looked up. For the standard style the view
 * fields stay null, and applyStyle then has nothing to resize.
 */
package com.ss.android.dypay.views

import android.app.Activity
import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ss.android.dypay.R
import java.lang.ref.WeakReference

class LoadingController(context: Context?, @JvmField val styleType: String?) {
    var dialog: LoadingDialog? = null
    /**
     * This is a weak reference so the controller does not keep an Activity alive; get() may return
     * null at any later call.
     */
    var contextRef: WeakReference<Context?>
    private var layout: LinearLayout? = null
    var messageView: TextView? = null
    var subMessageView: TextView? = null
    var logoView: ImageView? = null

    fun isStdStyle(): Boolean {
        return "1" == styleType
    }

    fun dismiss() {
        val ctx = contextRef.get()
        // Dismissal is skipped unless the context is a live Activity, and any exception from
        // dismiss is only printed.
        if (ctx !is Activity || ctx.isFinishing) {
            return
        }
        try {
            dialog?.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun applyStyle(isStdStyle: Boolean) {
        val ctx = contextRef.get()
        if (ctx == null) {
            return
        }
        // The standard style uses a 32dp logo, 24dp top padding and 13sp text. The other style
        // uses 52dp, 20dp and 14sp; setTextSize(float) takes sp.
        var imageSize = 32.0f
        var paddingDp = 24.0f
        var messageSize = 13.0f

        if (!isStdStyle) {
            imageSize = 52.0f
            paddingDp = 20.0f
            messageSize = 14.0f
        }

        logoView?.run {
            // applyDimension converts dp to pixels and toInt truncates the result. For example,
            // 32dp at density 2.0 gives 64px.
            layoutParams.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, imageSize, ctx.resources.displayMetrics).toInt()
            layoutParams.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, imageSize, ctx.resources.displayMetrics).toInt()
        }

        layout?.run {
            val topPadding: Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingDp, ctx.resources.displayMetrics).toInt()
            setPadding(0, topPadding, 0, 0)
        }

        messageView?.run {
            setTextSize(messageSize)
        }
    }

    init {
        contextRef = WeakReference(context)
        val ctx = contextRef.get()
        if (ctx != null) {
            val layoutId: Int
            if (isStdStyle()) {
                layoutId = R.layout.dypay_loading_view_std_layout
            } else {
                layoutId = R.layout.dypay_loading_view_layout
            }

            // The layout is inflated with a null parent, so no parent supplies layout params for
            // the root view.
            val content = LayoutInflater.from(ctx).inflate(layoutId, null)
            if (!isStdStyle()) {
                layout = content.findViewById<LinearLayout>(R.id.ll_dy_brand_loading)
                messageView = content.findViewById<TextView>(R.id.dy_brand_loading_message)
                subMessageView = content.findViewById<TextView>(R.id.dy_brand_loading_sub_message)
                logoView = content.findViewById<ImageView>(R.id.dy_brand_loading_iv_logo)
            }
            dialog = LoadingDialog(ctx, R.style.Dy_Pay_Dialog_Without_Layer)
            dialog?.run {
                contentView = content
                setContentView(content)
                // setCancelable(false) keeps the default back handling from cancelling the dialog,
                // and key events also reach BackKeyListener.
                setOnKeyListener(BackKeyListener(this))
                setCancelable(false)
            }
        }
    }
}
