// Stand-in for the 360 device id SDK's com.qihoo360.ld.sdk.oaid.util.ThreadFactories (not served).
package com.qihoo360.ld.sdk.oaid.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadFactories {

    private ThreadFactories() {
    }

    /**
     * Daemon threads named oaid-1, oaid-2, ...
     */
    public static class NamedThreadFactory implements ThreadFactory {
        private static final AtomicInteger COUNT = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "oaid-" + COUNT.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }
}
