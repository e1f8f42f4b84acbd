/*
 * Each handler gets a code with an optional Bundle and answers the caller with a Boolean.
 */
package com.ss.android.dypay.activity.cashier

import android.os.Bundle

/**
 * The Douyin app's status callbacks: hiding the loading dialog and the launch stages.
 */
interface PayCallback {
    fun handleLoadingCallback(code: Int, bundle: Bundle?): Boolean

    fun handleRouteCallback(code: Int, bundle: Bundle?): Boolean
}
