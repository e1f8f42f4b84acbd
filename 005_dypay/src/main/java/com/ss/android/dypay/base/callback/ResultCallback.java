package com.ss.android.dypay.base.callback;

import org.jetbrains.annotations.NotNull;

/**
 * Base callback interface.
 */
public interface ResultCallback {

    /**
     * Success.
     *
     * @param result Result data.
     */
    void onSuccess(@NotNull String result);

    /**
     * Failure.
     *
     * @param failMsg Failure message.
     */
    void onError(@NotNull String failMsg);

}
