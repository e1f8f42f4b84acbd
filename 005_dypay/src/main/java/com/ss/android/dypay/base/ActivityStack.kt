/*
 * Holds one shared Activity stack, created lazily on first access.
 */
package com.ss.android.dypay.base

import android.app.Activity
import java.util.Stack

/**
 * Activity栈管理
 */
object ActivityStack {
    private val stackLazy = lazy { Stack<Activity>() }
    val stack by stackLazy
}
