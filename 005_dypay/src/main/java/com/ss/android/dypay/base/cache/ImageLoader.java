/*
 * On class load, starts a background loader thread with its handler, creates a main-thread
 * handler, an image fetcher and a disk cache, and queues a startup task on the loader thread.
 */
package com.ss.android.dypay.base.cache;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * A simple image loader.
 */
public final class ImageLoader {

    public static HandlerThread loaderThread = new HandlerThread("DyPay ImageLoader Thread");

    public static Handler loaderHandler;

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static ImageFetcher fetcher;

    public static ImageDiskCache diskCache;

    public static final ImageLoader instance = new ImageLoader();

    static {
        // The thread must be started before getLooper is called, or there is no looper to build
        // the handler on.
        loaderThread.start();
        loaderHandler = new Handler(loaderThread.getLooper());
        fetcher = new ImageFetcher();
        diskCache = new ImageDiskCache();
        // Posted last because the task reads diskCache, which must already be assigned.
        loaderHandler.post(WarmupTask.instance);
    }

}
