/*
 * Adapts the Callback interface so results reach subclasses on the UI thread. onSuccess and onFail
 * are final and repost to TaskManager's UI handler, where they call onSuccessOnUiThread or
 * onFailOnUiThread. Subclasses must supply the success handler; the failure handler does nothing
 * unless overridden, after onFail has logged the code.
 */
package io.rong.imkit.rcelib;

import cn.rongcloud.common.util.log.SLog;

import io.rong.imkit.RceErrorCode;

/**
 *  将结果回调切换到 UI 线程
 */

public abstract class SimpleResultCallback<T> implements Callback<T> {

    private static final String TAG = "SimpleResultCallback";
    /**
     * Holds only the most recently posted runnable; each result overwrites it, so clearRunnable
     * can cancel only the latest one, and only before it runs.
     */
    private Runnable runnable;

    @Override
    public final void onSuccess(final T t) {
        runnable = new Runnable() {
            @Override
            public void run() {
                onSuccessOnUiThread(t);
            }
        };
        // The result is captured by the runnable, so it is delivered as passed even though
        // handling is deferred.
        TaskManager.getInstance().getUiHandler().post(runnable);
    }

    public abstract void onSuccessOnUiThread( T t);

    public void clearRunnable() {
        if (runnable != null) {
            TaskManager.getInstance().getUiHandler().removeCallbacks(runnable);
            // removeCallbacksAndMessages(runnable) only drops messages tagged with this callback's
            // runnable, leaving other work on the shared UI handler intact.
            TaskManager.getInstance().getUiHandler().removeCallbacksAndMessages(runnable);
        }
    }

    @Override
    public final void onFail(final RceErrorCode errorCode) {
        SLog.e(TAG, "onFail: ", errorCode.toString());
        runnable = new Runnable() {
            @Override
            public void run() {
                onFailOnUiThread(errorCode);
            }
        };
        TaskManager.getInstance().getUiHandler().post(runnable);
    }

    public void onFailOnUiThread(RceErrorCode errorCode) {
    }
}
