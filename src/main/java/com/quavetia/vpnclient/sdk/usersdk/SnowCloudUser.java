/*
 * Manages a single shared user session over the management channel. Login checks the credentials
 * and the network, then sends the token with the AUTH_TOKEN command, making up to three attempts
 * before the caller gets a failure. Each state change is posted to the main thread, which updates
 * the stored login state and notifies the shared listeners before the per-call callback. A
 * 30-second watchdog fails the login if the state has not reached LOGIN after the token was sent.
 * In the foreground, a token response starts and binds the background service, and that service's
 * token-invalid signal triggers a local logout. Logout sends the token with INTERRUPT_USER, calls
 * the HTTP logout, then tears down the service, tokens, VPN, tunnel state and channel.
 */
package com.quavetia.vpnclient.sdk.usersdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.quavetia.vpnclient.sdk.LocalStorage;
import com.quavetia.vpnclient.sdk.api.RetrofitHelper;
import com.quavetia.vpnclient.sdk.appsdk.SnowCloudApplication;
import com.quavetia.vpnclient.sdk.auth.ConnectStateCallback;
import com.quavetia.vpnclient.sdk.auth.MgmChannelDelegate;
import com.quavetia.vpnclient.sdk.auth.MgmChannelSocketReturnStatus;
import com.quavetia.vpnclient.sdk.constant.ConnectStatus;
import com.quavetia.vpnclient.sdk.service.SnowCloudService;
import com.quavetia.vpnclient.sdk.service.SnowCloudServiceCallback;
import com.quavetia.vpnclient.sdk.tunnel.VpnHelper;
import com.quavetia.vpnclient.sdk.tunnelsdk.SnowCloudTunnel;
import com.quavetia.vpnclient.sdk.tunnelsdk.TunnelState;
import com.quavetia.vpnclient.sdk.tunnelsdk.TunnelStateCallback;
import com.quavetia.vpnclient.sdk.util.ConfigHelper;
import com.quavetia.vpnclient.sdk.util.STNetWorkUtils;
import com.quavetia.vpnclient.sdk.xlog.SnowXLog;
import com.snowtech.communication.protocol.AuthorizationProto;

import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The single enum constant gives one process-wide session. The instance is also the
 * ServiceConnection passed to bindService and unbindService.
 */
public enum  SnowCloudUser implements ServiceConnection {
    INSTANCE;

    /**
     * Holds the login state and both tokens. getUserState returns this same object, so callers
     * see, and can change, the live values.
     */
    private final UserState mUserState = new UserState();

    /**
     * Shared listeners, notified on the main thread before the per-call callback. The list is
     * copy-on-write, so add or remove from inside a notification does not disturb the dispatch.
     */
    private static final List<UserStateCallback> userStateCallBackList = new CopyOnWriteArrayList<>();

    private void setmUserStateToken(String userToken) {
        mUserState.setUserToken(userToken);
    }
    private void setMUserStateRefreshToken(String refreshToken) {
        mUserState.setUserRefreshToken(refreshToken);
    }

    /**
     * Watchdog for a pending login. It is created only when none is pending, and it is cancelled
     * and cleared by failure, by logout, or by its own task once the state is LOGIN.
     */
    private Timer timer;

    /**
     * Wrapper built by the latest pollLogin. Later channel, logout and token-invalid events report
     * through it, so they reach the caller of the most recent login. It stays null until a login
     * gets past the network check.
     */
    private UserStateCallback mUserStateCallback;

    /**
     * Some failures go straight to the given callback with no retry: 302 for a missing token or
     * refresh token, 301 when no portal is stored, and 102 when offline. The 302 and 301 cases
     * return before the logging-in notification is posted.
     */
    public void login(UserLoginRequest userLoginRequest, UserStateCallback callback){
        if (TextUtils.isEmpty(userLoginRequest.getUserToken()) || TextUtils.isEmpty(userLoginRequest.getUserRefreshToken())) {
            onUserLogFailed(callback, 302, "登录凭证不能为空");
            return;
        }
        if (TextUtils.isEmpty(LocalStorage.portal)) {
            onUserLogFailed(callback, 301,"未找到设备认证信息");
            return;
        }
        // Posted before the network check, so listeners see logging-in first. The state stays
        // LOGINGIN until a later event posts LOGIN, LOGFAILED or LOGOUT.
        onUserLogingIn(callback);
        STNetWorkUtils.checkNetworkAvailable(new Comparable<Boolean>() {
            @Override
            public int compareTo(Boolean isWifiConnected) {
                if (!isWifiConnected) {
                    onUserLogFailed(callback, 102, "网络未连接");
                } else {
                    // Reset on each new login, so a previous login's failures do not use up this
                    // one's attempts.
                    loginPollNumber = 0;
                    pollLogin(userLoginRequest, callback);
                }
                return 0;
            }
        });
    }

    /**
     * Number of failed attempts of the current login, counted by the pollLogin wrapper and
     * compared against 2.
     */
    private int loginPollNumber = 0;

    // Retries the login until more than two attempts have failed
    private void pollLogin(UserLoginRequest userLoginRequest, UserStateCallback callback) {
        // Each attempt wraps the caller's callback, and only failures are intercepted. Trace: the
        // first and second failures raise the count to 1 and 2, and each starts another attempt.
        // The third makes it 3, which exceeds 2 and is passed on, so at most three attempts are
        // made. Shared listeners still get onFailed for every attempt, because onUserLogFailed
        // notifies them before this wrapper.
        mUserStateCallback = new UserStateCallback() {
            @Override
            public void onLogin() {
                callback.onLogin();
            }

            @Override
            public void onLogout(int code, String message) {
                callback.onLogout(code, message);
            }

            @Override
            public void onLogingIn() {
                callback.onLogingIn();
            }

            @Override
            public void onFailed(int code, String message) {
                loginPollNumber++;
                if (loginPollNumber > 2) callback.onFailed(code, message);
                else pollLogin(userLoginRequest, callback);
            }
        };
        // A retry runs from inside the main-thread failure dispatch. No logging-in event is posted
        // for it, so the state stays LOGFAILED while the retry is in progress.
        realLogin(userLoginRequest);
    }

    /**
     * Stores the non-empty tokens, sends the token with AUTH_TOKEN, and installs a connect-state
     * callback that turns channel events into login, logout or failure.
     */
    private void realLogin(UserLoginRequest userLoginRequest) {
        // An empty value keeps the previously stored token rather than clearing it.
        if(!TextUtils.isEmpty(userLoginRequest.getUserToken())){
            setmUserStateToken(userLoginRequest.getUserToken());
        }
        if(!TextUtils.isEmpty(userLoginRequest.getUserRefreshToken())){
            setMUserStateRefreshToken(userLoginRequest.getUserRefreshToken());
        }
        ConfigHelper.INSTANCE.setToken(userLoginRequest.getUserToken(), AuthorizationProto.Commands.AUTH_TOKEN, status -> {
                SnowXLog.writeFileLog(getClass(),"realLogin:设置token回调:"+status);
                // TIMEOUT fails the attempt with 101 through the wrapper, so it counts toward the
                // retries. A status other than TIMEOUT or SUCCESS is only logged.
                if(status == ConnectStatus.TIMEOUT){
                    SnowXLog.writeFileLog(getClass(),"realLogin:设置token回调:消息发送超时");
                    onUserLogFailed(mUserStateCallback, 101, "用户登录失败，与服务器通信超时");
                } else {
                    if(status == ConnectStatus.SUCCESS){
                       // Thirty seconds after a successful send, the task fails the attempt with
                       // 303 unless the state is LOGIN by then. If it is LOGIN, the task only
                       // releases the timer.
                       TimerTask task = new TimerTask() {
                            @Override
                            public void run() {
                                if (mUserState.getUserLoginState() != LoginState.LOGIN) {
                                    onUserLogFailed(mUserStateCallback, 303, "用户登录失败，用户认证超时，用户凭证可能不正确");
                                } else {
                                    if (timer != null) {
                                        timer.cancel();
                                        timer = null;
                                    }
                                }
                            }
                        };
                        // If a watchdog is already pending, no second one is scheduled and the
                        // existing deadline stands.
                        if(timer == null){
                            timer = new Timer();
                            timer.schedule(task, 30000);
                        }
                    }
                }

        });
        // Only an existing management channel gets the callback, and it replaces whatever callback
        // that channel held before.
        if(ConfigHelper.INSTANCE.getMgmChannel() != null){
            ConfigHelper.INSTANCE.getMgmChannel().mConnectStateCallback = new ConnectStateCallback() {
                @Override
                public void onSuccess() {
                    SnowXLog.writeFileLog(SnowCloudUser.class,"realLogin:onSuccess");
                }

                @Override
                public void onFailed() {
                    SnowXLog.writeFileLog(SnowCloudUser.class,"realLogin:onFailed");
                    // A channel failure is reported as 304 through the wrapper, so it also counts
                    // toward the retries.
                    onUserLogFailed(mUserStateCallback, 304, "服务器通讯异常，用户登录失败");
                }

                @Override
                public void onTokenResp() {
                    SnowXLog.writeFileLog(SnowCloudUser.class,"realLogin:onTokenResp,{"+SnowCloudApplication.INSTANCE.isBackground+"}");
                    // The service is started and bound only in the foreground. In the background
                    // the login still completes without it, and isBindService keeps its previous
                    // value.
                    if(!SnowCloudApplication.INSTANCE.isBackground){
                        SnowCloudApplication.INSTANCE.mContext.startService(new Intent(SnowCloudApplication.INSTANCE.mContext.getApplicationContext(), SnowCloudService.class));
                        SnowCloudApplication.INSTANCE.mContext.bindService(new Intent(SnowCloudApplication.INSTANCE.mContext.getApplicationContext(), SnowCloudService.class), SnowCloudUser.INSTANCE, Context.BIND_AUTO_CREATE);
                        // Recorded so that logout unbinds only when this instance has bound.
                        isBindService = true;
                    }
                    // Reports success through the wrapper, which passes onLogin straight to the
                    // caller.
                    onUserLogin(mUserStateCallback);
                }

                @Override
                public void onListenerException() {
                    SnowXLog.writeFileLog(SnowCloudUser.class,"realLogin:onListenerException");
                    // A listener exception is ignored in the background. In the foreground it logs
                    // the user out with 305, delivered through the wrapper's onLogout without
                    // retries.
                    if(SnowCloudApplication.INSTANCE.isBackground){
                        return;
                    }
                    onUserLogout(mUserStateCallback, 305, "用户退出登录");
                }

                @Override
                public void onClosed() {
                    SnowXLog.writeFileLog(SnowCloudUser.class,"realLogin:onClosed");
                }
            };
        }
    }

    /**
     * When offline, failure 102 goes to the shared listeners only and sets the state to
     * LOGFAILED.
     */
    public void logout(){
        SnowXLog.writeFileLog(getClass(),"logout");
        STNetWorkUtils.checkNetworkAvailable(new Comparable<Boolean>() {
            @Override
            public int compareTo(Boolean isWifiConnected) {
                if (!isWifiConnected) {
                    onUserLogFailed(null, 102, "网络未连接");
                } else {
                    realLogout();
                }
                return 0;
            }
        });
    }

    /**
     * Does nothing when no user token is stored, for example after a logout has already cleared
     * it.
     */
    private void realLogout(){
        SnowXLog.writeFileLog(getClass(),"realLogout");
        if(TextUtils.isEmpty(mUserState.getUserToken()))
            return;
        // Without a channel, a connection is opened first. Logout continues over the channel if
        // that connect reports SUCCESS; any other status logs out locally.
        if(ConfigHelper.INSTANCE.getMgmChannel() == null){
            ConfigHelper.INSTANCE.connect(connectStatus -> {
                    if(connectStatus == ConnectStatus.SUCCESS){
                        realLogoutOpration();
                    } else {
                        doLogoutAction(305, "用户退出登录");
                    }
            },new MgmChannelDelegate() {
                @Override
                public void connectSuccessAfterError() {

                }
            });
            return;
        }
        realLogoutOpration();
    }

    /**
     * On SUCCESS, the channel status is set to SOCKET_ACTIVE_SHUTDOWN and the HTTP logout is
     * called with a Bearer header. The local logout then runs inside the callback passed to http.
     * Any other status logs out locally at once.
     */
    private void realLogoutOpration() {
        ConfigHelper.INSTANCE.getMgmChannel().setToken(this.mUserState.getUserToken(), AuthorizationProto.Commands.INTERRUPT_USER, connectStatus -> {
                SnowXLog.writeFileLog(getClass(),"realLogoutOpration:connectStatus:"+connectStatus);
                if(connectStatus == ConnectStatus.SUCCESS){
                    // The status is overwritten only while the channel still exists and already
                    // has a status.
                    if(ConfigHelper.INSTANCE.getMgmChannel() != null && ConfigHelper.INSTANCE.getMgmChannel().socketReturnStatus != null){
                        ConfigHelper.INSTANCE.getMgmChannel().socketReturnStatus = MgmChannelSocketReturnStatus.SOCKET_ACTIVE_SHUTDOWN;
                    }
                    RetrofitHelper.INSTANCE.http(RetrofitHelper.INSTANCE.build().logout("Bearer " + mUserState.getUserToken()), dto -> {
                            doLogoutAction(305, "用户退出登录");
                            SnowXLog.writeFileLog(getClass(),"realLogoutOpration:doLogoutActionSuccess");
                    });
                } else {
                    doLogoutAction(305, "用户退出登录");
                    SnowXLog.writeFileLog(getClass(),"realLogoutOpration:用户INTTERRUPT_USER异常，退出登录");
                }

        });
    }

    /**
     * Logs out locally with 305 without sending anything to the server first.
     */
    public void interruptUser(){
        SnowXLog.writeFileLog(getClass(),"interruptUser:用户退出登录发生异常");
        doLogoutAction(305, "用户退出登录");
    }

    /**
     * Ignored when the state is already LOGOUT, so a trigger arriving after the teardown has run
     * notifies nobody. The event goes to the wrapper of the latest login.
     */
    public void doLogoutAction(Integer code, String message){
        if (mUserState.getUserLoginState() == LoginState.LOGOUT)
            return;
        onUserLogout(mUserStateCallback, code, message);
    }

    /**
     * On the main thread the state is set to LOGIN before anyone is notified, so a listener
     * reading it inside onLogin sees LOGIN. The watchdog is not cancelled here; it releases itself
     * when it fires and finds LOGIN.
     */
    void onUserLogin(UserStateCallback msg) {
        new Handler(Looper.getMainLooper()).post(new
                                                         Runnable() {
                                                             @Override
                                                             public void run() {
                                                                 SnowXLog.writeFileLog(SnowCloudUser.class,"onUserLogin:用户登录成功");
                                                                 mUserState.setUserLoginState(LoginState.LOGIN);
                                                                 userStateCallBackList.forEach(iUserStatusCallback -> iUserStatusCallback.onLogin());
                                                                 if(msg != null)
                                                                	 msg.onLogin();
                                                             }
                                                         });
    }

    /**
     * Reports success through the latest login's wrapper. If no login has reached pollLogin yet,
     * only the shared listeners are told.
     */
    public void onTokenResponseEvent() {
        onUserLogin(mUserStateCallback);
    }

    /**
     * The watchdog is cancelled at once on the calling thread, and everything else runs later on
     * the main thread.
     */
    void onUserLogout(UserStateCallback msg, int code, String message) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        new Handler(Looper.getMainLooper()).post(new
                                                         Runnable() {
                                                             @Override
                                                             public void run() {
                                                                 // Unbinds only if this instance bound the service,
                                                                 // and clears the flag first so a later logout does
                                                                 // not unbind again. The service is stopped either
                                                                 // way.
                                                                 if (isBindService) {
                                                                     isBindService = false;
                                                                     SnowCloudApplication.INSTANCE.mContext.unbindService(SnowCloudUser.INSTANCE);
                                                                 }
                                                                 SnowCloudApplication.INSTANCE.mContext.stopService(new Intent(SnowCloudApplication.INSTANCE.mContext.getApplicationContext(), SnowCloudService.class));
                                                                 // Listeners and the callback are notified before the
                                                                 // state becomes LOGOUT and the tokens are cleared.
                                                                 // Code that calls getUserLoginState or getUserToken
                                                                 // inside onLogout therefore still sees the old
                                                                 // values.
                                                                 userStateCallBackList.forEach(iUserStatusCallback -> iUserStatusCallback.onLogout(code, message));
                                                                 if(msg != null)
                                                                 msg.onLogout(code, message);
                                                                 mUserState.setUserLoginState(LoginState.LOGOUT);
                                                                 setmUserStateToken("");
                                                                 mUserState.setUserRefreshToken("");
                                                                 // Further teardown after the state change: auto link
                                                                 // is turned off, the VPN is stopped, the tunnel is
                                                                 // marked Disconnected, and the channel is closed if
                                                                 // present.
                                                                 ConfigHelper.INSTANCE.setAutoLink(false);
                                                                 VpnHelper.INSTANCE.stopVpn();
                                                                 SnowCloudTunnel.INSTANCE.tunnelState = TunnelState.Disconnected;
                                                                 if(ConfigHelper.INSTANCE.getMgmChannel() != null) ConfigHelper.INSTANCE.getMgmChannel().close();
                                                                 SnowCloudApplication.INSTANCE.isFirstSpaAuth = false;
                                                             }
                                                         });
    }

    void onUserLogingIn(UserStateCallback msg) {
        new Handler(Looper.getMainLooper()).post(new
                                                         Runnable() {
                                                             @Override
                                                             public void run() {
                                                                 SnowXLog.writeFileLog(SnowCloudUser.class,"onUserLogingIn:用户登录中");
                                                                 // Listeners are notified before the state becomes
                                                                 // LOGINGIN, so during onLogingIn they still read the
                                                                 // previous state.
                                                                 userStateCallBackList.forEach(iUserStatusCallback -> iUserStatusCallback.onLogingIn());
                                                                 if(msg != null)
                                                                 msg.onLogingIn();
                                                                 mUserState.setUserLoginState(LoginState.LOGINGIN);
                                                             }
                                                         });
    }

    /**
     * Cancels the watchdog first, so a failure from any path also stops a pending 303 timeout. On
     * the main thread, listeners are told, the state becomes LOGFAILED, and then the callback
     * runs; a pollLogin wrapper may start the next attempt from there.
     */
    void onUserLogFailed(UserStateCallback msg, int code, String message) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        new Handler(Looper.getMainLooper()).post(new
                                                         Runnable() {
                                                             @Override
                                                             public void run() {
                                                                 SnowXLog.writeFileLog(SnowCloudUser.class,"onUserLogFailed:用户登录失败");
                                                                 userStateCallBackList.forEach(iUserStatusCallback -> iUserStatusCallback.onFailed(code, message));
                                                                 mUserState.setUserLoginState(LoginState.LOGFAILED);
                                                                 if(msg != null)
                                                                 msg.onFailed(code, message);
                                                             }
                                                         });
    }

    /**
     * Returns the live shared state object itself.
     */
    public UserState getUserState(){
        return mUserState;
    }

    public LoginState getUserLoginState(){
        return mUserState.getUserLoginState();
    }

    public String getUserToken(){
        return mUserState.getUserToken();
    }

    public String getUserRefreshToken(){
        return mUserState.getUserRefreshToken();
    }

    /**
     * A null callback or one already registered is ignored, so each listener is notified once per
     * event.
     */
    public void addUserStateCallback(UserStateCallback callback){
        Objects.isNull(callback);
        if(callback == null) return;
        Objects.isNull(userStateCallBackList);
        if(userStateCallBackList == null) return;
        if(userStateCallBackList.contains(callback)) return;
        userStateCallBackList.add(callback);
    }

    /**
     * Removing a null or unregistered callback does nothing.
     */
    public void removeUserStateCallback(UserStateCallback callback){
        Objects.isNull(callback);
        if(callback == null) return;
        Objects.isNull(userStateCallBackList);
        if(userStateCallBackList == null) return;
        if(!userStateCallBackList.contains(callback)) return;
        userStateCallBackList.remove(callback);
    }

    /**
     * Set when a foreground token response binds the service, and cleared by logout just before it
     * unbinds.
     */
    private boolean isBindService = false;

    /**
     * The binder is cast to SnowCloudService.Binder. The installed callback reacts to an invalid
     * token by starting tunnel reconnection with a callback that ignores every event, then logging
     * out locally with 305.
     */
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        ((SnowCloudService.Binder) iBinder).getService()
                .setCallback(new SnowCloudServiceCallback() {
            @Override
            public void tokenInvalid() {
                SnowCloudTunnel.INSTANCE.realOnTunnelReconnecting(new TunnelStateCallback() {
                    @Override
                    public void onConnected() {

                    }

                    @Override
                    public void onConnecting() {

                    }

                    @Override
                    public void Reconnecting() {

                    }

                    @Override
                    public void Reconnected() {

                    }

                    @Override
                    public void onSpeedCounter(String inPrettySpeed, String outPrettySpeed) {

                    }

                    @Override
                    public void DisConnected() {

                    }

                    @Override
                    public void onBytesCounter(long inPrettySpeed, long outPrettySpeed) {

                    }

                    @Override
                    public void onPrettyBytesCounter(String inPrettyBytes, String outPrettyBytes) {

                    }

                    @Override
                    public void onFailed(int code, String message) {

                    }
                });
                SnowXLog.writeFileLog(getClass(),"realLogoutOpration:doLogoutActionSuccess:token 过期");
                // Goes through doLogoutAction, so nothing happens if the state is already LOGOUT.
                doLogoutAction(305, "refresh Token 失效");
            }
        });
    }

    /**
     * Nothing is reset here; isBindService stays true until a logout unbinds.
     */
    @Override
    public void onServiceDisconnected(ComponentName componentName) {

    };
}
