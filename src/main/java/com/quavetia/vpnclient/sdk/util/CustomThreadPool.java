/*
 * Wraps a ThreadPoolExecutor that runs submitted Runnables with 5 core threads, up to 10 threads,
 * a 10-second idle timeout for threads above the core count and a bounded queue of 5. executeTask
 * hands tasks straight to execute, and shutdown stops new submissions while queued work still
 * runs.
 */
package com.quavetia.vpnclient.sdk.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 自定义线程池
 */
public class CustomThreadPool {

    /**
     * 线程池维护线程的最少数量
     */
    private final static int CORE_POOL_SIZE = 5;
    /**
     * 线程池维护线程的最大数量
     */
    private final static int MAX_POOL_SIZE = 10;
    /**
     * 线程池维护线程所允许的空闲时间
     */
    private final static int KEEP_ALIVE_TIME = 10;
    /**
     * 线程池所使用的缓冲队列
     */
    private final static ArrayBlockingQueue<Runnable> WORK_QUEUE =
            new ArrayBlockingQueue<Runnable>(5);
    private ThreadPoolExecutor threadPoolExecutor;

    public CustomThreadPool() {
        // The queue fills before extra threads start: with every thread busy, tasks 1–5 get core
        // threads, 6–10 wait in the queue, 11–15 start extra threads, and a 16th is rejected with
        // RejectedExecutionException. The queue is a static field, so every instance hands the
        // same queue to its executor.
        threadPoolExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME,
                TimeUnit.SECONDS, WORK_QUEUE);
    }

    /**
     * 执行任务
     *
     * @param r
     */
    public void executeTask(Runnable r) {
        threadPoolExecutor.execute(r);
    }

    /**
     * 关闭线程
     */
    public void shutdown() {
        threadPoolExecutor.shutdown();
    }

}
