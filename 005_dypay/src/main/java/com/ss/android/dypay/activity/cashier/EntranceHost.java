package com.ss.android.dypay.activity.cashier;

import android.content.Intent;

import com.ss.android.dypay.activity.DyPayEntranceActivity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstraction of entrance host.
 */
public interface EntranceHost {

    /**
     * Get intent from host.
     *
     * @return intent or null.
     */
    @Nullable
    Intent getIntent2();

    /**
     * Get host activity.
     *
     * @return Host activity.
     */
    @NotNull
    DyPayEntranceActivity getHostActivity();

    /**
     * Reset state.
     */
    void reset();

    /**
     * Show dialog with text.
     *
     * @param title   Title.
     * @param content Content.
     * @param confirm Confirm button text.
     * @param cancel  Cancel button text.
     * @param url     Url.
     */
    void showDialog(@Nullable String title, @Nullable String content,
                    @Nullable String confirm, @Nullable String cancel,
                    @Nullable String url);

    /**
     * Check is handled.
     *
     * @return Whether handled.
     */
    boolean isHandled();


}
