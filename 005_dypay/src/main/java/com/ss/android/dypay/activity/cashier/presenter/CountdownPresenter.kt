package com.ss.android.dypay.activity.cashier.presenter

import android.os.CountDownTimer
import com.ss.android.dypay.activity.cashier.EntranceHost
import com.ss.android.dypay.activity.cashier.PayHost
import java.lang.ref.WeakReference

/**
 * Provides the loading timeout and drives the loading dialog of the view.
 */
class CountdownPresenter(view: EntranceHost, model: PayHost) {
    //View 层的代理类的弱引用
    var viewRef: WeakReference<EntranceHost>? = null
    //逻辑处理的大类的弱引用
    var modelRef: WeakReference<PayHost>? = null

    var timer: CountDownTimer? = null

    /**
     * Weak references let the view and model be collected; every use goes through get() and
     * tolerates null.
     */
    init {
        viewRef = WeakReference(view)
        modelRef = WeakReference(model)
    }

    /**
     * Falls back to 30000 ms when there is no config or timeoutSeconds is zero or negative; 15
     * seconds gives 15000.
     */
    fun getTimeoutMillis(): Long {
        val loadingStyleConfig = modelRef?.get()?.getConfig()?.loadingStyleConfig
        return if (loadingStyleConfig == null || loadingStyleConfig.timeoutSeconds <= 0) {
            30000
        } else {
            (loadingStyleConfig.timeoutSeconds * 1000).toLong()
        }
    }

    fun stopTimer() {
        // The timer is cancelled and the view reset only while the view's loading dialog is
        // showing; otherwise nothing happens.
        if (viewRef?.get()?.isLoadingShowing() == true) {
            timer?.cancel()
            viewRef?.get()?.reset()
        }
    }

    fun refreshInfo() {
        // While the loading dialog is showing, it is not shown again.
        if (viewRef?.get()?.isLoadingShowing() == true)
            return

        val config = modelRef?.get()?.getConfig()
        viewRef?.get()?.showDialog(
            config?.loadingStyleConfig?.title,
            config?.loadingStyleConfig?.message,
            config?.loadingStyleConfig?.iconUrl,
            config?.loadingStyleConfig?.iconGifUrl,
            config?.settings?.loadingStyleType
        )
    }
}
