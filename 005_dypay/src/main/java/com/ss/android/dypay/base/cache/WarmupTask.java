package com.ss.android.dypay.base.cache;

/**
 * Task posted to the loader thread at startup.
 */
public final class WarmupTask implements Runnable {

    public static final WarmupTask instance = new WarmupTask();

    /**
     * Runs on the loader thread. It relies on ImageLoader's static block having set diskCache.
     */
    @Override
    public final void run() {
        ImageLoader.diskCache.evictOldFiles();
    }

}
