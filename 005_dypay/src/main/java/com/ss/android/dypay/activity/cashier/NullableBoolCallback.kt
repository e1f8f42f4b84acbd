/*
 * Wraps an optional Boolean callback; invoking it with no callback does nothing.
 */
package com.ss.android.dypay.activity.cashier

internal class NullableBoolCallback(
    private val callback: ((Boolean) -> Unit)?
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        callback?.invoke(value)
    }
}
