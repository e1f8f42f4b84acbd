/*
 * Turns a loaded image stream into a bitmap and hands it to the listener, delivering null when the
 * stream is missing, empty, unreadable or undecodable, or when the load failed.
 */
package com.ss.android.dypay.base.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

import kotlin.io.ByteStreamsKt;

import org.jetbrains.annotations.Nullable;

import com.ss.android.dypay.base.callback.StreamCallback;

/**
 * Decode input stream value into bitmap.
 */
public final class BitmapDecoder implements StreamCallback {

    public final ImageFetcher.BitmapListener listener;

    public BitmapDecoder(ImageFetcher.BitmapListener listener) {
        this.listener = listener;
    }

    @Override
    public void onStreamLoaded(@Nullable InputStream value) {
        Bitmap bmp = null;
        try {
            if (value != null) {
                // Try-with-resources closes the stream after reading, even when reading throws.
                try (InputStream stream = value) {
                    byte[] temp = ByteStreamsKt.readBytes(stream);
                    if (temp.length != 0) {
                        bmp = BitmapFactory.decodeByteArray(temp, 0, temp.length);
                    }
                }
            }
        } catch (Exception ignore) {
            // a failed read or decode delivers a null bitmap
        } finally {
            // The finally block gives a non-null listener exactly one result per call, with null
            // after any failure.
            if (listener != null) {
                listener.onBitmapLoaded(bmp);
            }
        }
    }

    @Override
    public void onLoadFailed() {
        if (listener != null) {
            listener.onBitmapLoaded(null);
        }
    }

}
