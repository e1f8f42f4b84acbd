package com.ss.android.dypay.base.callback;

import java.io.InputStream;

import org.jetbrains.annotations.Nullable;

/**
 * Stream callback.
 */
public interface StreamCallback {

    /**
     * Stream loaded.
     *
     * @param value Input stream.
     */
    void onStreamLoaded(@Nullable InputStream value);

    /**
     * Load failed.
     */
    void onLoadFailed();

}
