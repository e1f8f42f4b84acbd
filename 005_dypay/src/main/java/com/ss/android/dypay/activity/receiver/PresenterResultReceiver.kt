/*
 * Forwards every result to the PayCallback's handleRouteCallback. It holds the callback only
 * weakly, so results arriving after the callback is collected are dropped.
 */
package com.ss.android.dypay.activity.receiver

import android.os.Bundle
import android.os.ResultReceiver
import com.ss.android.dypay.activity.cashier.PayCallback
import java.lang.ref.WeakReference

internal class PresenterResultReceiver(presenter: PayCallback) : ResultReceiver(null) {
  private var presenterRef: WeakReference<PayCallback>? = null

  init {
    presenterRef = WeakReference(presenter)
  }

  override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
    presenterRef?.get()?.handleRouteCallback(resultCode, resultData)
  }
}
