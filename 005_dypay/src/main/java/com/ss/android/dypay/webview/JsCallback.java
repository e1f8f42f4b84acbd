package com.ss.android.dypay.webview;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public interface JsCallback {
    /**
     * The message is never null, but data may be null on success or failure.
     */
    void onJsSuccess(@NotNull String msg, int code, @Nullable JSONObject data);

    void onJsFailure(@NotNull String msg, int code, @Nullable JSONObject data);
}
