/*
 * Client-side account and session requests plus login-status bookkeeping, held in one lazily
 * created singleton. onInit registers the kick-out message type and adds an IM router that reacts
 * to kick-out and configuration-update messages. Each request method relies on taskDispatcher from
 * the base class. It builds a path or parameter map, picks a plain or security_ endpoint by
 * whether FeatureConfigManager has a public key, and relays the typed HTTP result or error code to
 * the caller's callback. Presence data is kept in a list that can be rebuilt from a PresenceInfo
 * or patched one message at a time, matched by title.
 */
package io.rong.imkit.rcelib;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import cn.rongcloud.common.util.log.SLog;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.message.InactiveCommandMessage;
import io.rong.imkit.message.PresenceNotificationMessage;
import io.rong.imkit.message.UpdateStatusMessage;
import io.rong.imkit.model.LoginInfo;
import io.rong.imkit.model.PresenceInfo;
import io.rong.imkit.model.RefreshTokenInfo;
import io.rong.imkit.model.RegisterInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.ServerInfo;
import io.rong.imkit.model.VerificationCodeInfo;
import io.rong.imkit.model.VerifyCodeInfo;
import io.rong.imkit.rcelib.net.internal.GsonBaseInfo;
import io.rong.imkit.rcelib.utils.RSAUtils;
import io.rong.imlib.RongCoreClient;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class AuthTask extends ITask {
    /**
     * Server paths handed to the HTTP helper; the ones with %s are filled by String.format, and
     * each security_ path replaces its plain twin only when FeatureConfigManager reports a
     * non-empty public key.
     */
    private static final String SERVER_INFO = "/misc/version";
    private static final String USER_REQUEST_CODE = "/user/resetpwd/send_code/%s";
    private static final String USER_RESET_PWD = "/user/reset_password";
    private static final String USER_SECURITY_RESET_PWD = "/user/security_reset_password";
    private static final String USER_VERIFY_CODE = "/user/verify_code/%s/%s";
    private static final String USER_VERIFY_PASSWORD = "/user/verify_password";
    private static final String USER_SECURITY_VERIFY_PASSWORD = "/user/security_verify_password";
    private static final String USER_CHANGE_PWD = "/user/change_password";
    private static final String USER_SECURITY_CHANGE_PWD = "/user/security_change_password";
    private static final String USER_REGISTER_GET_VERIFY_CODE = "/user/register/send_code/%s";
    private static final String USER_REGISTER = "/user/register";
    private static final String USER_SECURITY_REGISTER = "/user/security_register";
    private static final String USER_LOGIN = "/user/login";
    private static final String USER_SECURITY_LOGIN = "/user/security_login";
    private static final String USER_LOGIN_REFRESH = "/user/login_refresh";
    private static final String USER_LOGOUT = "/user/logout";
    private static final String USER_REFRESH_TOKEN = "/user/refresh_token";

    /**
     * Current login statuses, matched by title when patched from a message; null until one of the
     * updateLoginStatuses methods creates it.
     */
    private List<LoginInfo.LoginStatusEntity> loginStatuses;

    private Context context;

    /**
     * Initialization-on-demand holder: the JVM builds the instance the first time getInstance
     * touches this class, with no explicit locking needed.
     */
    private static class SingleTonHolder {
        private static AuthTask instance = new AuthTask();
    }

    public static AuthTask getInstance() {
        return SingleTonHolder.instance;
    }

    /**
     * Private, so getInstance is the only way to obtain the object.
     */
    private AuthTask(){}

    @Override
    public void onInit(final Application application, TaskDispatcher dispatcher) {
        super.onInit(application, dispatcher);

        // 注册被踢的自定消息
        RongCoreClient.registerMessageType(InactiveCommandMessage.class);

        // 接收被踢及配置更新的消息
        IMTask.getInstance().addReceiveMessageWrapperRouter(new IMTask.ReceiveMessageWrapperRouter() {
            // Returns true for the two content kinds handled here and false for anything else;
            // every UpdateStatusMessage counts as handled, even when its command is not a
            // configuration update.
            @Override
            public boolean onReceived(Message message, int left, boolean hasPackage, boolean offline) {

                // 被踢
                if (message.getContent() instanceof InactiveCommandMessage) {
                    SLog.d("Teams-Log", TAG, "初始化--AuthTask#onInit()#onReceived()接收InactiveCommandMessage消息");
                    // Subscribers are notified through EventBus before the dispatcher is told to
                    // go inactive; with no dispatcher, only the event is posted.
                    EventBus.getDefault().post(new RouterEvent.ReceiveInactiveEvent());

                    if (taskDispatcher != null) {
                        taskDispatcher.inactive();
                    }
                    return true;
                } else if (message.getContent() instanceof UpdateStatusMessage) {
                    // Only a configuration-update command triggers a server sync, and null is
                    // passed as that sync's callback.
                    if (((UpdateStatusMessage)message.getContent()).getCommandType() == UpdateStatusMessage.CommandType.Configuration_Update) {
                        // 更新特性配置
                        FeatureConfigManager.getInstance().syncConfigFromServer(null);
                    }
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Posts to the refresh-token path with no parameters and hands back only the token string.
     * Unlike the other requests, a null dispatcher makes this return silently without calling the
     * callback.
     */
    public void refreshToken(final SimpleResultCallback<String> callback) {
        if (taskDispatcher != null) {
            taskDispatcher.getHttpClientHelper().post(USER_REFRESH_TOKEN, new Callback<RefreshTokenInfo>() {

                @Override
                public void onSuccess(RefreshTokenInfo refreshTokenInfo) {
                    if (callback != null) {
                        callback.onSuccess(refreshTokenInfo.getToken());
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
    }

    /**
     * 校验密码
     */
    public void verifyPwd(final String password, final Callback<Boolean> callback) {
        // Without a dispatcher the request is never sent, and the caller gets TASK_DISPATCHER_NULL
        // immediately.
        if (taskDispatcher == null) {
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }

        Map<String, Object> params = new HashMap<>();
        // The password goes through RSAUtils.encrypt whichever endpoint the next line picks.
        params.put("password", RSAUtils.encrypt(password));

        // An empty public key selects /user/verify_password, otherwise
        // /user/security_verify_password; TextUtils.isEmpty treats null the same as empty.
        taskDispatcher.getHttpClientHelper().post(TextUtils.isEmpty(FeatureConfigManager.getInstance().getPublicKey()) ? USER_VERIFY_PASSWORD : USER_SECURITY_VERIFY_PASSWORD, params, new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                if (callback != null) {
                    // The server's Boolean verdict is passed on to the caller.
                    callback.onSuccess(aBoolean);
                }
            }

            @Override
            public void onFail(final RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * 请求验证码，用于重置密码
     */
    public void requestCode(String tel, final SimpleResultCallback<String> callback) {
        if (taskDispatcher == null) {
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }

        // tel fills the single %s, e.g. tel 5550100 gives /user/resetpwd/send_code/5550100; only
        // the code field of the reply reaches the callback.
        String path = String.format(USER_REQUEST_CODE, tel);
        taskDispatcher.getHttpClientHelper().post(path, new Callback<VerifyCodeInfo>() {
            @Override
            public void onSuccess(VerifyCodeInfo verifyCodeInfo) {
                if (callback != null) {
                    callback.onSuccess(verifyCodeInfo.getCode());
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
     * 校验验证码
     */
    public void verifyCode(String tel, String code, final SimpleResultCallback<String> callback) {
        if (taskDispatcher == null) {
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }

        // Both values become path segments in order, e.g. tel 5550100 and code 1234 give
        // /user/verify_code/5550100/1234; the code string from the reply is relayed to the caller.
        String path = String.format(USER_VERIFY_CODE, tel, code);
        taskDispatcher.getHttpClientHelper().post(path, new Callback<VerificationCodeInfo>() {
            @Override
            public void onSuccess(VerificationCodeInfo verificationCodeInfo) {
                if (callback != null) {
                    callback.onSuccess(verificationCodeInfo.getCode());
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
     *  重置密码 即：忘记密码的功能
     */
    public void resetPassword(String account, String pwd, String code, final BooleanResultCallback callback) {
        if (taskDispatcher == null) {
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }

        // The code argument is sent as verify_token and only the new password is encrypted; the
        // account goes as user_name unchanged.
        Map<String, Object> params = new HashMap<>();
        params.put("verify_token", code);
        params.put("new_password", RSAUtils.encrypt(pwd));
        params.put("user_name", account);

        taskDispatcher.getHttpClientHelper().post(TextUtils.isEmpty(FeatureConfigManager.getInstance().getPublicKey()) ? USER_RESET_PWD : USER_SECURITY_RESET_PWD, params, new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo obj) {
                // The response body is ignored and any success is reported as true, so a
                // BooleanResultCallback lands in onTrueOnUiThread.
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
     * 修改密码
     */
    public void changePassword(String newPwd, String oldPwd, final BooleanResultCallback callback) {
        if (taskDispatcher == null) {
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }

        // Both passwords are encrypted; note that the argument order is new password first, then
        // old.
        Map<String, Object> params = new HashMap<>();
        params.put("new_password", RSAUtils.encrypt(newPwd));
        params.put("old_password", RSAUtils.encrypt(oldPwd));

        taskDispatcher.getHttpClientHelper().post(TextUtils.isEmpty(FeatureConfigManager.getInstance().getPublicKey()) ? USER_CHANGE_PWD : USER_SECURITY_CHANGE_PWD, params, new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo obj) {
                // Success carries no data beyond reaching this branch, so it maps straight to
                // true.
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
     * 请求验证码，用于注册
     */
    public void registerRequestCode(String tel, final SimpleResultCallback<String> callback) {
        if (taskDispatcher == null) {
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }

        // Same flow as requestCode but against the register path, e.g. tel 5550100 gives
        // /user/register/send_code/5550100.
        String path = String.format(USER_REGISTER_GET_VERIFY_CODE, tel);
        taskDispatcher.getHttpClientHelper().post(path, new Callback<VerifyCodeInfo>() {
            @Override
            public void onSuccess(VerifyCodeInfo verifyCodeInfo) {
                if (callback != null) {
                    callback.onSuccess(verifyCodeInfo.getCode());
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
     * Sends the sign-up form to the plain or security register path and relays the whole
     * RegisterInfo.
     */
    public void visitorRegister(String name, String zip, String tel, String verifyToken, String password, final SimpleResultCallback<RegisterInfo> callback) {
        if (taskDispatcher == null) {
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }

        // Only the password is encrypted; name, zip, tel and verifyToken are sent as given.
        Map<String, Object> params = new HashMap<>();
        params.put("name", name);
        params.put("zip", zip);
        params.put("tel", tel);
        params.put("verify_token", verifyToken);
        params.put("password", RSAUtils.encrypt(password));

        taskDispatcher.getHttpClientHelper().post(TextUtils.isEmpty(FeatureConfigManager.getInstance().getPublicKey()) ? USER_REGISTER : USER_SECURITY_REGISTER, params, new Callback<RegisterInfo>() {

            @Override
            public void onSuccess(RegisterInfo registerInfo) {
                if (callback != null) {
                    callback.onSuccess(registerInfo);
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
     * 获取服务信息
     */
    public void getServerInfo(final SimpleResultCallback<ServerInfo> callback) {
        if (taskDispatcher == null) {
            if (callback != null) {
                // A missing dispatcher is reported here as UNKNOWN rather than
                // TASK_DISPATCHER_NULL.
                callback.onFail(RceErrorCode.UNKNOWN);
            }
            return;
        }

        // The only GET request in this class; the parsed ServerInfo is relayed as is.
        taskDispatcher.getHttpClientHelper().get(SERVER_INFO, new Callback<ServerInfo>() {

            @Override
            public void onSuccess(ServerInfo serverInfo) {
                if (callback != null) {
                    callback.onSuccess(serverInfo);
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
     * 获取当前登录状态
     */
    public List<LoginInfo.LoginStatusEntity> getLoginStatuses() {
        // Returns the stored list itself, not a copy, so callers see later in-place patches; null
        // until a status update has run.
        return loginStatuses;
    }

    /**
     * 更新登录状态
     */
    void updateLoginStatuses(PresenceNotificationMessage message) {
        // A new entity is built from the message so that its title can be compared and its value
        // and timestamp copied.
        LoginInfo.LoginStatusEntity loginStatusEntity = new LoginInfo.LoginStatusEntity(message.getType(), message.getTargetId(), message.getTitle(), message.getValue(), message.getUpdateDt());
        if (loginStatuses != null) {
            for (LoginInfo.LoginStatusEntity entity : loginStatuses) {
                // Matching is by title only: the first entry with an equal title gets the new
                // value and update time, keeps its type and target id, and the method returns.
                // E.g. titles [A, B] plus a message titled B stays at two entries, while one
                // titled C grows the list to three.
                if (entity.getTitle().equals(loginStatusEntity.getTitle())) {
                    entity.setValue(loginStatusEntity.getValue());
                    entity.setUpdateDt(loginStatusEntity.getUpdateDt());
                    return ;
                }
            }

            loginStatuses.add(loginStatusEntity);
        } else {
            // A patch that arrives before any full load starts the list with this single entry.
            loginStatuses = new ArrayList<>();
            loginStatuses.add(loginStatusEntity);
        }
    }

    public void updateLoginStatuses(PresenceInfo info) {
        // Replaces any previous list outright instead of merging; a null or empty datas leaves an
        // empty list, not null.
        loginStatuses = new ArrayList<>();
        List<PresenceInfo.DatasEntity> datas = info.getDatas();
        if (datas != null && datas.size() > 0) {
            for (PresenceInfo.DatasEntity data : datas) {
                // Each presence entry is copied field for field into a login status, keeping the
                // server's order.
                LoginInfo.LoginStatusEntity entity = new LoginInfo.LoginStatusEntity(data.getType(), data.getTargetId(), data.getTitle(), data.getValue(), data.getUpdateDt());
                loginStatuses.add(entity);
            }
        }
    }
}
