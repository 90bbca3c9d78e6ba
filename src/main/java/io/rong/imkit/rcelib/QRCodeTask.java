/*
 * Drives QR-code login and remote device sign-out against the server. Each of the four operations
 * first checks that onInit supplied a task dispatcher, reporting TASK_DISPATCHER_NULL to the
 * callback otherwise. It then posts through the dispatcher's HTTP helper and either reports
 * success as true or forwards the error code. The three token calls put the token into the URL
 * path and send no parameters, while kickOff sends a type parameter to a fixed path.
 */
package io.rong.imkit.rcelib;

import android.app.Application;

import cn.rongcloud.common.util.log.SLog;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.rcelib.net.internal.GsonBaseInfo;

import java.util.HashMap;
import java.util.Map;

public class QRCodeTask extends ITask {
    /**
     * Each %s is filled with the raw token by String.format; a null token becomes the text "null"
     * in the path.
     */
    private static final String VERIFY_TOKEN = "/user/qrcode/login/verify/%s";
    private static final String RESET_TOKEN = "/user/qrcode/login/reset/%s";
    private static final String CONFIRM_LOGIN = "/user/qrcode/login/confirm/%s";
    private static final String KICK_OFF = "/user/kickoff";

    private QRCodeTask() {
    }

    /**
     * QR逻辑
     *
     * @return qr code任务
     */
    public static QRCodeTask getInstance() {
        return SingleTonHolder.sIns;
    }


    @Override
    public void onInit(Application application, TaskDispatcher taskDispatcher) {
        super.onInit(application, taskDispatcher);
    }

    /**
     * Any successful response maps to true regardless of its body, so the callback never receives
     * false.
     */
    public void verifyToken(String token, final BooleanResultCallback callback) {
        if (taskDispatcher == null) {
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }
        String path = String.format(VERIFY_TOKEN, token);
        // The full path, token included, is written to the log at error level on every call.
        SLog.e("Teams-Log", TAG, path);
        taskDispatcher.getHttpClientHelper().post(path, new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo resultObject) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * 重置二维码token
     */
    public void resetToken(String token, final BooleanResultCallback callback) {
        if (taskDispatcher == null) {
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }
        // Same pattern as verifyToken against the reset endpoint: the token goes into the path and
        // any success is reported as true.
        String path = String.format(RESET_TOKEN, token);
        SLog.e("Teams-Log", TAG, path);
        taskDispatcher.getHttpClientHelper().post(path, new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * 二维码确认登陆
     */
    public void confirmLogin(String token, final BooleanResultCallback callback) {
        if (taskDispatcher == null) {
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }
        // Posts the token to the confirm endpoint; as with the other token calls, only true or an
        // error code reaches the callback.
        String path = String.format(CONFIRM_LOGIN, token);
        SLog.e("Teams-Log", TAG, path);
        taskDispatcher.getHttpClientHelper().post(path, new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * 踢其他设备
     *
     * @param type     1（注销Mobile）、2（注销PC）、3（注销Mobile、PC）
     * @param callback 回调
     */
    public void kickOff(int type, final BooleanResultCallback callback) {
        if (taskDispatcher == null) {
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }

        // type goes into the map unchecked, so values other than those listed in the method doc
        // still reach the server.
        Map<String, Object> params = new HashMap<>();
        params.put("type", type);
        taskDispatcher.getHttpClientHelper().post(KICK_OFF, params, new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo resultObject) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }


    /**
     * The static initializer builds the instance once, on the first getInstance call.
     */
    private static class SingleTonHolder {
        private static QRCodeTask sIns;

        static {
            sIns = new QRCodeTask();
        }
    }

}
