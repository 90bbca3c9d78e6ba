/*
 * Adapts a Boolean callback to the UI thread: every result is posted through TaskManager's UI
 * handler and split into a true branch and a shared false-or-failure branch.
 */
package io.rong.imkit.rcelib;

import io.rong.imkit.RceErrorCode;

public abstract class BooleanResultCallback implements Callback<Boolean> {
    private static final String TAG = "BooleanResultCallback";

    @Override
    public final void onSuccess(final Boolean t) {

        TaskManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                // A false answer reaches onFalseOnUiThread with SUCCESS, which tells it apart from
                // a failed request.
                if (t) {
                    onTrueOnUiThread();
                } else {
                    onFalseOnUiThread(RceErrorCode.SUCCESS);
                }
            }
        });

    }

    @Override
    public final void onFail(final RceErrorCode errorCode) {

        TaskManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                onFalseOnUiThread(errorCode);
            }
        });
    }

    public abstract void onTrueOnUiThread();

    public void onFalseOnUiThread(RceErrorCode errorCode) {}
}
