package com.ss.android.dypay.activity.receiver

import android.os.Bundle
import android.os.ResultReceiver
import com.ss.android.dypay.activity.cashier.PayCallback
import java.lang.ref.WeakReference

/**
 * A null handler makes ResultReceiver call onReceiveResult on whichever thread sends the result.
 * The weak reference lets the callback be collected.
 */
internal class OneShotResultReceiver(presenter: PayCallback) : ResultReceiver(null) {
  private var presenterRef: WeakReference<PayCallback>? = null

  init {
    presenterRef = WeakReference(presenter)
  }

  override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
    presenterRef?.get()?.let {
      if (it.handleLoadingCallback(resultCode, resultData)) {
        // Once handleLoadingCallback returns true the reference is cleared, so later results
        // reach no callback.
        presenterRef?.clear()
      }
    }
  }
}
