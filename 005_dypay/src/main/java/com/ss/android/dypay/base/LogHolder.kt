package com.ss.android.dypay.base

/**
 * The one log service; its callers know it as logService, service and loggerAdapter.
 */
object LogHolder {
    @JvmField
    var logService: LogService? = null

    var service: LogService?
        get() = logService
        set(value) {
            logService = value
        }

    var loggerAdapter: LogService?
        get() = logService
        set(value) {
            logService = value
        }
}
