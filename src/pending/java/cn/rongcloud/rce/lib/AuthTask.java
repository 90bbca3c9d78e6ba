/*
 * Handles account authentication: it builds login, refresh-login, logout, password,
 * verification-code and registration requests, posts them through the dispatcher's HTTP helper,
 * and turns the results into cached session data and notifications. A single lazily created
 * instance is set up by onInit, which stores the context and installs a message router that reacts
 * to inactive and password-updated commands. The dispatcher drives the lifecycle hooks
 * (onLoginSuccess, onLoginFail, onConnectSuccess, onReLogin, onInactive), which fan out to
 * registered LoginStateObservers on the UI handler and keep reLoginType current. The per-device
 * login status list is filled from login responses and later patched by presence messages.
 * Requests carrying a password go to the security endpoints whenever the feature config holds a
 * non-empty public key.
 */
package cn.rongcloud.rce.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.event.Event;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.message.InactiveCommandMessage;
import cn.rongcloud.rce.lib.message.PresenceNotificationMessage;
import cn.rongcloud.rce.lib.message.UpdateStatusMessage;
import cn.rongcloud.rce.lib.model.LoginInfo;
import cn.rongcloud.rce.lib.model.LoginStatus;
import cn.rongcloud.rce.lib.model.RefreshTokenInfo;
import cn.rongcloud.rce.lib.model.RegisterInfo;
import cn.rongcloud.rce.lib.model.ServerInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.VerificationCodeInfo;
import cn.rongcloud.rce.lib.model.VerifyCodeInfo;
import cn.rongcloud.rce.lib.net.HttpClientHelper;
import cn.rongcloud.rce.lib.net.RceErrorCode;
import cn.rongcloud.rce.lib.net.internal.GsonBaseInfo;
import cn.rongcloud.rce.lib.utils.DeviceInfoUtils;
import cn.rongcloud.rce.lib.utils.RSAUtils;

import io.rong.imkit.RongIM;
import io.rong.imkit.utilities.LangUtils;
import io.rong.imlib.common.DeviceUtils;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 用户认证的任务
 */
public class AuthTask extends ITask {
    /**
     * Paths are relative to the HTTP helper. The ones with %s are filled in with String.format
     * before posting; the rest are posted as they stand.
     */
    private static final String USER_LOGIN = "/user/login";//登录服务
    private static final String USER_LOGIN_REFRESH = "/user/login_refresh";//登录刷新
    private static final String USER_LOGOUT = "/user/logout";//注销登录服务
    private static final String USER_REFRESH_TOKEN = "/user/refresh_token";//刷新Token服务
    /**
     * Filled with the account name, so "alice" gives "/user/resetpwd/send_code/alice".
     */
    private static final String USER_REQUEST_CODE = "/user/resetpwd/send_code/%s";//重置密码获取验证码的服务
    private static final String USER_REGISTER_GET_VERIFY_CODE = "/user/register/send_code/%s";//注册时获取验证码的服务
    /**
     * Takes two values in order, account then code, so "alice" and "123456" give
     * "/user/verify_code/alice/123456".
     */
    private static final String USER_VERIFY_CODE = "/user/verify_code/%s/%s";//校验验证码的服务
    private static final String USER_REGISTER = "/user/register";//注册服务
    private static final String USER_RESET_PWD = "/user/reset_password";//重置密码服务
    private static final String USER_CHANGE_PWD = "/user/change_password";//修改密码服务

    /**
     * These security variants replace the plain paths whenever FeatureConfigManager reports a
     * public key that TextUtils.isEmpty rejects as empty. With an empty or null key, the plain
     * path is used.
     */
    private static final String USER_SECURITY_LOGIN = "/user/security_login";//安全登录
    private static final String USER_SECURITY_REGISTER = "/user/security_register";//安全注册
    private static final String USER_SECURITY_RESET_PWD = "/user/security_reset_password";//安全重置密码
    private static final String USER_SECURITY_CHANGE_PWD = "/user/security_change_password";//安全修改密码

    /**
     * verifyPwd switches between these two by the same public-key rule.
     */
    private static final String USER_VERIFY_PASSWORD = "/user/verify_password";//校验密码
    private static final String USER_SECURITY_VERIFY_PASSWORD = "/user/security_verify_password";//安全校验密码
    private static final String SERVER_INFO = "/misc/version";//获取服务器信息
    /**
     * Set only in onInit. Every request builder that reads device, language or package data needs
     * onInit to have run first.
     */
    private Context context;
    /**
     * Holds the latest per-device login statuses. Each successful login or refresh-login replaces
     * the list, and updateLoginStatuses patches it in place. It stays null until one of those
     * happens.
     */
    private List<LoginInfo.LoginStatusEntity> loginStatuses;
    /**
     * This is a plain ArrayList, so duplicates are kept. An observer added twice is notified
     * twice, and each remove drops only one occurrence.
     */
    private List<LoginStateObserver> loginStateObservers = new ArrayList<>();
    /**
     * Records why the user was last sent to re-login. It is null after loginWithCache, login or
     * onLoginSuccess, holds the given type after onReLogin, and holds TYPE_ACCOUNT_DISABLE after
     * onInactive.
     */
    private ReLoginType reLoginType;

    /**
     * The holder class is initialised on the first call, so by JVM class-initialisation rules the
     * instance is created lazily and only once.
     */
    public static AuthTask getInstance() {
        return SingleTonHolder.sIns;
    }

    public ReLoginType getReLoginType() {
        return reLoginType;
    }

    /**
     * Lets a caller drop the stored reason once it has been handled, so a later getReLoginType
     * returns null.
     */
    public void clearReloginType() {
        reLoginType = null;
    }

    //提供单例
    private static class SingleTonHolder {
        private static AuthTask sIns = new AuthTask();
    }

    private AuthTask() {
    }


    /**
     * Registers the inactive command message type so that incoming messages of that type can be
     * decoded. It then installs a router that consumes two command kinds.
     */
    @Override
    public void onInit(Context context, TaskDispatcher taskDispatcher) {
        super.onInit(context, taskDispatcher);
        this.context = context;
        RongIM.registerMessageType(InactiveCommandMessage.class);
        IMTask.getInstance().addReceiveMessageWrapperRouter(new IMTask.ReceiveMessageWrapperRouter() {
            @Override
            public boolean onReceived(Message message, int left, boolean isOffline, boolean hasPackage) {
                if (message.getContent() instanceof InactiveCommandMessage) {
                    // The event is posted on the greenrobot bus before the dispatcher is told to
                    // go inactive. Returning true marks the message as handled.
                    EventBus.getDefault().post(new Event.ReceiveInactiveEvent());
                    AuthTask.this.taskDispatcher.inactive();
                    return true;
                } else if (message.getContent() instanceof UpdateStatusMessage) {
                    UpdateStatusMessage statusMessage = (UpdateStatusMessage) message.getContent();
                    // 处理密码修改命令
                    if (statusMessage.getCommandType() == UpdateStatusMessage.CommandType.Password_Updated) {
                        SharedPreferences preferences = context.getSharedPreferences("RceSp", Context.MODE_PRIVATE);
                        long lastLoginTime = preferences.getLong("lastLoginTime", 0);
                        boolean isFirstResetPwd = preferences.getBoolean("isFirstResetPwd", false);
                        if (statusMessage.getVersion() > lastLoginTime && isFirstResetPwd) {
                            AuthTask.this.taskDispatcher.reLogin(ReLoginType.TYPE_PASSWORD_CHANGED);
                        }

                    }
                    // Every UpdateStatusMessage is consumed here, including other command types
                    // and password updates that did not lead to a re-login.
                    return true;
                }
                // Any other content is left unclaimed by this router.
                return false;
            }
        });
    }

    /**
     * Posting queues the observer loop on the UI handler, while reLoginType is cleared directly in
     * the calling thread.
     */
    @Override
    public void onLoginSuccess(String token, StaffInfo myInfo) {
        taskDispatcher.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                for (LoginStateObserver observer : loginStateObservers) {
                    observer.onLoginSuccess();
                }
            }
        });
        reLoginType = null;
    }

    /**
     * Forwards the error code and the server's LoginInfo unchanged to each observer on the UI
     * handler.
     */
    @Override
    public void onLoginFail(RceErrorCode errorCode, LoginInfo info) {
        taskDispatcher.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                for (LoginStateObserver observer : loginStateObservers) {
                    observer.onLoginFailure(errorCode, info);
                }
            }
        });
    }

    /**
     * The userId is not passed on; observers receive only the signal.
     */
    @Override
    public void onConnectSuccess(String userId) {
        taskDispatcher.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                for (LoginStateObserver observer : loginStateObservers) {
                    observer.onConnectSuccess();
                }
            }
        });
    }

    /**
     * The field is assigned in the calling thread right after the loop is queued, so it already
     * holds the new type when the UI handler runs the loop from a later message.
     */
    @Override
    public void onReLogin(ReLoginType type) {
        taskDispatcher.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                for (LoginStateObserver observer : loginStateObservers) {
                    observer.onReLogin(type);
                }
            }
        });
        reLoginType = type;
    }

    /**
     * Clears every cache before notifying observers, then stores TYPE_ACCOUNT_DISABLE as the
     * re-login reason for getReLoginType.
     */
    @Override
    public void onInactive() {
        CacheTask.getInstance().clearAllCache();
        taskDispatcher.getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                for (LoginStateObserver observer : loginStateObservers) {
                    observer.onInactive();
                }
            }
        });
        reLoginType = ReLoginType.TYPE_ACCOUNT_DISABLE;
    }


    /**
     * 刷新Token
     *
     * @param callback 回调
     */
    public void refreshToken(final SimpleResultCallback<String> callback) {
        // Only the token string from the response reaches the callback, and a null callback is
        // tolerated on both paths.
        taskDispatcher.getHttpClientHelper().post(USER_REFRESH_TOKEN, new HttpClientHelper.Callback<RefreshTokenInfo>() {
            @Override
            public void onSuccess(RefreshTokenInfo info) {
                if (callback != null) {
                    callback.onSuccess(info.getToken());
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
     * Resumes a session from the cached account, token and device id without asking for the
     * password. The database for the cached user id is opened first, because the current user
     * record is read from it. If that record exists, a refresh-login is fired asynchronously and
     * loginSuccess is reported at once with the cached token and true, without waiting for the
     * refresh. Otherwise the user is sent to re-login with TYPE_NOT_LOGIN.
     */
    public void loginWithCache() {
        RceLog.i(TAG, "loginWithCache");
        final String userName = CacheTask.getInstance().getAccount();
        final String token = CacheTask.getInstance().getToken();
        String deviceId = CacheTask.getInstance().getDeviceId();
        taskDispatcher.initDBIfNeed(CacheTask.getInstance().getUserId());
        final StaffInfo staffInfo = taskDispatcher.getCurrentUserInfo();
        reLoginType = null;
        if (staffInfo != null) {
            //异步调用刷新登录接口
            internalRefreshLogin(userName, deviceId, LoginStatus.LOGIN_STATUS.online, new LoginCallback() {
                @Override
                public void onSuccess(LoginInfo result) {
                    // On refresh success, the statuses are replaced and broadcast, and the refresh
                    // time and mobile access flag are cached. The user fields come from the
                    // locally stored staff record, but the token comes from the response.
                    loginStatuses = result.getLoginStatus();
                    io.rong.eventbus.EventBus.getDefault().post(new cn.rongcloud.rce.lib.model.Event.LoginStatusEvent(loginStatuses));
                    CacheTask.getInstance().cacheRefreshTime();
                    CacheTask.getInstance().setMobileAccess(result.getMobileAccess());
                    RceLog.i(TAG, "internalRefreshLogin : " + loginStatuses);
                    CacheManager.getInstance().cacheUserId(staffInfo.getUserId());
                    CacheManager.getInstance().cacheUserName(staffInfo.getName());
                    CacheManager.getInstance().cacheUserPortrait(staffInfo.getPortraitUrl());
                    CacheManager.getInstance().cacheToken(result.getToken());
                    CacheManager.getInstance().cacheIsLogin(true);
                    CacheManager.getInstance().cachePhone(staffInfo.getMobile());
                }

                @Override
                public void onFail(RceErrorCode e, LoginInfo info) {
                    // A failed refresh is only logged, and the session already started from cache
                    // is left as it is.
                    RceLog.e(TAG, "internalRefreshLogin : " + e);
                }
            });
            // This runs before the refresh request completes, so observers may see login success
            // while the refresh is still in flight.
            taskDispatcher.loginSuccess(token, staffInfo, true);
            io.rong.eventbus.EventBus.getDefault().post(new cn.rongcloud.rce.lib.model.Event.SyncStartEvent());
        } else {
            RceLog.w(TAG, "can not get myStaff from db, db upgrade maybe. need relogin");
            taskDispatcher.reLogin(ReLoginType.TYPE_NOT_LOGIN);
        }
    }


    /**
     * Sends the same body as a password login but without a password, posted to the refresh-login
     * path. Results and errors go straight to the callback if it is not null.
     */
    private void internalRefreshLogin(String userName, String deviceId, LoginStatus.LOGIN_STATUS status, final LoginCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("username", userName);
        Map<String, Object> agentMap = new HashMap<>();
        agentMap.put("platform", "Android");
        agentMap.put("device_id", deviceId);
        params.put("agent", agentMap);
        params.put("status", status.name());
        //设备信息
        Map<String, Object> deviceInfo = new HashMap<>();
        deviceInfo.put("app_version", DeviceInfoUtils.getVersionName(context));
        deviceInfo.put("app_version_code", DeviceInfoUtils.getVersionCode(context));
        // Any current language other than the China locale is reported as "en-US".
        deviceInfo.put("app_language", LangUtils.getCurrentLanguage(context).value().equals(LangUtils.RCLocale.LOCALE_CHINA.value()) ? "zh-CN" : "en-US" );
        deviceInfo.put("os_version", DeviceInfoUtils.getBuildVersion());
        deviceInfo.put("device_name", DeviceInfoUtils.getPhoneBrand());
        deviceInfo.put("device_model", DeviceInfoUtils.getPhoneModel());
        deviceInfo.put("network", DeviceInfoUtils.getCurrentNetType(context));
        deviceInfo.put("timezone", DeviceInfoUtils.getCurrentTimeZone());
        deviceInfo.put("operator", DeviceInfoUtils.getProvidersName(context));
        deviceInfo.put("imei", DeviceUtils.getDeviceId(context));
        deviceInfo.put("package_name", context.getPackageName());
        params.put("device_info", deviceInfo);
        taskDispatcher.getHttpClientHelper().post(USER_LOGIN_REFRESH, params, new HttpClientHelper.ResultCallback<LoginInfo>() {
            @Override
            public void onSuccess(LoginInfo result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFail(RceErrorCode e, LoginInfo loginInfo) {
                if (callback != null) {
                    callback.onFail(e, loginInfo);
                }
            }
        });
    }

    /**
     * Performs a password login and hands a successful result to GetWayTask.loginGetWay with the
     * server's session id, instead of calling the dispatcher's loginSuccess. On success it saves
     * the staff record and caches the code, refresh time, app key, login info and the same
     * CacheManager fields as login. On failure it posts a LoginGetWaySessionIdEvent with false,
     * the error code and null.
     */
    public void loginByGetWayToken(final String mdmCode, String password, final String mobile, LoginStatus.LOGIN_STATUS loginStatus, final String deviceId) {
        Map<String, Object> params = new HashMap<>();
        params.put("username", mdmCode);
        params.put("password", RSAUtils.encrypt(password));
        Map<String, Object> agentMap = new HashMap<>();
        agentMap.put("platform", "Android");
        agentMap.put("device_id", deviceId);
        params.put("agent", agentMap);
        params.put("status", loginStatus.name());
        Map<String, Object> deviceInfo = new HashMap<>();
        deviceInfo.put("app_version", DeviceInfoUtils.getVersionName(context));
        deviceInfo.put("app_version_code", DeviceInfoUtils.getVersionCode(context));
        deviceInfo.put("app_language", LangUtils.getCurrentLanguage(context).value().equals(LangUtils.RCLocale.LOCALE_CHINA.value()) ? "zh-CN" : "en-US" );
        deviceInfo.put("os_version", DeviceInfoUtils.getBuildVersion());
        deviceInfo.put("device_name", DeviceInfoUtils.getPhoneBrand());
        deviceInfo.put("device_model", DeviceInfoUtils.getPhoneModel());
        deviceInfo.put("network", DeviceInfoUtils.getCurrentNetType(context));
        deviceInfo.put("timezone", DeviceInfoUtils.getCurrentTimeZone());
        deviceInfo.put("operator", DeviceInfoUtils.getProvidersName(context));
        deviceInfo.put("imei", DeviceUtils.getDeviceId(context));
        deviceInfo.put("package_name", context.getPackageName());
        params.put("device_info", deviceInfo);
        taskDispatcher.getHttpClientHelper().post(TextUtils.isEmpty(FeatureConfigManager.getInstance().getPublicKey()) ? USER_LOGIN : USER_SECURITY_LOGIN, params, new HttpClientHelper.Callback<LoginInfo>() {
            @Override
            public void onSuccess(LoginInfo loginInfo) {
                StaffInfo staffInfo = loginInfo.getStaffInfo();
                // The user type arrives on the outer LoginInfo, so it is copied onto the staff
                // record before the record is saved.
                staffInfo.setUserType(loginInfo.getUserType());
                io.rong.eventbus.EventBus.getDefault().post(new cn.rongcloud.rce.lib.model.Event.SyncStartEvent());
                UserTask.getInstance().saveStaffInfoToDb(staffInfo);
                CacheTask.getInstance().cacheCode(staffInfo.getCode());
                CacheTask.getInstance().cacheRefreshTime();
                CacheTask.getInstance().cacheAppKey(FeatureConfigManager.getInstance().getRongIMInfo().getAppKey());
                CacheTask.getInstance().cacheLoginInfo(loginInfo.getStaffInfo().getUserId(), mdmCode, mobile, loginInfo.getToken(), deviceId, loginInfo.getPwdSecurity(), loginInfo.getMobileAccess());
                loginStatuses = loginInfo.getLoginStatus();
                CacheManager.getInstance().cacheUserId(staffInfo.getUserId());
                CacheManager.getInstance().cacheUserName(staffInfo.getName());
                CacheManager.getInstance().cacheUserPortrait(staffInfo.getPortraitUrl());
                CacheManager.getInstance().cacheToken(loginInfo.getToken());
                CacheManager.getInstance().cacheIsLogin(true);
                CacheManager.getInstance().cachePhone(staffInfo.getMobile());
                String sessionId = loginInfo.getSession_id();
                GetWayTask.getInstance().loginGetWay(mdmCode, staffInfo, sessionId);
            }

            @Override
            public void onFail(RceErrorCode e) {
                io.rong.eventbus.EventBus.getDefault().post(new cn.rongcloud.rce.lib.model.Event.LoginGetWaySessionIdEvent(false, e, null));
            }
        });
    }

    /**
     * 应用登录
     *
     * @param userName   账号
     * @param pwd        密码
     * @param status     登录状态
     * @param deviceId   设备ID
     * @param loginCallback 回调
     */
    private void internalLogin(String userName, String pwd, LoginStatus.LOGIN_STATUS status, final String deviceId, final LoginCallback loginCallback) {
        // Builds the shared login body: the account name, the password after RSAUtils.encrypt, an
        // agent map with platform and device id, the status enum's name, and a device_info map of
        // app, OS, network and device details.
        Map<String, Object> params = new HashMap<>();
        params.put("username", userName);
        params.put("password", RSAUtils.encrypt(pwd));
        Map<String, Object> agentMap = new HashMap<>();
        agentMap.put("platform", "Android");
        agentMap.put("device_id", deviceId);
        params.put("agent", agentMap);
        params.put("status", status.name());
        //设备信息
        Map<String, Object> deviceInfo = new HashMap<>();
        deviceInfo.put("app_version", DeviceInfoUtils.getVersionName(context));
        deviceInfo.put("app_version_code", DeviceInfoUtils.getVersionCode(context));
        deviceInfo.put("app_language", LangUtils.getCurrentLanguage(context).value().equals(LangUtils.RCLocale.LOCALE_CHINA.value()) ? "zh-CN" : "en-US" );
        deviceInfo.put("os_version", DeviceInfoUtils.getBuildVersion());
        deviceInfo.put("device_name", DeviceInfoUtils.getPhoneBrand());
        deviceInfo.put("device_model", DeviceInfoUtils.getPhoneModel());
        deviceInfo.put("network", DeviceInfoUtils.getCurrentNetType(context));
        deviceInfo.put("timezone", DeviceInfoUtils.getCurrentTimeZone());
        deviceInfo.put("operator", DeviceInfoUtils.getProvidersName(context));
        deviceInfo.put("imei", DeviceUtils.getDeviceId(context));
        deviceInfo.put("package_name", context.getPackageName());
        params.put("device_info", deviceInfo);

        // The endpoint follows the public-key rule. Both outcomes are forwarded unchanged, and the
        // failure path keeps whatever LoginInfo the helper supplies.
        taskDispatcher.getHttpClientHelper().post(TextUtils.isEmpty(FeatureConfigManager.getInstance().getPublicKey()) ? USER_LOGIN : USER_SECURITY_LOGIN, params, new HttpClientHelper.ResultCallback<LoginInfo>() {
            @Override
            public void onSuccess(LoginInfo info) {
                if (loginCallback != null) {
                    loginCallback.onSuccess(info);
                }
            }

            @Override
            public void onFail(RceErrorCode e, LoginInfo loginInfo) {
                if (loginCallback != null) {
                    loginCallback.onFail(e, loginInfo);
                }
            }
        });
    }


    /**
     * 应用登录
     *
     * @param account  账号
     * @param password 密码
     * @param mobile   手机号
     * @param status   登录状态
     */
    public void login(final String account, String password, final String mobile, LoginStatus.LOGIN_STATUS status) {
        // The device id is derived with the configured app key. The same value is cached with the
        // login info on success, so a later loginWithCache sends the same id.
        final String deviceId = DeviceUtils.getDeviceId(context, FeatureConfigManager.getInstance().getRongIMInfo().getAppKey());
        reLoginType = null;
        internalLogin(account, password, status, deviceId, new LoginCallback() {
            @Override
            public void onSuccess(LoginInfo result) {
                StaffInfo staffInfo = result.getStaffInfo();
                staffInfo.setUserType(result.getUserType());
                // The user type is set before loginSuccess so the dispatcher receives the complete
                // record. The sync-start event follows, and only then is the record saved and the
                // caches written.
                taskDispatcher.loginSuccess(result.getToken(), staffInfo, false);
                io.rong.eventbus.EventBus.getDefault().post(new cn.rongcloud.rce.lib.model.Event.SyncStartEvent());
                UserTask.getInstance().saveStaffInfoToDb(staffInfo);
                CacheTask.getInstance().cacheCode(staffInfo.getCode());
                CacheTask.getInstance().cacheRefreshTime();
                CacheTask.getInstance().cacheAppKey(FeatureConfigManager.getInstance().getRongIMInfo().getAppKey());
                CacheTask.getInstance().cacheLoginInfo(result.getStaffInfo().getUserId(), account, mobile, result.getToken(), deviceId, result.getPwdSecurity(), result.getMobileAccess());
                // Statuses from the response replace any earlier list and are broadcast on the
                // io.rong event bus.
                loginStatuses = result.getLoginStatus();
                io.rong.eventbus.EventBus.getDefault().post(new cn.rongcloud.rce.lib.model.Event.LoginStatusEvent(loginStatuses));
                CacheManager.getInstance().cacheUserId(staffInfo.getUserId());
                CacheManager.getInstance().cacheUserName(staffInfo.getName());
                CacheManager.getInstance().cacheUserPortrait(staffInfo.getPortraitUrl());
                CacheManager.getInstance().cacheToken(result.getToken());
                CacheManager.getInstance().cacheIsLogin(true);
                CacheManager.getInstance().cachePhone(staffInfo.getMobile());
            }

            @Override
            public void onFail(RceErrorCode e, LoginInfo info) {
                // Failures go to the dispatcher's loginFail together with the server's LoginInfo,
                // which may carry details beyond the error code.
                taskDispatcher.loginFail(e, info);
            }
        });
    }

    /**
     * 校验当前用户的登录密码
     *
     * @param pwd  用户的密码
     * @param callback 回调
     */
    public void verifyPwd(String pwd, final Callback<Boolean> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("password", RSAUtils.encrypt(pwd));
        // Only the encrypted password is sent, and the endpoint follows the public-key rule.
        taskDispatcher.getHttpClientHelper().post(TextUtils.isEmpty(FeatureConfigManager.getInstance().getPublicKey()) ? USER_VERIFY_PASSWORD : USER_SECURITY_VERIFY_PASSWORD, params, new HttpClientHelper.Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                if (callback != null) {
                    // The server's Boolean verdict is passed on to the caller.
                    callback.onSuccess(aBoolean);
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
     * 退出登录
     *
     * @param callback 回调
     */
    public void logout(final BooleanResultCallback callback) {
        RceLog.i(TAG, "RCE---logout");
        // The server logout's result is not reported to the caller. Success and failure both
        // continue to GetWayTask.logoutGetWay, which receives the caller's callback.
        taskDispatcher.getHttpClientHelper().post(USER_LOGOUT, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                GetWayTask.getInstance().logoutGetWay(callback);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                GetWayTask.getInstance().logoutGetWay(callback);
            }
        });
    }

    /**
     * Drops every observer at once, including ones registered by other components.
     */
    public void clearLoginStateObserver() {
        loginStateObservers.clear();
    }

    public void addLoginStateObserver(LoginStateObserver loginStateObserver) {
        loginStateObservers.add(loginStateObserver);
    }

    public void removeLoginStateObserver(LoginStateObserver loginStateObserver) {
        loginStateObservers.remove(loginStateObserver);
    }

    /**
     * 请求验证码的服务
     *
     * @param userName 账号
     * @param callback 回调
     */
    public void requestCode(String userName, final SimpleResultCallback<String> callback) {
        // The account name goes into the path as is, without encoding.
        String path = String.format(USER_REQUEST_CODE, userName);
        taskDispatcher.getHttpClientHelper().post(path, new HttpClientHelper.Callback<VerifyCodeInfo>() {
            @Override
            public void onSuccess(VerifyCodeInfo verifyCodeInfo) {
                if (callback != null) {
                    // Only the code field of the response reaches the callback.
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
     *
     * @param userName 用户名
     * @param userCode 验证码
     * @param callback 回调
     */
    public void verifyCode(String userName, String userCode, final SimpleResultCallback<String> callback) {
        // Both values go into the path unencoded, and the callback receives the code field of the
        // VerificationCodeInfo.
        String path = String.format(USER_VERIFY_CODE, userName, userCode);
        taskDispatcher.getHttpClientHelper().post(path, new HttpClientHelper.Callback<VerificationCodeInfo>() {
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
     * 重置密码
     *
     * @param userName    用户名
     * @param newPwd      新密码
     * @param verifyToken 验证Token
     * @param callback    回调
     */
    public void resetPassword(String userName, String newPwd, String verifyToken, final BooleanResultCallback callback) {
        // The new password is encrypted, while user_name and verify_token are sent as given.
        Map<String, Object> params = new HashMap<>();
        params.put("verify_token", verifyToken);
        params.put("new_password", RSAUtils.encrypt(newPwd));
        params.put("user_name", userName);
        taskDispatcher.getHttpClientHelper().post(TextUtils.isEmpty(FeatureConfigManager.getInstance().getPublicKey()) ? USER_RESET_PWD : USER_SECURITY_RESET_PWD, params, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                // Success is reported as true regardless of what the response body holds.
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
     * 修改密码的服务
     *
     * @param newPwd      新密码
     * @param oldPwd      旧密码
     * @param callback    回调
     */
    public void changePassword(String newPwd, String oldPwd, final BooleanResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        // Both passwords are encrypted separately. The endpoint follows the public-key rule, and
        // success is reported as true regardless of the body.
        params.put("new_password", RSAUtils.encrypt(newPwd));
        params.put("old_password", RSAUtils.encrypt(oldPwd));
        taskDispatcher.getHttpClientHelper().post(TextUtils.isEmpty(FeatureConfigManager.getInstance().getPublicKey()) ? USER_CHANGE_PWD : USER_SECURITY_CHANGE_PWD, params, new HttpClientHelper.Callback<GsonBaseInfo>() {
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
     * 注册时获取验证码的服务
     *
     * @param name     外部用户名
     * @param callback 回调
     */
    public void registerRequestCode(String name, final SimpleResultCallback<String> callback) {
        // Has the same shape as requestCode but uses the registration path, with the name inserted
        // unencoded.
        String path = String.format(USER_REGISTER_GET_VERIFY_CODE, name);
        taskDispatcher.getHttpClientHelper().post(path, new HttpClientHelper.Callback<VerifyCodeInfo>() {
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
     * 外部用户注册
     *
     * @param name        外部用户名
     * @param zip         国家地区代码
     * @param tel         电话
     * @param verifyToken 手机号验证Token
     * @param pwd         密码
     * @param callback    回调
     */
    public void visitorRegister(String name, String zip, String tel, String verifyToken, String pwd, final SimpleResultCallback<RegisterInfo> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("name", name);
        params.put("zip", zip);
        params.put("tel", tel);
        params.put("verify_token", verifyToken);
        // Only the password is encrypted; name, zip, tel and verify_token are sent as given.
        params.put("password", RSAUtils.encrypt(pwd));
        taskDispatcher.getHttpClientHelper().post(TextUtils.isEmpty(FeatureConfigManager.getInstance().getPublicKey()) ? USER_REGISTER : USER_SECURITY_REGISTER, params, new HttpClientHelper.Callback<RegisterInfo>() {
            @Override
            public void onSuccess(RegisterInfo registerInfo) {
                // The callback is called without a null check, so callers must pass one.
                callback.onSuccess(registerInfo);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                callback.onFail(errorCode);
            }
        });
    }

    /**
     * 获取ServerInfo
     * @param resultCallback 回调方法
     */
    public void getServerInfo(final SimpleResultCallback<ServerInfo> resultCallback) {
        // This is the only GET request here. The parsed ServerInfo goes to resultCallback, which
        // must not be null.
        taskDispatcher.getHttpClientHelper().get(SERVER_INFO, new HttpClientHelper.Callback<ServerInfo>() {
            @Override
            public void onSuccess(ServerInfo serverInfo) {
                resultCallback.onSuccess(serverInfo);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                resultCallback.onFail(errorCode);
            }
        });
    }


    /**
     * Internal callback for login and refresh-login. Unlike HttpClientHelper.Callback, its failure
     * path also carries the server's LoginInfo.
     */
    public interface LoginCallback {
        void onSuccess(LoginInfo result);

        void onFail(RceErrorCode e, LoginInfo info);
    }

    /**
     * Listeners registered through addLoginStateObserver implement this. Each method is called on
     * the UI handler by the matching lifecycle hook in this class.
     */
    public interface LoginStateObserver extends ITaskObserver {

        /**
         * 当登录成功时的回调
         */
        void onLoginSuccess();

        /**
         * 当登录失败时的回调
         *
         * @param errorCode 错误码
         * @param info      登录信息
         */
        void onLoginFailure(RceErrorCode errorCode, LoginInfo info);


        /**
         * 当融云连接成功时的回调
         */
        void onConnectSuccess();

        /**
         * 当需要重新登录时的回调
         */
        void onReLogin(ReLoginType reLoginType);

        /**
         * 当被设置未激活时的回调
         */
        void onInactive();
    }

    /**
     * Returns the list held here, not a copy. It is null before any login or presence update, and
     * updateLoginStatuses changes it in place.
     */
    public List<LoginInfo.LoginStatusEntity> getLoginStatuses() {
        return loginStatuses;
    }

    /**
     * Merges one presence notification into the status list by title. A matching title gets the
     * new value and update time in place, keeping its type and target id, and the search stops at
     * the first match. An unknown title is appended, and a null list is replaced by a new list
     * holding only this entry. With an entry "A" at value 1, a message for "A" with value 0 sets
     * it to 0, while a message for "B" is appended.
     */
    void updateLoginStatuses(PresenceNotificationMessage message) {
        LoginInfo.LoginStatusEntity messageLoginsStatus = new LoginInfo.LoginStatusEntity(message.getType(), message.getTargetId(), message.getTitle(), message.getValue(), message.getUpdateDt());
        if (loginStatuses != null) {
            boolean isExist = false;
            for (LoginInfo.LoginStatusEntity loginStatus : loginStatuses) {
                if (loginStatus.getTitle().equals(messageLoginsStatus.getTitle())) {
                    loginStatus.setValue(messageLoginsStatus.getValue());
                    loginStatus.setUpdateDt(messageLoginsStatus.getUpdateDt());
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                loginStatuses.add(messageLoginsStatus);
            }
        } else {
            loginStatuses = new ArrayList<>();
            loginStatuses.add(messageLoginsStatus);
        }
    }
}
