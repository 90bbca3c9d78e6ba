/*
 * Reports a result from any thread: onProgress, onSuccess and onFail each post a Runnable to
 * TaskManager's UI handler, which then calls the matching OnUiThread method. Subclasses must
 * implement onSuccessOnUiThread, and the progress and fail hooks default to doing nothing.
 */
package cn.rongcloud.rce.lib.model;

import cn.rongcloud.rce.lib.TaskManager;
import cn.rongcloud.rce.lib.net.RceErrorCode;

public abstract class PinResultCallBack {
    /**
     * The parameter is final so that the anonymous Runnable can capture it; the UI-thread hook
     * runs later, not within this call.
     */
    public void onProgress(final int progress) {
        TaskManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                onProgressOnUiThread(progress);
            }
        });
    }

    public void onProgressOnUiThread(int progress) {}

    public void onSuccess() {
        TaskManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                onSuccessOnUiThread();
            }
        });
    }

    public abstract void onSuccessOnUiThread();

    public void onFail(final RceErrorCode errorCode) {
        TaskManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                onFailOnUiThread(errorCode);
            }
        });
    }

    public void onFailOnUiThread(RceErrorCode errorCode) {}
}
