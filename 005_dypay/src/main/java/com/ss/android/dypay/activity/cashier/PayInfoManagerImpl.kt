/*
 * Holds the context and parsed pay info for one payment and derives from them the SDK settings
 * config and the available-app status. startPay must run first, because it sets the lateinit
 * context and payInfoData and then calls refreshPayInfo, which the other getters rely on.
 * refreshPayInfo looks up the config by the order's partnerId and appId and computes appStatus
 * from the config's invokeOrder. getConfig retries that lookup while config is null, and
 * startRequest repeats it after a successful request before calling back.
 */
package com.ss.android.dypay.activity.cashier

import android.content.Context
import com.ss.android.dypay.base.config.RequestParams
import com.ss.android.dypay.base.config.SdkConfigManager
import com.ss.android.dypay.base.config.SettingsConfig
import com.ss.android.dypay.model.PayRequest
import com.ss.android.dypay.utils.AppAvailabilityChecker
import org.json.JSONObject

/**
 * 支付信息管理
 */
class PayInfoManagerImpl : PayHost {
    private lateinit var context: Context

    private var config: SettingsConfig? = null
    private lateinit var appStatus: AppAvailabilityChecker.AwemeAvailability
    private lateinit var payInfoData: PayInfoData

    /**
     * 绑定上下文与支付信息
     */
    override fun startPay(context: Context, payInfoData: PayInfoData) {
        this.context = context
        this.payInfoData = payInfoData
        refreshPayInfo()
    }

    override fun getPayInfoStr(): String {
        return payInfoData.payInfoStr
    }

    override fun getOrder(): PayRequest {
        return payInfoData.payInfoBean
    }

    override fun resolveKey(key: String): String {
        return payInfoData.payInfoObj.optString(key)
    }

    /**
     * 支付配置信息获取
     */
    override fun getConfig(): SettingsConfig? {
        if (config == null) {
            refreshPayInfo()
        }
        return config
    }

    override fun getAppStatus(): AppAvailabilityChecker.AwemeAvailability {
        return appStatus
    }

    /**
     * The callback gets the request's success flag whether or not anything was refreshed; a null
     * callback is skipped.
     */
    override fun startRequest(context: Context, reqParams: RequestParams, checkFresh: Boolean, callback: ((Boolean) -> Unit)?) {
        SdkConfigManager.instance.requestConfig(context, reqParams, checkFresh) {
            if(it){
                refreshPayInfo()
            }
            callback?.invoke(it)
        }
    }

    fun refreshPayInfo() {
        config = SdkConfigManager.instance.getConfig(payInfoData.payInfoBean.partnerId, payInfoData.payInfoBean.appId)
        // appStatus is recomputed even when config is null, with a null invokeOrder.
        appStatus = AppAvailabilityChecker.instance.getAvailableApp(context, config?.settings?.invokeOrder)
    }

    /**
     * 支付信息外层数据
     */
    data class PayInfoData(val payInfoStr: String, val payInfoObj: JSONObject, val payInfoBean: PayRequest)

    enum class LoginOptType {
        AWEME_LOGIN_OPT,
        AWEME_LITE_LOGIN_OPT,
        AWEME_HOTSOON_LOGIN_OPT
    }

    enum class ConfigSource(val label: String) {
        CACHE("cache"),
        SYNC_NET("sync_net"),
        REVEAL("reveal"),
        UNKNOWN("unknown")
    }

    enum class LaunchMode(val label: String) {
        NORMAL(""),
        LOGIN_OPT("login_opt"),
        H5("h5"),
        NO_RESULT_RETRY("no_result_retry")
    }
}
