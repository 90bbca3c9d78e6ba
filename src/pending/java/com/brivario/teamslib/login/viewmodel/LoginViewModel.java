/*
 * Runs the app's login lifecycle, from a gateway login by SMS code or test account through the RCE
 * login to loading permission configs. A gateway login caches the gateway token and identity, then
 * sends that token, RSA-encrypted, as the RCE password. The RCE response's staff and session data
 * are cached, and getAuthority either reuses cached permission configs or fetches them before
 * calling the task dispatcher's loginSuccess. Results reach the UI only through the LiveData
 * fields, posted from network callbacks. A registered login-state observer turns dispatcher events
 * into LiveData updates or a forced logout. That logout ends the RCE, gateway, IM and VPN
 * sessions, clears caches and routes to the login screen.
 */
package com.brivario.teamslib.login.viewmodel;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.net.client.BooleanResultCallback;
import cn.rongcloud.common.net.client.ErrorCodeResult;
import cn.rongcloud.common.net.client.ResultCallBack;
import cn.rongcloud.common.net.client.ResultRceCallBack;
import cn.rongcloud.common.net.client.RetrofitClient;
import cn.rongcloud.common.util.debug.DebugUtils;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.esreport.EsReportUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.brivario.teamslib.cache.TeamsCacheUtil;
import com.brivario.teamslib.config.UniformAuth;
import com.brivario.teamslib.login.LogoutReason;
import com.brivario.teamslib.login.model.AppPermission;
import com.brivario.teamslib.login.model.ILoginService;
import com.quavetia.vpnclient.sdk.tunnelsdk.SnowCloudTunnel;
import com.quavetia.vpnclient.sdk.tunnelsdk.TunnelState;
import com.quavetia.vpnclient.sdk.usersdk.LoginState;
import com.quavetia.vpnclient.sdk.usersdk.SnowCloudUser;

import io.rong.imkit.RongIM;
import io.rong.imkit.model.GetWayLoginInfo;
import io.rong.imkit.model.LoginInfo;
import io.rong.imkit.model.LoginStatus;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.StaffExtraInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.imenum.AppPermissionType;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.DevicesManagerTask;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.rcelib.ITask;
import io.rong.imkit.rcelib.LoginStateObserver;
import io.rong.imkit.rcelib.TaskDispatcher;
import io.rong.imkit.rcelib.TaskManager;
import io.rong.imkit.rcelib.config.TeamsConfigInfo;
import io.rong.imkit.rcelib.config.model.AppCommonExtendDataInfo;
import io.rong.imkit.rcelib.config.model.SearchAndContactPermissionConfigInfo;
import io.rong.imkit.rcelib.utils.DeviceInfoUtils;
import io.rong.imkit.rcelib.utils.RSAUtils;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imkit.utils.language.LangUtils;
import io.rong.imlib.common.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Extends AndroidViewModel so it can take the Application in its constructor. Every network method
 * here returns at once and reports through LiveData or a caller's callback.
 */
public class LoginViewModel extends AndroidViewModel {
    private final String TAG = "LoginViewModel";
    /**
     * Holds the application context, not an Activity one. It is used for device info, the package
     * name and routing to the login screen.
     */
    private final Context context;
    private final ILoginService iLoginService;
    /**
     * Stays null until the first RCE login or token refresh succeeds; each success replaces it
     * with the response's list.
     */
    private List<LoginInfo.LoginStatusEntity> loginStatuses;

    /**
     * All five LiveData fields are written with postValue from callbacks. If several values are
     * posted before the main thread runs, observers get only the last one.
     */
    private MutableLiveData<Boolean> loadingLiveData = new MutableLiveData<>();
    private MutableLiveData<ErrorCodeResult> toastLiveData = new MutableLiveData<>();
    /**
     * Receives the gateway login response before the RCE login starts, so the UI can show the
     * identity even if the RCE step later fails.
     */
    private MutableLiveData<GetWayLoginInfo> getWayLoginInfoLiveData = new MutableLiveData<>();
    /**
     * Carries login outcomes to the screen. This class posts NO_LOGIN, LOGIN_SUCCESS, LOGIN_FAIL,
     * IM_CONNECT_SUCCESS and DB_VALID.
     */
    private MutableLiveData<LoginOperation> loginOperationLiveData = new MutableLiveData<>();
    private MutableLiveData<SendMsgCodeResult> sendMsgCodeLiveData = new MutableLiveData<>();

    /**
     * Stays null until addLoginStateObserver runs, which is why removeLoginStateObserver checks it
     * first.
     */
    private MyLoginStateObserver loginObserver;

    /**
     * Stays null when TaskManager has no instance at construction time, so every loginSuccess call
     * below is guarded.
     */
    private TaskDispatcher taskDispatcher;

    public LoginViewModel(Application application) {
        super(application);
        this.context = application.getApplicationContext();
        // One Retrofit service per view model. Every request method in this class enqueues its
        // call through it.
        iLoginService = RetrofitClient.newInstance().createService(ILoginService.class);
        // getInstance is called twice. The null check keeps the constructor from throwing when the
        // task layer is not set up yet.
        if (TaskManager.getInstance() != null) {
            this.taskDispatcher = TaskManager.getInstance().getDispatcher();
        }
    }


    /**
     * 1.发送手机验证码
     * 2.登录网关
     * 3.登录RCE
     *
     * @param phoneNum 手机号
     */
    public void sendMsgCodeLogin(String phoneNum) {
        // The loading flag is cleared in both callbacks, so the spinner ends whether or not the
        // code was sent.
        loadingLiveData.postValue(true);
        Map<String, Object> params = new HashMap<>();
        params.put("phoneNumber", phoneNum);
        params.put("captchaType", "1");
        // The sent code is not kept here. The screen passes it back in requestLoginGetWayByMsgCode
        // together with the same phone number.
        iLoginService.sendMsgCodeLogin(ILoginService.GETWAY_USER_SEND_MSGCODE, params).enqueue(new ResultCallBack<Object>() {
            @Override
            public void onResponse(Object result) {
                loadingLiveData.postValue(false);
                sendMsgCodeLiveData.postValue(new SendMsgCodeResult(true, null));
            }

            @Override
            public void onError(ErrorCodeResult errorCodeResult) {
                loadingLiveData.postValue(false);
                // A failure goes out twice: as a SendMsgCodeResult with result false, and as a
                // toast.
                sendMsgCodeLiveData.postValue(new SendMsgCodeResult(false, errorCodeResult));
                toastLiveData.postValue(errorCodeResult);
            }
        });
    }

    /**
     * 根据手机验证码登录网关
     */
    public void requestLoginGetWayByMsgCode(String phoneNum, String msgCode) {
        // On success the flag is not cleared here. The chain continues into loginRceByGetWayToken,
        // whose failure path, or the observer's later events, post false.
        loadingLiveData.postValue(true);
        Map<String, Object> params = new HashMap<>();
        params.put("phoneNumber", phoneNum);
        params.put("smsCaptcha", msgCode);
        iLoginService.requestLoginGetWayByMsgCode(ILoginService.GETWAY_USER_LOGIN_MSGCODE, params).enqueue(new ResultCallBack<GetWayLoginInfo>() {
            @Override
            public void onResponse(GetWayLoginInfo loginInfo) {
                // A null body ends the chain silently: nothing is cached, nothing is posted and no
                // RCE login is tried.
                if (loginInfo != null) {
                    String getwayToken = loginInfo.token;
                    GetWayLoginInfo.UserInfoDTO userInfo = loginInfo.userInfoDTO;
                    // getway token缓存
                    CacheManager.getInstance().cacheGetWayToken(getwayToken);
                    // 统一身份认证信息
                    String domainAccount = userInfo.domainAccount;
                    String accountName = userInfo.accountName;
                    String nickname = userInfo.nickname;
                    String email = userInfo.email;
                    // 缓存统一身份认证信息
                    CacheManager.getInstance().cacheGetWayUserInfo(domainAccount, accountName, nickname, email);

                    // Posted after both gateway caches are written, so observers reading
                    // CacheManager see the new token and identity.
                    getWayLoginInfoLiveData.postValue(loginInfo);

                    // The gateway's mdmCode becomes the RCE username. The device id is the cached
                    // OAID, read at this point rather than passed in.
                    String username = userInfo.mdmCode;
                    String deviceId = CacheManager.getInstance().getOaid();

                    // 使用网关token登录rce
                    loginRceByGetWayToken(username, deviceId, getwayToken, LoginStatus.LOGIN_STATUS.online);
                }
            }

            @Override
            public void onError(ErrorCodeResult errorCodeResult) {
                toastLiveData.postValue(errorCodeResult);
                loadingLiveData.postValue(false);
                loginOperationLiveData.postValue(LoginOperation.LOGIN_FAIL);
            }
        });
    }

    /**
     * 请求登录Rce
     */
    public void loginRceByGetWayToken(String username, String deviceId, String getwayToken, LoginStatus.LOGIN_STATUS status) {
        // Shared by both gateway login paths; status is sent as the enum constant's name, for
        // example "online".
        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        // The RCE password field carries the gateway token, RSA-encrypted, instead of a user-typed
        // password.
        params.put("password", RSAUtils.encrypt(getwayToken));
        Map<String, Object> agentMap = new HashMap<>();
        agentMap.put("platform", "Android");
        agentMap.put("device_id", deviceId);
        params.put("agent", agentMap);
        params.put("status", status.name());

        //上传设备信息
        Map<String, Object> deviceInfo = new HashMap<>();
        String version = DeviceInfoUtils.getVersionName(context);
        deviceInfo.put("app_version", version);
        deviceInfo.put("app_version_code", DeviceInfoUtils.getVersionCode(context));
        // Only the China locale is reported as zh-CN. Every other current language, whatever it
        // is, is reported as en-US.
        deviceInfo.put("app_language", LangUtils.getCurrentLanguage(context).value().equals(LangUtils.RCLocale.LOCALE_CHINA.value()) ? "zh-CN" : "en-US");
        deviceInfo.put("os_version", DeviceInfoUtils.getBuildVersion());
        deviceInfo.put("device_name", DeviceInfoUtils.getPhoneBrand());
        deviceInfo.put("device_model", DeviceInfoUtils.getPhoneModel());
        deviceInfo.put("network", DeviceInfoUtils.getCurrentNetType(context));
        deviceInfo.put("timezone", DeviceInfoUtils.getCurrentTimeZone());
        deviceInfo.put("package_name", context.getPackageName());

        params.put("device_info", deviceInfo);

        // Chooses the endpoint from the configured public key. A null or empty key selects
        // USER_LOGIN; any non-empty key selects USER_SECURITY_LOGIN.
        iLoginService.requestUserLogin(TextUtils.isEmpty(FeatureConfigManager.getInstance().getPublicKey()) ? ILoginService.USER_LOGIN : ILoginService.USER_SECURITY_LOGIN, params).enqueue(new ResultRceCallBack<LoginInfo>() {
            @Override
            public void onResponse(LoginInfo loginInfo) {
                StaffInfo staffInfo = loginInfo.getStaffInfo();
                // The user type comes from the top level of the response, so it is copied onto
                // staffInfo before anything is cached from it.
                staffInfo.setUserType(loginInfo.getUserType());
                CacheTask.getInstance().cacheCode(staffInfo.getCode());
                CacheTask.getInstance().cacheRefreshTime();
                CacheTask.getInstance().cacheAppKey(FeatureConfigManager.getInstance().getRongIMInfo().getAppKey());
                // getAuthority reads its token back from CacheTask rather than from loginInfo.
                // This caching therefore has to finish before the getAuthority call at the end of
                // this callback.
                CacheTask.getInstance().cacheLoginInfo(staffInfo.getUserId(), username, deviceId, loginInfo.getToken(), loginInfo.getPwdSecurity(), loginInfo.getMobileAccess());
                //解析loginStatus
                loginStatuses = loginInfo.getLoginStatus();
                // 用户缓存信息
                CacheManager.getInstance().cacheUserId(staffInfo.getUserId());
                CacheManager.getInstance().cacheUserName(staffInfo.getName());
                CacheManager.getInstance().cacheUserPortrait(staffInfo.getPortraitUrl());
                CacheManager.getInstance().cacheToken(loginInfo.getToken());
                // The session id cached two lines below is what loginWithCache later checks to
                // decide whether the gateway session still exists.
                CacheManager.getInstance().cacheIsLogin(true);
                CacheManager.getInstance().cachePhone(staffInfo.getMobile());
                CacheManager.getInstance().cacheSessionId(loginInfo.getSession_id());
                // 解析工位信息
                String extra = staffInfo.getExtra();
                // The extra field is optional JSON. When it is empty, null or malformed, the
                // cached workplace name is simply not updated, and a parse error is only logged.
                if (!TextUtils.isEmpty(extra)) {
                    StaffExtraInfo staffExtraInfo = null;
                    try {
                        staffExtraInfo = new Gson().fromJson(extra, StaffExtraInfo.class);
                        if (staffExtraInfo != null) {
                            CacheManager.getInstance().cacheWorkplaceName(staffExtraInfo.workPlaceName);
                        }
                    } catch (JsonSyntaxException e) {
                        SLog.e(TAG, "parse staff extra failed: " + e.getMessage());
                    }
                }

                DebugUtils.getInstance().dot("手机号验证码/mock登录完成，开始拉取服务端权限配置信息");
                // 获取用户对应的权限信息、拉取权限和缓存
                getAuthority(staffInfo, false);
            }

            @Override
            public void onError(ErrorCodeResult errorCodeResult) {
                // A failed RCE login after a successful gateway login leaves the gateway token
                // cached. The UI sees the toast, the end of loading and LOGIN_FAIL.
                toastLiveData.postValue(errorCodeResult);
                loadingLiveData.postValue(false);
                loginOperationLiveData.postValue(LoginOperation.LOGIN_FAIL);
            }
        });
    }

    /**
     * Renews the gateway token for the given mdmCode and session id. With no callback, an internal
     * one keeps the cached token current; with a callback, the raw response goes only to the
     * caller and nothing is cached here.
     */
    public void requestUserLoginGetWayRefreshTokenOnly(String username, StaffInfo staffInfo, String sessionId, ResultCallBack callBack) {
        Map<String, Object> params = new HashMap<>();
        params.put("mdmCode", username);
        params.put("sessionId", sessionId);
        if (callBack == null) {
            iLoginService.requestUserLoginGetWayRefreshToken(ILoginService.GETWAY_LOGIN_REFRESH_TOKEN_AUTO, params).enqueue(new ResultCallBack<GetWayLoginInfo>() {
                @Override
                public void onResponse(GetWayLoginInfo loginInfo) {
                    // TextUtils.equals treats two nulls as equal. The cache is written only when
                    // the returned token differs from the stored one, and both branches log.
                    if (!TextUtils.equals(CacheManager.getInstance().getGetwayToken(), loginInfo.token)) {
                        SLog.d(TAG, "调用了网关Token续期接口Token发生改变");

                        String getwayToken = loginInfo.token;
                        // getway token缓存
                        CacheManager.getInstance().cacheGetWayToken(getwayToken);
                    } else {
                        SLog.d(TAG, "调用了网关Token续期接口");
                    }
                }

                // Failures of the automatic renewal are dropped: no toast, no logout and no change
                // to the cache.
                @Override
                public void onError(ErrorCodeResult errorCodeResult) {

                }
            });
        } else {
            // Uses the same endpoint and params as the branch above; the caller's callback decides
            // what to do with the new token.
            iLoginService.requestUserLoginGetWayRefreshToken(ILoginService.GETWAY_LOGIN_REFRESH_TOKEN_AUTO, params).enqueue(callBack);
        }
    }

    /**
     * 测试账号登录
     *
     * @param username 工号
     */
    public void loginGetWayTest(String username) {
        loadingLiveData.postValue(true);
        Map<String, Object> params = new HashMap<>();
        // The typed account is trimmed, so surrounding spaces never reach the test-login endpoint.
        params.put("username", username.trim());

        iLoginService.requestUserLoginMock(ILoginService.GETWAY_USER_TEST_LOGIN, params).enqueue(new ResultCallBack<GetWayLoginInfo>() {
            @Override
            public void onResponse(GetWayLoginInfo loginInfo) {
                // On success this follows the SMS path exactly: cache the token and identity, post
                // the gateway info, then log in to RCE.
                if (loginInfo != null) {
                    String getwayToken = loginInfo.token;
                    GetWayLoginInfo.UserInfoDTO userInfo = loginInfo.userInfoDTO;
                    // getway token缓存
                    CacheManager.getInstance().cacheGetWayToken(getwayToken);
                    // 统一身份认证信息
                    String domainAccount = userInfo.domainAccount;
                    String accountName = userInfo.accountName;
                    String nickname = userInfo.nickname;
                    String email = userInfo.email;
                    // 缓存统一身份认证信息
                    CacheManager.getInstance().cacheGetWayUserInfo(domainAccount, accountName, nickname, email);

                    getWayLoginInfoLiveData.postValue(loginInfo);

                    // This local shadows the username parameter. The RCE login uses the gateway's
                    // mdmCode, not the account that was typed.
                    String username = userInfo.mdmCode;
                    String deviceId = CacheManager.getInstance().getOaid();

                    loginRceByGetWayToken(username, deviceId, getwayToken, LoginStatus.LOGIN_STATUS.online);
                }
            }

            @Override
            public void onError(ErrorCodeResult errorCodeResult) {
                toastLiveData.postValue(errorCodeResult);
                loadingLiveData.postValue(false);
                loginOperationLiveData.postValue(LoginOperation.LOGIN_FAIL);
            }
        });
    }


    // 获取网关登录状态、刷新token
    public void loginWithCache() {
        // Picks the start-up route from cached data alone, without a fresh RCE login.
        SLog.d(TAG, "loginWithCache");
        String username = CacheTask.getInstance().getAccount();
        StaffInfo myStaffInfo = CacheTask.getInstance().getMyStaffInfo();
        String deviceId = CacheTask.getInstance().getDeviceId();
        // A missing cached staff record forces a full logout with the login-expired reason, which
        // ends on the login screen.
        if (myStaffInfo != null) {
            String sessionId = CacheManager.getInstance().getSessionId();
            // A stored session id counts as a live gateway session. The token renewal is
            // fire-and-forget, and LOGIN_SUCCESS is posted at once without waiting for it.
            if (!TextUtils.isEmpty(sessionId)) {
                // 说明网关还登录
                requestUserLoginGetWayRefreshTokenOnly(username, myStaffInfo, sessionId, null);
                loginOperationLiveData.postValue(LoginOperation.LOGIN_SUCCESS);
            } else {
                // 网关token不存在，需要重新登录
                loginOperationLiveData.postValue(LoginOperation.NO_LOGIN);
            }
        } else {
            SLog.w(TAG, "can not get myStaff from db, db upgrade maybe. need relogin");
            logout("loginWithCache-myStaff-null", LogoutReason.TYPE_LOGIN_EXPIRED);
        }
    }

    /**
     * Renews the RCE login from the cached account and device id. On success it updates the cached
     * token and session id; on an unauthorized failure it logs out.
     */
    public void refreshRceLoginToken() {
        String username = CacheTask.getInstance().getAccount();
        StaffInfo staffInfo = CacheTask.getInstance().getMyStaffInfo();
        String deviceId = CacheTask.getInstance().getDeviceId();
        refreshLoginRce(username, deviceId, LoginStatus.LOGIN_STATUS.online, new LoginCallback() {
            @Override
            public void onSuccess(LoginInfo loginInfo) {
                // 解析loginStatus
                loginStatuses = loginInfo.getLoginStatus();
                //状态变动，发布一个EventBus事件
                EventBus.getDefault().post(new RouterEvent.LoginStatusEvent(loginStatuses));
                // 更新refreshLoginTime
                CacheTask.getInstance().cacheRefreshTime();

                CacheTask.getInstance().setMobileAccess(loginInfo.getMobileAccess());
                SLog.i(TAG, "internalRefreshLogin : " + loginStatuses);
                // 用户缓存信息
                CacheManager.getInstance().cacheUserId(staffInfo.getUserId());
                CacheManager.getInstance().cacheUserName(staffInfo.getName());
                CacheManager.getInstance().cacheUserPortrait(staffInfo.getPortraitUrl());
                CacheManager.getInstance().cacheToken(loginInfo.getToken());
                CacheManager.getInstance().cacheIsLogin(true);
                CacheManager.getInstance().cachePhone(staffInfo.getMobile());
                CacheManager.getInstance().cacheSessionId(loginInfo.getSession_id());
                // 解析工位信息
                String extra = staffInfo.getExtra();
                if (!TextUtils.isEmpty(extra)) {
                    StaffExtraInfo staffExtraInfo = null;
                    try {
                        staffExtraInfo = new Gson().fromJson(extra, StaffExtraInfo.class);
                        if (staffExtraInfo != null) {
                            CacheManager.getInstance().cacheWorkplaceName(staffExtraInfo.workPlaceName);
                        }
                    } catch (JsonSyntaxException e) {
                        SLog.e(TAG, "parse staff extra failed: " + e.getMessage());
                    }
                }

            }

            @Override
            public void onFail(ErrorCodeResult errorCodeResult) {
                SLog.e(TAG, "internalRefreshLogin : " + errorCodeResult.errorCode + "===" + errorCodeResult.errorMsg);
                // Compared by reference with the USER_UNAUTHORIZED constant. Any other failure,
                // such as a network error, is only logged and the user stays logged in.
                if (errorCodeResult == ErrorCodeResult.USER_UNAUTHORIZED) {
                    logout("loginWithCache", LogoutReason.TYPE_LOGIN_EXPIRED);
                }
            }
        });
    }


    /**
     * 获取用户对应的权限信息
     * 1、操作先查询本地中是否存在权限缓存、及进行前后版本号对比
     */
    public void getAuthority(StaffInfo staffInfo, boolean isApiLogin) {
        // Decides whether loginSuccess can run right away or must wait for a permission fetch. The
        // token passed on is read from CacheTask, not taken from a parameter.
        SLog.i(TAG, "getAuthority");
        String token = CacheTask.getInstance().getToken();
        String teamsAppConfig = TeamsCacheUtil.getInstance().getTeamsAppConfig();
        String appPermissionMenu = TeamsCacheUtil.getInstance().getAppPermissionMenu();
        String contactPermissionConfig = TeamsCacheUtil.getInstance().getContactPermissionConfig();
        SLog.d(TAG, "App权限缓存===" + teamsAppConfig);
        SLog.d(TAG, "菜单权限缓存===" + appPermissionMenu);
        SLog.d(TAG, "通讯录权限缓存===" + contactPermissionConfig);

        int lastVersionCode = CacheManager.getInstance().getLastVersionCode();
        // An update is assumed when the server address's version code is greater than the last one
        // cached. For example, 12 against a cached 11 gives true, while 11 against 11 gives false.
        boolean isVersionUpdate = ServerAddressManager.getInstance().getServerAddress().getVersionCode() > lastVersionCode;

        SLog.d(TAG, "是否进行了版本更新===" + isVersionUpdate);

        // Cached permissions are reused only when all three cached strings are non-empty and no
        // version update is detected. Any one empty string, or an update, leads to a full fetch.
        if (!TextUtils.isEmpty(teamsAppConfig)
                && !TextUtils.isEmpty(appPermissionMenu)
                && !TextUtils.isEmpty(contactPermissionConfig)
                && !isVersionUpdate) {
            SLog.d(TAG, "有权限缓存===loginSuccess");
            //表示用户成功存在了数据,通知登录成功
            if (taskDispatcher != null) taskDispatcher.loginSuccess(token, staffInfo, isApiLogin);
        } else {
            // Passes isStart true, so the AppAuthority change event posted during this fetch
            // carries false as its last flag.
            getAllTeamsAuthority(true, new PermissionCallback() {
                @Override
                public void onFinish() {
                    SLog.d(TAG, "没有权限缓存===拉取成功===loginSuccess");
                    if (taskDispatcher != null)
                        taskDispatcher.loginSuccess(token, staffInfo, isApiLogin);
                }
            });
        }
    }

    /**
     * 刷新RCE登录
     */
    private void refreshLoginRce(String username, String deviceId, LoginStatus.LOGIN_STATUS status, LoginCallback callback) {
        // Unlike loginRceByGetWayToken, this sends no password and always uses the refresh
        // endpoint. Its device info also adds an empty operator field and an imei value.
        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        Map<String, Object> agentMap = new HashMap<>();
        agentMap.put("platform", "Android");
        agentMap.put("device_id", deviceId);
        params.put("agent", agentMap);
        params.put("status", status.name());

        //上传设备信息
        Map<String, Object> deviceInfo = new HashMap<>();
        String version = DeviceInfoUtils.getVersionName(context);
        deviceInfo.put("app_version", version);
        deviceInfo.put("app_version_code", DeviceInfoUtils.getVersionCode(context));
        deviceInfo.put("app_language", LangUtils.getCurrentLanguage(context).value().equals(LangUtils.RCLocale.LOCALE_CHINA.value()) ? "zh-CN" : "en-US");
        deviceInfo.put("os_version", DeviceInfoUtils.getBuildVersion());
        deviceInfo.put("device_name", DeviceInfoUtils.getPhoneBrand());
        deviceInfo.put("device_model", DeviceInfoUtils.getPhoneModel());
        deviceInfo.put("network", DeviceInfoUtils.getCurrentNetType(context));
        deviceInfo.put("timezone", DeviceInfoUtils.getCurrentTimeZone());
        deviceInfo.put("operator", "");
        deviceInfo.put("imei", DeviceUtils.getDeviceId(context));
        deviceInfo.put("package_name", context.getPackageName());
        params.put("device_info", deviceInfo);

        iLoginService.requestUserLoginRceRefresh(ILoginService.USER_LOGIN_REFRESH, params).enqueue(new ResultRceCallBack<LoginInfo>() {
            @Override
            public void onResponse(LoginInfo loginInfo) {
                // The callback is optional. With null, the response is dropped and nothing is
                // cached here.
                if (callback != null) {
                    callback.onSuccess(loginInfo);
                }
            }

            @Override
            public void onError(ErrorCodeResult errorCodeResult) {
                if (callback != null) {
                    callback.onFail(errorCodeResult);
                }
            }
        });
    }

    public void logout(String name, LogoutReason logoutReason) {
        SLog.d(TAG, "退出登录");
        // The reason is reported only when both a non-empty name and a reason are given; the
        // logout itself goes ahead either way.
        if (!TextUtils.isEmpty(name) && logoutReason != null) {
            EsReportUtils.getInstance().reportReLoginReason(name, logoutReason.name());
        }
        // Both remote logouts are only enqueued, with null callbacks. Local caches are cleared
        // straight after, without waiting for either reply.
        logoutRce(null);
        logoutGetWay(null);
        logoutIM();
        logoutVpn();
        CacheTask.getInstance().clearAllCache();
        CacheTask.getInstance().clearAllCookie();
        CacheTask.getInstance().clearAllRequest();

        UniformAuth.getInstance().clearCache();
        IMTask.getInstance().clearReloginType();
        Bundle arguments = new Bundle();
        // The login screen receives the reason as its integer value under LOGOUT_REASON_VALUE.
        arguments.putInt(CommonConstant.LOGOUT_REASON_VALUE, logoutReason.getValue());
        RouteUtils.routeToLoginActivity(context, arguments);
    }

    private void logoutVpn() {
        // The tunnel and VPN user sessions are touched only for users who hold this permission
        // code. The tunnel is stopped only if connected, and the user logged out only if logged
        // in.
        if (UniformAuth.getInstance().hasPermission("g:nss")) {
            if (SnowCloudTunnel.INSTANCE.getTunnelState() == TunnelState.Connected) {
                SnowCloudTunnel.INSTANCE.stopTunnel();
            }
            if (SnowCloudUser.INSTANCE.getUserLoginState() == LoginState.LOGIN) {
                SnowCloudUser.INSTANCE.logout();
            }
        }
    }

    private void logoutGetWay(final BooleanResultCallback callback) {
        SLog.i(TAG, "网关退出成功");
        // Both remote logouts toggle the same loading flag, so a finished reply can clear the
        // spinner while the other request is still in flight.
        loadingLiveData.postValue(true);
        iLoginService.requestUserLogoutGetWay(ILoginService.GETWAY_USER_LOGOUT).enqueue(new ResultCallBack<Boolean>() {
            @Override
            public void onResponse(Boolean result) {
                loadingLiveData.postValue(false);
                if (callback != null) callback.onSuccess(true);
            }

            @Override
            public void onError(ErrorCodeResult errorCodeResult) {
                // A failed gateway logout is logged and passed to the callback if there is one; it
                // does not block the local logout.
                SLog.e(TAG, "code:" + errorCodeResult.errorCode + ";message:" + errorCodeResult.errorMsg);
                if (callback != null) callback.onFail(errorCodeResult);
                loadingLiveData.postValue(false);
            }
        });
    }

    private void logoutRce(final BooleanResultCallback callback) {
        loadingLiveData.postValue(true);
        // Uses the RCE callback type, like the other RCE endpoints in this class, whereas the
        // gateway calls use ResultCallBack.
        iLoginService.requestUserLogout(ILoginService.USER_LOGOUT).enqueue(new ResultRceCallBack<Boolean>() {
            @Override
            public void onResponse(Boolean result) {
                SLog.i(TAG, "Rce退出成功");
                loadingLiveData.postValue(false);
                if (callback != null) callback.onSuccess(true);
            }

            @Override
            public void onError(ErrorCodeResult errorCodeResult) {
                SLog.e(TAG, "code:" + errorCodeResult.errorCode + ";message:" + errorCodeResult.errorMsg);
                if (callback != null) callback.onFail(errorCodeResult);
                loadingLiveData.postValue(false);
            }
        });
    }


    /**
     * QRCode Login verify
     */
    public void requestQRCodeLoginVerifyToken(String token, BooleanResultCallback callback) {
        SLog.i(TAG, "QRCodeLoginVerifyToken");
        loadingLiveData.postValue(true);
        // VERIFY_TOKEN is used as a format template, and the token is inserted into it to build
        // the request URL.
        String url = String.format(ILoginService.VERIFY_TOKEN, token);
        iLoginService.requestQRCodeLoginVerifyToken(url).enqueue(new ResultRceCallBack<Object>() {
            @Override
            public void onResponse(Object res) {
                loadingLiveData.postValue(false);
                if (callback != null) callback.onSuccess(true);
            }

            @Override
            public void onError(ErrorCodeResult errorCodeResult) {
                loadingLiveData.postValue(false);
                // Errors go both to the toast and to the optional callback, so a caller that also
                // shows its own message may show it twice.
                toastLiveData.postValue(errorCodeResult);
                if (callback != null) callback.onFail(errorCodeResult);
            }
        });
    }

    /**
     * QRCode Login reset
     */
    public void requestQRCodeLoginResetToken(String token, BooleanResultCallback callback) {
        SLog.i(TAG, "QRCodeLoginResetToken");
        loadingLiveData.postValue(true);
        // Built the same way as the verify URL, but from the RESET_TOKEN template.
        String url = String.format(ILoginService.RESET_TOKEN, token);
        iLoginService.requestQRCodeLoginResetToken(url).enqueue(new ResultRceCallBack<Object>() {
            @Override
            public void onResponse(Object res) {
                loadingLiveData.postValue(false);
                if (callback != null) callback.onSuccess(true);
            }

            @Override
            public void onError(ErrorCodeResult errorCodeResult) {
                loadingLiveData.postValue(false);
                toastLiveData.postValue(errorCodeResult);
                if (callback != null) callback.onFail(errorCodeResult);
            }
        });
    }

    /**
     * QRCode Login confirm
     */
    public void requestQRCodeLoginConfirm(String token, BooleanResultCallback callback) {
        SLog.i(TAG, "QRCodeLoginConfirm");
        loadingLiveData.postValue(true);
        String url = String.format(ILoginService.CONFIRM_LOGIN, token);
        iLoginService.requestQRCodeLoginConfirm(url).enqueue(new ResultRceCallBack<Object>() {
            @Override
            public void onResponse(Object res) {
                loadingLiveData.postValue(false);
                // A success message travels through the error-result channel with code 0, so the
                // toast observer shows it like any other message.
                toastLiveData.postValue(ErrorCodeResult.valueOf(0, "登录成功"));
                if (callback != null) callback.onSuccess(true);
            }

            @Override
            public void onError(ErrorCodeResult errorCodeResult) {
                loadingLiveData.postValue(false);
                toastLiveData.postValue(errorCodeResult);
                if (callback != null) callback.onFail(errorCodeResult);
            }
        });
    }

    /**
     * VPN Login confirm
     */
    public void requestVPNLoginConfirm(String token) {
        SLog.i(TAG, "requestVPNLoginConfirm");
        loadingLiveData.postValue(true);
        // The token is inserted into the VERIFY_VPN_TOKEN template. Success posts LOGIN_SUCCESS,
        // while an error only shows a toast and posts no LoginOperation.
        String url = String.format(ILoginService.VERIFY_VPN_TOKEN, token);
        iLoginService.requestVPNLoginVerifyToken(url).enqueue(new ResultCallBack<Object>() {
            @Override
            public void onResponse(Object result) {
                loadingLiveData.postValue(false);
                toastLiveData.postValue(ErrorCodeResult.valueOf(0, "验证成功"));
                loginOperationLiveData.postValue(LoginOperation.LOGIN_SUCCESS);
            }

            @Override
            public void onError(ErrorCodeResult errorCodeResult) {
                loadingLiveData.postValue(false);
                toastLiveData.postValue(errorCodeResult);
            }
        });
    }

    /**
     * Launches four independent config requests at once. Each one that reports CHANGE broadcasts
     * an AppPermissionChangedEvent; the first that fails or reports no change fires onFinish,
     * which is guarded to run at most once.
     */
    public void getAllTeamsAuthority(boolean isStart, PermissionCallback permissionCallback) {
        // A one-element array, so the anonymous callbacks can flip the flag even though a captured
        // local must be effectively final.
        final boolean[] hasCallBackFinish = {false};
        requestTeamsConfig(new TeamsConfigCallback() {
            @Override
            public void onSuccess(TeamsConfigInfo data, UniformAuth.ChangeType type) {
                // A CHANGE result broadcasts instead of finishing. Any other change type counts as
                // completion and may fire onFinish.
                if (type == UniformAuth.ChangeType.CHANGE) {
                    //权限有变化，广播
                    EventBus.getDefault().post(new RouterEvent.AppPermissionChangedEvent(AppPermissionType.TeamsConfig, UniformAuth.ChangeType.CHANGE.getValue(), false));
                } else {
                    if (permissionCallback != null && !hasCallBackFinish[0]) {
                        permissionCallback.onFinish();
                        hasCallBackFinish[0] = true;
                    }
                }
            }

            @Override
            public void onFail(ErrorCodeResult errorCodeResult) {
                if (permissionCallback != null && !hasCallBackFinish[0]) {
                    permissionCallback.onFinish();
                    hasCallBackFinish[0] = true;
                }
            }
        });
        requestAuthority(new AppPermissionAuthorityCallback() {
            @Override
            public void onSuccess(List<String> data, UniformAuth.ChangeType type) {
                if (type == UniformAuth.ChangeType.CHANGE) {
                    //权限有变化，广播
                    EventBus.getDefault().post(new RouterEvent.AppPermissionChangedEvent(AppPermissionType.AppAuthority, UniformAuth.ChangeType.CHANGE.getValue(), !isStart));
                } else {
                    if (permissionCallback != null && !hasCallBackFinish[0]) {
                        permissionCallback.onFinish();
                        hasCallBackFinish[0] = true;
                    }
                }
            }

            @Override
            public void onFail(ErrorCodeResult errorCodeResult) {
                if (permissionCallback != null && !hasCallBackFinish[0]) {
                    permissionCallback.onFinish();
                    hasCallBackFinish[0] = true;
                }
            }
        });

        // Runs regardless of the earlier requests' outcomes, because all four are enqueued without
        // waiting for one another.
        requestSearchAndContactPermissionConfig(new ContactConfigCallback() {
            @Override
            public void onSuccess(SearchAndContactPermissionConfigInfo data, UniformAuth.ChangeType type) {
                if (type == UniformAuth.ChangeType.CHANGE) {
                    //权限有变化，广播
                    EventBus.getDefault().post(new RouterEvent.AppPermissionChangedEvent(AppPermissionType.SearchAndContact, UniformAuth.ChangeType.CHANGE.getValue(), false));
                } else {
                    if (permissionCallback != null && !hasCallBackFinish[0]) {
                        permissionCallback.onFinish();
                        hasCallBackFinish[0] = true;
                    }
                }
            }

            @Override
            public void onFail(ErrorCodeResult errorCodeResult) {
                if (permissionCallback != null && !hasCallBackFinish[0]) {
                    permissionCallback.onFinish();
                    hasCallBackFinish[0] = true;
                }
            }
        });

        // This fourth request feeds the same once-only onFinish guard as the three above.
        requestAppCommonSettingConfig(new ExtendDatasConfigCallback() {
            @Override
            public void onSuccess(AppCommonExtendDataInfo data, UniformAuth.ChangeType type) {
                if (type == UniformAuth.ChangeType.CHANGE) {
                    //权限有变化，广播
                    EventBus.getDefault().post(new RouterEvent.AppPermissionChangedEvent(AppPermissionType.AppCommonSetting, UniformAuth.ChangeType.CHANGE.getValue(), false));
                } else {
                    if (permissionCallback != null && !hasCallBackFinish[0]) {
                        permissionCallback.onFinish();
                        hasCallBackFinish[0] = true;
                    }
                }
            }

            @Override
            public void onFail(ErrorCodeResult errorCodeResult) {
                if (permissionCallback != null && !hasCallBackFinish[0]) {
                    permissionCallback.onFinish();
                    hasCallBackFinish[0] = true;
                }
            }
        });
    }

    /**
     * 获取App、菜单功能权限
     */
    public void requestAuthority(AppPermissionAuthorityCallback callback) {
        SLog.i(TAG, "requestAuthority");
        iLoginService.requestAuthority(ILoginService.GETWAY_QUERY_AUTHORITY).enqueue(new ResultCallBack<List<AppPermission>>() {
            @Override
            public void onResponse(List<AppPermission> data) {
                // A null body is turned into GETWAY_SYSTEM_ERROR, so the caller's onFail runs and
                // no permissions are saved.
                if (data == null) {
                    if (callback != null) {
                        callback.onFail(ErrorCodeResult.GETWAY_SYSTEM_ERROR);
                    }
                    return;
                }
                List<String> authorityCodeList = new ArrayList<>();
                // Only the permit codes are kept, in response order; duplicates are passed on as
                // they are.
                for (AppPermission permission : data) {
                    authorityCodeList.add(permission.getPermitCode());
                }
                // UniformAuth compares and stores the codes, then reports through onChange whether
                // they changed. The caller gets that change type together with the code list.
                UniformAuth.getInstance().saveUniformPermissions(authorityCodeList, new UniformAuth.AuthorityChangeCallback() {
                    @Override
                    public void onChange(UniformAuth.AuthorityType authorityType, UniformAuth.ChangeType type) {
                        if (callback != null) {
                            callback.onSuccess(authorityCodeList, type);
                        }
                    }
                });
            }

            @Override
            public void onError(ErrorCodeResult errorCodeResult) {
                // An error here also clears loading. The contact-config and common-setting
                // requests below only show a toast on error.
                loadingLiveData.postValue(false);
                toastLiveData.postValue(errorCodeResult);
                if (callback != null) callback.onFail(errorCodeResult);
            }
        });
    }

    /**
     * 获取App相关配置信息
     */
    public void requestTeamsConfig(TeamsConfigCallback callback) {
        SLog.i(TAG, "requestTeamsConfig");
        iLoginService.requestTeamsConfig(ILoginService.CONFIG_CUSTOMIZE_SETTING).enqueue(new ResultCallBack<TeamsConfigInfo>() {
            @Override
            public void onResponse(TeamsConfigInfo data) {
                // As in requestAuthority, an empty body is reported as a failure before anything
                // is saved.
                if (data == null) {
                    if (callback != null) {
                        callback.onFail(ErrorCodeResult.GETWAY_SYSTEM_ERROR);
                    }
                    return;
                }
                // saveTeamsConfig decides the change type. The callback forwards the received data
                // object with that type.
                UniformAuth.getInstance().saveTeamsConfig(data, new UniformAuth.AuthorityChangeCallback() {
                    @Override
                    public void onChange(UniformAuth.AuthorityType authorityType, UniformAuth.ChangeType type) {
                        if (callback != null) {
                            callback.onSuccess(data, type);
                        }
                    }
                });
            }

            @Override
            public void onError(ErrorCodeResult errorCodeResult) {
                loadingLiveData.postValue(false);
                toastLiveData.postValue(errorCodeResult);
                if (callback != null) callback.onFail(errorCodeResult);
            }
        });
    }

    /**
     * 获取搜索、通讯录配置信息
     */
    public void requestSearchAndContactPermissionConfig(ContactConfigCallback callback) {
        SLog.i(TAG, "requestSearchAndContactPermissionConfig");
        iLoginService.requestSearchAndContactPermissionConfig(ILoginService.CONFIG_CONTACT_SETTING).enqueue(new ResultCallBack<SearchAndContactPermissionConfigInfo>() {
            @Override
            public void onResponse(SearchAndContactPermissionConfigInfo data) {
                if (data == null) {
                    if (callback != null) {
                        callback.onFail(ErrorCodeResult.GETWAY_SYSTEM_ERROR);
                    }
                    return;
                }
                // Stores the search and contact configuration and forwards the change type
                // UniformAuth reports for it.
                UniformAuth.getInstance().saveSearchAndContactPermissions(data, new UniformAuth.AuthorityChangeCallback() {
                    @Override
                    public void onChange(UniformAuth.AuthorityType authorityType, UniformAuth.ChangeType type) {
                        if (callback != null) {
                            callback.onSuccess(data, type);
                        }
                    }
                });
            }

            @Override
            public void onError(ErrorCodeResult errorCodeResult) {
                // Unlike requestAuthority and requestTeamsConfig, this error path leaves the
                // loading flag untouched.
                toastLiveData.postValue(errorCodeResult);
                if (callback != null) callback.onFail(errorCodeResult);
            }
        });
    }

    /**
     * 获取应用内配置信息
     */
    public void requestAppCommonSettingConfig(ExtendDatasConfigCallback callback) {
        SLog.i(TAG, "requestAppCommonSettingConfig");
        iLoginService.requestAppCommonSettingConfig(ILoginService.COMMON_SETTING_DATA).enqueue(new ResultCallBack<AppCommonExtendDataInfo>() {
            @Override
            public void onResponse(AppCommonExtendDataInfo data) {
                if (data == null) {
                    if (callback != null) {
                        callback.onFail(ErrorCodeResult.GETWAY_SYSTEM_ERROR);
                    }
                    return;
                }
                // Stores the common extend data; the type reported in onChange is what
                // getAllTeamsAuthority checks for CHANGE.
                UniformAuth.getInstance().saveCommonAppExtendData(data, new UniformAuth.AuthorityChangeCallback() {
                    @Override
                    public void onChange(UniformAuth.AuthorityType authorityType, UniformAuth.ChangeType type) {
                        if (callback != null) {
                            callback.onSuccess(data, type);
                        }
                    }
                });
            }

            @Override
            public void onError(ErrorCodeResult errorCodeResult) {
                toastLiveData.postValue(errorCodeResult);
                if (callback != null) callback.onFail(errorCodeResult);
            }
        });
    }

    private void logoutIM() {
        // The IM logout is called directly and logged as done without waiting for any result.
        RongIM.getInstance().logout();
        SLog.i(TAG, "IM退出成功");
    }

    /**
     * 登录状态监听
     */
    public void addLoginStateObserver() {
        // Each call creates a new observer and replaces the field. removeLoginStateObserver
        // removes only the observer stored last.
        loginObserver = new MyLoginStateObserver();
        LoginStateObserver.addLoginStateObserver(loginObserver);
    }

    public void removeLoginStateObserver() {
        if (loginObserver != null) {
            LoginStateObserver.removeLoginStateObserver(loginObserver);
        }
    }

    /**
     * Maps a relogin type to a logout reason, drops some repeats, then performs a full logout. The
     * error results chosen in the switch are not used afterwards.
     */
    private void reLogin(ITask.ReLoginType reLoginType) {
        LogoutReason logoutReason;
        ErrorCodeResult errorCodeResult;
        // Any type not listed, including a null-safe default path, is treated as an active logout.
        switch (reLoginType) {
            case TYPE_ACCOUNT_DISABLE:
                errorCodeResult = ErrorCodeResult.USER_DISABLED;
                logoutReason = LogoutReason.TYPE_ACCOUNT_DISABLE;
                break;
            case TYPE_GETWAY_LOGIN_EXPIRED:
                logoutReason = LogoutReason.TYPE_GETWAY_LOGIN_EXPIRED;
                errorCodeResult = ErrorCodeResult.GETWAY_NO_LOGIN;
                break;
            case TYPE_LOGIN_EXPIRED:
                logoutReason = LogoutReason.TYPE_LOGIN_EXPIRED;
                errorCodeResult = ErrorCodeResult.USER_NO_LOGIN;
                break;
            case TYPE_KICK_OFF:
                logoutReason = LogoutReason.KICKED_OFFLINE_BY_SERVER;
                errorCodeResult = ErrorCodeResult.KICK_OFF_BY_SERVER;
                break;
            default:
                logoutReason = LogoutReason.ACTIVE_LOGOUT;
                errorCodeResult = ErrorCodeResult.USER_NO_LOGIN;
                break;
        }
        SLog.e(TAG, "登录超时ErrorCodeResult：" + reLoginType.name());
        // A login-expired event is ignored if it arrives within 2000 ms of
        // DevicesManagerTask.receiveUserTypeTime. For example, with that time at 10000 and now at
        // 11500, the gap is 1500, so the method returns.
        if (reLoginType == ITask.ReLoginType.TYPE_LOGIN_EXPIRED) {
            if (System.currentTimeMillis() - DevicesManagerTask.receiveUserTypeTime < 2000) {
                //如果距离上一次调用到这个弹窗不到2s，这次不做处理
                return;
            }
        }
        // The gateway-expired type gets the same 2000 ms check. Account-disabled and kick-off
        // types always go on to logout.
        if (reLoginType == ITask.ReLoginType.TYPE_GETWAY_LOGIN_EXPIRED) {
            if (System.currentTimeMillis() - DevicesManagerTask.receiveUserTypeTime < 2000) {
                //如果距离上一次调用到这个弹窗不到2s，这次不做处理
                return;
            }
        }
        logout("logout-normal", logoutReason);
    }


    /**
     * Posted by sendMsgCodeLogin: result true with a null error on success, or false with the
     * server error on failure.
     */
    public class SendMsgCodeResult {
        public boolean result;
        public ErrorCodeResult errorCodeResult;

        public SendMsgCodeResult(boolean result, ErrorCodeResult errorCodeResult) {
            this.result = result;
            this.errorCodeResult = errorCodeResult;
        }
    }


    /**
     * Returns null until a login or refresh has succeeded.
     */
    public List<LoginInfo.LoginStatusEntity> getLoginStatuses() {
        return loginStatuses;
    }

    public MutableLiveData<GetWayLoginInfo> getGetWayLoginInfoLiveData() {
        return getWayLoginInfoLiveData;
    }

    public MutableLiveData<Boolean> getLoadingLiveData() {
        return loadingLiveData;
    }

    public MutableLiveData<LoginOperation> getLoginOperationLiveData() {
        return loginOperationLiveData;
    }

    public MutableLiveData<SendMsgCodeResult> getSendMsgCodeLiveData() {
        return sendMsgCodeLiveData;
    }

    public MutableLiveData<ErrorCodeResult> getToastLiveData() {
        return toastLiveData;
    }

    /**
     * LoginOperation values are posted to loginOperationLiveData by the login methods and by
     * MyLoginStateObserver.
     */
    public enum LoginOperation {
        NO_LOGIN,
        LOGIN_SUCCESS,
        LOGIN_FAIL,
        INACTIVE,
        IM_CONNECT_SUCCESS,
        RETRY,
        DB_VALID,
    }

    /**
     * Used by refreshLoginRce: onSuccess receives the raw refresh response, and onFail receives
     * the error, which callers compare with USER_UNAUTHORIZED.
     */
    public interface LoginCallback {
        void onSuccess(LoginInfo loginInfo);

        void onFail(ErrorCodeResult errorCodeResult);
    }

    /**
     * Fired at most once per getAllTeamsAuthority call, by the once-only guard in that method.
     */
    public interface PermissionCallback {
        void onFinish();
    }

    /**
     * Each config callback's onSuccess carries the change type reported by UniformAuth after it
     * has stored the data.
     */
    public interface TeamsConfigCallback {
        void onSuccess(TeamsConfigInfo data, UniformAuth.ChangeType type);

        void onFail(ErrorCodeResult errorCodeResult);
    }

    public interface ContactConfigCallback {
        void onSuccess(SearchAndContactPermissionConfigInfo data, UniformAuth.ChangeType type);

        void onFail(ErrorCodeResult errorCodeResult);
    }

    public interface ExtendDatasConfigCallback {
        void onSuccess(AppCommonExtendDataInfo data, UniformAuth.ChangeType type);

        void onFail(ErrorCodeResult errorCodeResult);
    }

    public interface AppPermissionAuthorityCallback {
        void onSuccess(List<String> data, UniformAuth.ChangeType type);

        void onFail(ErrorCodeResult errorCodeResult);
    }

    /**
     * Bridges dispatcher login events to this view model. It posts LiveData values, or calls
     * reLogin, which can log the user out.
     */
    class MyLoginStateObserver extends LoginStateObserver {
        @Override
        public void onLoginSuccess() {
            SLog.d(TAG, "onLoginSuccess");
            loginOperationLiveData.postValue(LoginOperation.LOGIN_SUCCESS);
        }

        @Override
        public void onConnectSuccess(String id) {
            SLog.d(TAG, "onConnectSuccess");
            // A login record is saved only once the IM connection succeeds, not at the earlier
            // login success.
            CacheTask.getInstance().saveLoginRecord();
            loginOperationLiveData.postValue(LoginOperation.IM_CONNECT_SUCCESS);
        }

        @Override
        public void onLoginFailure(ErrorCodeResult result, LoginInfo info) {
            SLog.d(TAG, "onLoginFailure : " + result.errorCode + "===" + result.errorMsg);
            loadingLiveData.postValue(false);
            toastLiveData.postValue(result);
            // DB_VALID is matched by reference. The screen is told first, then the database is
            // deleted through the dispatcher, and then a full logout runs with the DB_VALID
            // reason.
            if (result == ErrorCodeResult.DB_VALID) {
                loginOperationLiveData.postValue(LoginOperation.DB_VALID);
                deleteDatabase();
                logout("main", LogoutReason.DB_VALID);
            } else {
                loginOperationLiveData.postValue(LoginOperation.LOGIN_FAIL);
            }
        }

        @Override
        public void onReLogin(ITask.ReLoginType reLoginType) {
            loadingLiveData.postValue(false);
            reLogin(reLoginType);
        }

        @Override
        public void onInactive() {
            // An inactive account is handled like a disabled one, so it always logs out without
            // the 2000 ms check.
            loadingLiveData.postValue(false);
            reLogin(ITask.ReLoginType.TYPE_ACCOUNT_DISABLE);
        }
    }

    /**
     * Relies on taskDispatcher having been set in the constructor, because the call is made
     * without a null check.
     */
    public void deleteDatabase() {
        taskDispatcher.deleteDatabase();
    }
}
