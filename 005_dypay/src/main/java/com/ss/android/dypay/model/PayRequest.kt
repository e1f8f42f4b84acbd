package com.ss.android.dypay.model

/**
 * 支付请求参数。
 * 包含 appid/partnerid/prepayid/package/pre_entrustweb_id/payscore_apply_token 等字段。
 *
 * 构造逻辑（伴生对象 [PayRequestParser.fillFrom]）：按 key 通过读取器取值后写入各字段。
 */
class PayRequest {
    /**
     * All fields start as "" and are only assigned reader results, so they are never null.
     */
    var appId: String = ""
    var partnerId: String = ""
    var prepayId: String = ""
    var packageName: String = ""
    var preEntrustwebId: String = ""
    var payscoreApplyToken: String = ""
    /** The business type (credit scenes); none of the order fields that fillFrom reads sets it. */
    var bizType: String = ""

    /**
     * PayRequest 的解析器：字段统一从 (String)->String 读取器读取。
     */
    companion object PayRequestParser {
        /** noncestr/timestamp/sign 会被读取，但不保存。 */
        fun fillFrom(request: PayRequest, reader: (String) -> String) {
            // The reader sees the keys in this order. That matters only if the reader records
            // which keys it was asked for.
            request.appId = reader("appid")
            request.partnerId = reader("partnerid")
            request.prepayId = reader("prepayid")
            request.packageName = reader("package")
            // These results are dropped on purpose. The keys are still looked up so every expected
            // field goes through the reader.
            reader("noncestr")
            reader("timestamp")
            reader("sign")
            request.preEntrustwebId = reader("pre_entrustweb_id")
            request.payscoreApplyToken = reader("payscore_apply_token")
        }
    }
}
