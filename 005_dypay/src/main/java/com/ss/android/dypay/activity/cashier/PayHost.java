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
     * @param forceLongLogin Need relogin long term.
     * @param callback       Request callback.
     */
    void startRequest(@NotNull Context context, @NotNull RequestParams params, boolean forceLongLogin,
                      @Nullable Function1<? super Boolean, Unit> callback);

    /**
     * Start payment.
     *
     * @param context Context.
     * @param result  Payment result.
     */
    void startPay(@NotNull Context context, @NotNull PayInfoManagerImpl.PayInfoData result);

    /**
     * Get pay request.
     *
     * @return pay request.
     */
    @NotNull
    PayRequest getOrder();

    /**
     * Get order id.
     *
     * @return Order id.
     */
    @NotNull
    String getOrderId();

    /**
     * Get payment channel.
     *
     * @return Pay channel or null.
     */
    @Nullable
    SettingsConfig getPayChannel();

    /**
     * Resolve the given text.
     *
     * @param text Text data.
     * @return Resolved result.
     */
    @NotNull
    String resolveKey(@NotNull String text);

    /**
     * Get the display theme.
     *
     * @return Theme.
     */
    AppAvailabilityChecker.@NotNull AwemeAvailability getTheme();

}
