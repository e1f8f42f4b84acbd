package com.ss.android.dypay.base.config

/**
 * The loading dialog's settings.
 *
 * @param iconUrl the icon url
 * @param iconGifUrl the animated (GIF) icon url
 * @param title the main title
 * @param message the sub title
 */
class LoadingStyleConfig(
    val timeoutSeconds: Long,
    val iconUrl: String,
    val iconGifUrl: String,
    val title: String,
    val message: String
)
