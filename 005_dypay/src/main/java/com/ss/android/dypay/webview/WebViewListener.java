package com.ss.android.dypay.webview;

import org.jetbrains.annotations.Nullable;

public interface WebViewListener {
    /**
     * Message is nullable, so implementations must accept null.
     */
    void sendMessageToJs(@Nullable String message);

    void setTitleBarVisible(boolean visible);

    void setNativeCloseDisabled(boolean disabled);

    void onPageReady();
}
