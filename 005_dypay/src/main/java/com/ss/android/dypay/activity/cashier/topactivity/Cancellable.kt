/*
 * Anything stoppable through cancel(); NoopTask is one whose cancel does nothing.
 */
package com.ss.android.dypay.activity.cashier.topactivity

interface Cancellable {
    fun cancel()
}

/**
 * A task that has nothing to cancel.
 */
class NoopTask : Cancellable {
    override fun cancel() {}
}
