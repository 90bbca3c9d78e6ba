package cn.rongcloud.common.manager;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 主线程与后台工作线程的任务投递。
 */
public class ThreadManager {

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService workExecutor = Executors.newCachedThreadPool();

    private static class Holder {
        private static final ThreadManager INSTANCE = new ThreadManager();
    }

    private ThreadManager() {
    }

    public static ThreadManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * 在主线程执行；当前已在主线程时直接执行。
     */
    public void runOnUIThread(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            uiHandler.post(runnable);
        }
    }

    public void runOnUIThreadDelay(Runnable runnable, long delayMillis) {
        if (runnable == null) {
            return;
        }
        uiHandler.postDelayed(runnable, delayMillis);
    }

    /**
     * 在后台线程执行。
     */
    public void runOnWorkThread(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        workExecutor.execute(runnable);
    }
}
