package com.selbemex.webrtc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One worker thread for all peer-connection and media work, so those calls run in order and off
 * the main thread.
 */
class ThreadUtils {

    private static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "SELBEMEX-RTC");
        thread.setDaemon(true);
        return thread;
    });

    static void runOnExecutor(Runnable runnable) {
        executor.execute(runnable);
    }
}
