package com.ss.android.dypay.activity.cashier.presenter

import com.ss.android.dypay.activity.cashier.EntranceHost
import com.ss.android.dypay.activity.cashier.PayHost
import com.ss.android.dypay.activity.heartbeat.CallHeartbeatTracker
import java.lang.ref.WeakReference

/**
 * Holds the view and model only weakly, so they are never kept alive by this holder.
 */
class ViewHelperHolder(view: EntranceHost, model: PayHost) {
    var viewRef: WeakReference<EntranceHost>? = null
    var modelRef: WeakReference<PayHost>? = null
    var heartbeatTracker: CallHeartbeatTracker? = null

    init {
        viewRef = WeakReference(view)
        modelRef = WeakReference(model)
        // The tracker is built once from the model's config; a model without a config passes
        // null.
        heartbeatTracker = CallHeartbeatTracker(modelRef?.get()?.getConfig())
    }
}
