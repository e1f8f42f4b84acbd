package uts.sdk.modules.meloDouyinShare

// 携带 HTTP 状态码的媒体下载异常。
internal class DouyinMediaHttpException(val statusCode: Int) : Exception()
