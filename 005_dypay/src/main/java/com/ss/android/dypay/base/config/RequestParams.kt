/*
 * Carries the ids for a config request; scene is optional and set after construction.
 */
package com.ss.android.dypay.base.config

/**
 * 请求参数
 */
class RequestParams(
    val merchantId: String,
    val appId: String,
    val prepayId: String
) {
    var scene: String? = null
}
