package com.ss.android.dypay.activity.cashier;

import android.content.Context;

import com.ss.android.dypay.model.PayRequest;
import com.ss.android.dypay.base.config.SettingsConfig;
import com.ss.android.dypay.base.config.RequestParams;
import com.ss.android.dypay.utils.AppAvailabilityChecker;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstraction of the payment host.
 */
public interface PayHost {

    /**
     * Request based on the data provided by the host.
     *
     * @param context        Context.
     * @param params         Request params.
     * @param checkFresh     Answer from a fresh cached config without a request.
     * @param callback       Request callback.
     */
    void startRequest(@NotNull Context context, @NotNull RequestParams params, boolean checkFresh,
                      @Nullable Function1<? super Boolean, Unit> callback);

    /**
     * Start payment.
     *
     * @param context     Context.
     * @param payInfoData Pay info.
     */
    void startPay(@NotNull Context context, @NotNull PayInfoManagerImpl.PayInfoData payInfoData);

    /**
     * Get pay request.
     *
     * @return pay request.
     */
    @NotNull
    PayRequest getOrder();

    /**
     * Get the pay info JSON string.
     *
     * @return Pay info.
     */
    @NotNull
    String getPayInfoStr();

    /**
     * Get the settings config.
     *
     * @return Settings config or null.
     */
    @Nullable
    SettingsConfig getConfig();

    /**
     * Resolve the value of a key in the pay info JSON.
     *
     * @param key Key.
     * @return Value, or "" when absent.
     */
    @NotNull
    String resolveKey(@NotNull String key);

    /**
     * Get which Douyin app is usable.
     *
     * @return App status.
     */
    AppAvailabilityChecker.@NotNull AwemeAvailability getAppStatus();

}
