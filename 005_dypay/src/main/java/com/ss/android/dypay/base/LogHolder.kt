/*
 * Null until something assigns it; @JvmField exposes it to Java as a plain static field.
 */
package com.ss.android.dypay.base

/**
 * The one log service.
 */
object LogHolder {
    @JvmField
    var logService: LogService? = null
}
