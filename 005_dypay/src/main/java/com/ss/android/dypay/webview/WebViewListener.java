package com.ss.android.dypay.webview;

import org.jetbrains.annotations.Nullable;

public interface WebViewListener {
    /**
     * Title is nullable, so implementations must accept null.
     */
    void setTitle(@Nullable String title);

    void setLoading(boolean loading);

    void setCloseable(boolean closeable);

    void onDismiss();
}
