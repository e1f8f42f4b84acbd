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
    Intent getHostIntent();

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
     * Show the loading dialog.
     *
     * @param mainTitle        Title.
     * @param subTitle         Message.
     * @param iconUrl          Icon url.
     * @param iconGifUrl       Animated (GIF) icon url.
     * @param loadingStyleType Loading style type.
     */
    void showDialog(@Nullable String mainTitle, @Nullable String subTitle,
                    @Nullable String iconUrl, @Nullable String iconGifUrl,
                    @Nullable String loadingStyleType);

    /**
     * Check whether the loading dialog is showing.
     *
     * @return Whether the loading dialog is showing.
     */
    boolean isLoadingShowing();


}
