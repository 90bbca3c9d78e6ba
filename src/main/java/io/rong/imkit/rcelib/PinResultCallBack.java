/*
 * Callback base that re-posts each result as a Runnable on the UI handler from TaskManager, so
 * subclasses implement the required onSuccessOnUiThread and may override the progress and failure
 * hooks, all of which then run on that handler's thread.
 */
package io.rong.imkit.rcelib;

import io.rong.imkit.RceErrorCode;

public abstract class PinResultCallBack {

    /**
     * May be called from any thread; like onSuccess and onFail, it only posts, and the handler
     * runs posted hooks in the order they were posted.
     */
    public void onProgress(final int progress){
        TaskManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                onProgressOnUiThread(progress);
            }
        });
    }

    public void onSuccess(){
        TaskManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                onSuccessOnUiThread();
            }
        });
    }

    public void onFail(final RceErrorCode errorCode){
        TaskManager
                .getInstance()
                .getUiHandler()
                .post(
                        new Runnable() {
                            @Override
                            public void run() {
                                onFailOnUiThread(errorCode);
                            }
                        }
                );
    }

    public void onProgressOnUiThread(int progress) {
    }

    public abstract void onSuccessOnUiThread();

    public void onFailOnUiThread(RceErrorCode errorCode) {
    }
}
