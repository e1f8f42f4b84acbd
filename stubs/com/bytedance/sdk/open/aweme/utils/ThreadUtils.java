// Stand-in for the Douyin open SDK core (not served): its shared background executor.
package com.bytedance.sdk.open.aweme.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "open-sdk-io");
        thread.setDaemon(true);
        return thread;
    });

    public static void summit(Runnable task) {
        EXECUTOR.execute(task);
    }
}
