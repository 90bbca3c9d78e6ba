/*
 * Turns a Boolean Callback into UI-thread hooks by posting both outcomes to the TaskManager UI
 * handler. A true value goes to onTrueOnUiThread, and a false value or a failure goes to
 * onFalseOnUiThread.
 */
package cn.rongcloud.rce.lib;

import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.net.RceErrorCode;

public abstract class BooleanResultCallback implements Callback<Boolean> {
    private static final String TAG = "BooleanResultCallback";

    @Override
    public final void onSuccess(Boolean aBoolean) {
        TaskManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                // aBoolean must be non-null, since this test unboxes it.
                if (aBoolean){
                    onTrueOnUiThread();
                }else {
                    // A false result arrives with RceErrorCode.SUCCESS, so an override can tell it
                    // apart from a failure code.
                    onFalseOnUiThread(RceErrorCode.SUCCESS);
                }
            }
        });
    }

    @Override
    public final void onFail(final RceErrorCode errorCode) {
        RceLog.e(TAG,"onFail: "+errorCode);
        TaskManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                onFalseOnUiThread(errorCode);
            }
        });
    }

    public abstract void onTrueOnUiThread();

    public void onFalseOnUiThread(RceErrorCode errorCode){}


}
