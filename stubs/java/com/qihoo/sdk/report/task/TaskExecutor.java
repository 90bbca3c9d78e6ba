/*
 * Stand-in for the maker's private analytics SDK (not in the tree; it can't be had here): the single background
 * thread the SDK runs its work on.
 */
package com.qihoo.sdk.report.task;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskExecutor {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "qh-report");
        thread.setDaemon(true);
        return thread;
    });

    private TaskExecutor() {
    }

    public static ExecutorService getExecutor(Context context) {
        return EXECUTOR;
    }
}
