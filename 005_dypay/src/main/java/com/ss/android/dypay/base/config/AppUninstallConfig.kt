/*
 * Holds the parsed app-uninstall handling flag and its H5 fallback URL.
 */
package com.ss.android.dypay.base.config

class AppUninstallConfig(
    val needHandle: Int,
    val h5FallbackUrl: String
) {
    companion object {
        const val NEED_HANDLE_DEFAULT = 1
    }
}
