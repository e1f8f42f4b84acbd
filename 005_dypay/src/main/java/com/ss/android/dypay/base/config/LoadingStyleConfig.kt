package com.ss.android.dypay.base.config

/**
 * The loading dialog's settings.
 *
 * @param firstText the icon url
 * @param secondText the animated (GIF) icon url
 * @param title the main title
 * @param message the sub title
 */
class LoadingStyleConfig(
    val timeoutSeconds: Long,
    val firstText: String,
    val secondText: String,
    val title: String,
    val message: String
)
