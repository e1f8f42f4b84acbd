package com.ss.android.dypay.base;

import android.content.Context;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

/**
 * Log service for sending log or collecting info.
 */
public interface LogService {

    /**
     * Init mini app log.
     *
     * @param context Context.
     */
    void initMiniAppLog(@Nullable Context context);

    /**
     * Record events.
     *
     * @param event     Event name.
     * @param eventData Event data.
     */
    void onEventV3(@NotNull String event, @NotNull JSONObject eventData);

    /**
     * Flush events.
     */
    void flush();

}
