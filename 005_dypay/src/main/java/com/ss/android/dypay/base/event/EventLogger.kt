/*
 * Builds analytics events and sends them to two sinks: the host callback in AppConfig and
 * LogHolder's log service. The public senders wrap their params and pass through dispatchEvent.
 * That method assembles one JSONObject in layers: order context from CommonParams.current, fixed
 * SDK fields, the availability snapshot, client_duration, and then the caller's params. Each later
 * layer overwrites same-named keys from earlier ones. The availability fields appear only after
 * collectAvailability has stored a snapshot.
 */
package com.ss.android.dypay.base.event

import android.content.Context
import com.ss.android.dypay.base.CommonParams
import com.ss.android.dypay.base.LogHolder
import com.ss.android.dypay.base.config.SdkConfigManager
import com.ss.android.dypay.core.AppConfig
import com.ss.android.dypay.utils.AppAvailabilityChecker
import com.ss.android.dypay.utils.RomDetector
import org.json.JSONObject

internal object EventLogger {
    val instance get() = this

    /**
     * Read once, when the object is first initialised, and reused for every event.
     */
    private val romVersion = RomDetector.instance.getRomDisplayVersion()
    /**
     * Availability snapshot stored by collectAvailability and merged into every event after the
     * fixed fields.
     */
    private var commonParams: JSONObject? = null
    /**
     * An eventTime below zero, including the default -1, means the current clock is used for
     * client_duration.
     */
    fun sendEvent(eventName: String, evtParams: JSONObject, eventTime: Long = -1L) {
        dispatchEvent(CommonParams.current, eventName, evtParams, eventTime)
    }

    fun sendExceptionEvent(msg: String, evtParams: JSONObject? = null, eventTime: Long = -1L) {
        // A caller-supplied evtParams is mutated in place, and its own "msg" key is overwritten.
        val jsonObject = (evtParams ?: JSONObject()).apply {
            put("msg", msg)
        }
        dispatchEvent(CommonParams.current, "out_wallet_rd_dy_pay_exception", jsonObject, eventTime)
    }

    fun sendProcessEvent(
        node: String,
        process: String,
        detailDesc: String = "",
        evtParams: JSONObject? = null,
        extParams: JSONObject? = null,
        eventTime: Long = -1L
    ) {
        val event = (evtParams ?: JSONObject()).apply {
            put("process_node", node)
            put("process_desc", process)
            put("detail_desc", detailDesc)
            // With org.json, putting a null extParams removes the key rather than storing null.
            put("ext_params", extParams)
        }
        dispatchEvent(CommonParams.current, "out_wallet_rd_process_desc", event, eventTime)
    }

    /**
     * Stages run in separate runCatching blocks. If building fails partway, the partly filled
     * event is still sent, and a failure in one sink does not stop the other.
     */
    internal fun dispatchEvent(
        order: CommonParams?,
        eventName: String,
        evtParams: JSONObject,
        eventTime: Long
    ) {

        val event = JSONObject()
        runCatching {
            fillContext(order, event)
            val now = if (eventTime >= 0) eventTime else System.currentTimeMillis()
            // Example: clientBaseTime 1000 and eventTime 1500 give 500. With no order, the base is
            // 0, so the value is the absolute timestamp.
            event.put("client_duration", now - (order?.clientBaseTime ?: 0L))
            // Caller params go in last, so they override context and common fields with the same
            // key.
            evtParams.keys()?.forEach { key ->
                event.put(key, evtParams.opt(key))
            }
        }

        runCatching {
            AppConfig.eventCallback?.onEvent(eventName, event)
        }
        runCatching { LogHolder.logService?.onEventV3(eventName, event) }
        runCatching { "$eventName:\n $event" }
    }

    internal fun collectAvailability(context: Context?) {
        // A null context leaves any earlier snapshot in place.
        context?: return
        val commonParams = JSONObject().also {
            it.put("dy_available", AppAvailabilityChecker.instance.isAwemeAvailable(context, "dypay://aweme"))
            it.put(
                "dy_lite_available",
                AppAvailabilityChecker.instance.canLaunchApp(context,
                    "com.ss.android.ugc.aweme.lite", "ttcjpay://dypay/awemelite", null)
            )
            it.put(
                "dy_hotsoon_available",
                AppAvailabilityChecker.instance.canLaunchApp(context,
                    "com.ss.android.ugc.live", "dypay8663://dypay/cashier", null)
            )
            // Package info keys get a per-app prefix so the three apps' fields cannot overwrite
            // one another.
            AppAvailabilityChecker.instance.getAppInfoJson(context, "com.ss.android.ugc.aweme")?.let { pkgInfo ->
                pkgInfo.keys().forEach { key ->
                    it.put("dy_pkg_$key", pkgInfo.opt(key))
                }
            }
            AppAvailabilityChecker.instance.getAppInfoJson(context, "com.ss.android.ugc.aweme.lite")?.let { pkgInfo ->
                pkgInfo.keys().forEach { key ->
                    it.put("dy_lite_pkg_$key", pkgInfo.opt(key))
                }
            }
            AppAvailabilityChecker.instance.getAppInfoJson(context, "com.ss.android.ugc.live")?.let { pkgInfo ->
                pkgInfo.keys().forEach { key ->
                    it.put("dy_hotsoon_pkg_$key", pkgInfo.opt(key))
                }
            }
        }
        // Replaces the whole previous snapshot rather than merging into it.
        EventLogger.commonParams = commonParams
    }
    internal fun sendBtmEvent(
        eventName: String,
        btmCode: String
    ) {
        val params = JSONObject()
        params.put("btm", btmCode)
        // Without a current order, launch_id is sent as an empty string.
        params.put("launch_id", CommonParams.current?.sessionId ?: "")
        sendEvent(eventName, params)
    }

    private fun fillContext(order: CommonParams?, json: JSONObject) {
        // With a null order, only the fixed fields and the availability snapshot are filled.
        order?.let {
            json.put("merchant_id", it.merchantId)
            json.put("app_id", it.appId)
            json.put("cj_source", it.cjSource)
            json.put("client_session_id", it.sessionId)
            json.put("client_base_time", it.clientBaseTime)
            json.put("cj_biz_tag", SdkConfigManager.getConfig(
                it.merchantId,
                it.appId
            )?.buildCacheKey())
            // An entry whose put throws is dropped, and the loop continues with the rest.
            it.extraParams?.forEach { (key, value) ->
                key?.let { it1 ->
                    try {
                        json.put(it1, value)
                    } catch (e: Exception) {
                    }
                }
            }
            // Applied after extraParams, so a duplicate key takes its value from params.
            it.params?.forEach { (key, value) ->
                key?.let { it1 ->
                    try {
                        json.put(it1, value)
                    } catch (e: Exception) {
                    }
                }
            }
        }
        fillCommonParams(json)
        mergeParams(json, commonParams)
    }

    private fun fillCommonParams(json: JSONObject) {
        json.put("outer_aid", AppConfig.aid)
        json.put("os_name", "android")
        json.put("app_platform", "native")
        json.put("sdk_verison", "1.1.0.9")
        json.put("params_for_special", "tppp")
        json.put("is_chaselight", 1)
        // Example: "1128" gives 1128. A blank or non-numeric aid gives null, which removes the
        // key.
        json.put("aid", AppConfig.aid?.takeIf { it.isNotBlank() }?.toIntOrNull())
        json.put("rom_version", romVersion)
    }


    private fun mergeParams(
        json: JSONObject,
        commonParams: JSONObject?
    ) {
        // Snapshot values overwrite any same-named order or fixed field already in json.
        commonParams?.let { jsonObject ->
            jsonObject.keys()?.forEach {
                json.put(it, jsonObject.opt(it))
            }
        }
    }
}
