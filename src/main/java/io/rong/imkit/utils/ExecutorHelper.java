/*
 * Holds the kit's two shared executors in one eagerly created singleton. The first is a single
 * daemon thread named "rc-disk-io" that runs disk tasks one at a time, in submission order. The
 * second posts each task to a handler on the main looper.
 */
package io.rong.imkit.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Where the kit runs its work: one thread for disk work, and the main thread for the screen. */
public class ExecutorHelper {

    private static final ExecutorHelper INSTANCE = new ExecutorHelper();

    private final ExecutorService diskIO = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "rc-disk-io");
        // A daemon thread does not keep the process's JVM alive on its own.
        thread.setDaemon(true);
        return thread;
    });
    private final Executor mainThread = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            // Posting queues the task even when called from the main thread, so it never runs
            // inline.
            handler.post(command);
        }
    };

    private ExecutorHelper() {
    }

    public static ExecutorHelper getInstance() {
        return INSTANCE;
    }

    public Executor diskIO() {
        return diskIO;
    }

    public Executor mainThread() {
        return mainThread;
    }
}
