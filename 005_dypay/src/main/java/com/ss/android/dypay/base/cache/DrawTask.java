/*
 * Reads the drawable for the task's URL from the disk cache on the calling thread, then posts it
 * to the main thread for the task's callback.
 */
package com.ss.android.dypay.base.cache;

import android.graphics.drawable.Drawable;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import com.ss.android.dypay.base.cache.DrawableLoadTask.DrawableDownloadCallback;

/**
 * A drawable task.
 */
public final class DrawTask implements Runnable {

    public final DrawableDownloadCallback request;

    public DrawTask(DrawableDownloadCallback request) {
        this.request = request;
    }

    @Override
    public final void run() {
        final Drawable drawable = ImageLoader.diskCache.getDrawable(request.getTask().getUrl());
        // The callback runs on the main looper, so it may update views; when no callback is set,
        // the drawable is dropped.
        ImageLoader.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                Function1<? super Drawable, Unit> callback = request.getTask().getCallback();
                if (callback != null) {
                    callback.invoke(drawable);
                }
            }
        });
    }

}
