/*
 * Maps server error codes that mean the session is no longer valid onto re-login requests of a
 * matching type sent to the task dispatcher. Every other code is only logged at debug level and
 * otherwise ignored. setDispatcher must run before intercept receives any of the six handled
 * codes, since dispatcher starts out null.
 */
package io.rong.imkit.rcelib;

import android.util.Log;

import cn.rongcloud.common.util.log.SLog;

import io.rong.imkit.RceErrorCode;

/**
 * 错误码过滤
 *
 */
public class RceInterceptor {

    private static final String TAG = "RceInterceptor";
    private TaskDispatcher dispatcher;

    /**
     * errorCode is dereferenced for logging before the switch, so it must not be null.
     */
    public void intercept(RceErrorCode errorCode) {
        Log.d(TAG, "intercept onResponseCode: 底层的code:" + errorCode.getValue());
        switch (errorCode) {
            case GETWAY_NO_LOGIN:
                SLog.i("Teams-Log", TAG, "intercept : " + errorCode);
                dispatcher.reLogin(ITask.ReLoginType.TYPE_GETWAY_LOGIN_EXPIRED);
                break;
            case GETWAY_TOKEN_INVALIDITY:
                SLog.i("Teams-Log", TAG, "intercept : " + errorCode);
                dispatcher.reLogin(ITask.ReLoginType.TYPE_TOKEN_AUTHENTICATION_FAILURE);
                break;
            case GETWAY_USER_ACCOUNT_STOP_USING:
                dispatcher.reLogin(ITask.ReLoginType.TYPE_ACCOUNT_STOP_USING);
                break;
            case GETWAY_USER_ACCOUNT_NOT_EXIST:
                dispatcher.reLogin(ITask.ReLoginType.TYPE_ACCOUNT_NO_EXIST);
                break;
            case USER_NO_LOGIN:
                dispatcher.reLogin(ITask.ReLoginType.TYPE_NOT_LOGIN);
                break;
            case USER_UNAUTHORIZED:
                SLog.i("Teams-Log", TAG, "intercept : " + errorCode);
                dispatcher.reLogin(ITask.ReLoginType.TYPE_LOGIN_EXPIRED);
                break;
        }
    }

    /**
     * Package-private, so only code in this package can wire the dispatcher.
     */
    void setDispatcher(TaskDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }
}
