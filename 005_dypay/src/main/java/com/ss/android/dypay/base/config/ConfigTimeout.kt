package com.ss.android.dypay.base.config

/**
 * The duplicated-order window.
 */
class ConfigTimeout(val intervalSeconds: Int)
