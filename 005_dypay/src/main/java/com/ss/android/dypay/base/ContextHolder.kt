/*
 * Held weakly so it keeps no Context alive; expect null on read.
 */
package com.ss.android.dypay.base

import android.content.Context
import java.lang.ref.WeakReference

/**
 * The context the SDK was last started with.
 */
object ContextHolder {
    @JvmField
    var contextRef: WeakReference<Context>? = null
}
