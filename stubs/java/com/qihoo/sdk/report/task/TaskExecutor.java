// Stand-in for the 360 statistics SDK's com.qihoo.sdk.report.task.TaskExecutor (not served): the one background
// thread the SDK runs its work on, in order.
package com.qihoo.sdk.report.task;

import android.content.Context;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskExecutor {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "QHStatAgent");
        thread.setDaemon(true);
        return thread;
    });

    private TaskExecutor() {
    }

    public static Executor getExecutor(Context context) {
        return EXECUTOR;
    }
}
