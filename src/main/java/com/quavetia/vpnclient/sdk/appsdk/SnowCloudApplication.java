/*
 * Runs single-packet authentication (a SecurityAuth knock on the configured auth server), then
 * opens the management channel through ConfigHelper and reports each outcome to the registered
 * callbacks, all from one enum singleton. startSpaAuth checks the LocalStorage server, port and
 * tunnel state, pollStartSpaAuth wraps the caller's callback with up to two retries, and
 * realStartSpaAuth does the knock and connect on a new thread; handleResult delivers the result on
 * the main looper. The reconnect path stores a one-shot spaAuthInsideCallBack, reauthenticates
 * through realStartSpaAuth(true) or realOnceStartSpaAuth, then connectTcpChannel re-sends or
 * refreshes the token and answers that callback. Network changes, returning to the foreground and
 * channel recovery re-run authentication only after isFirstSpaAuth has been set by startSpaAuth.
 */
package com.quavetia.vpnclient.sdk.appsdk;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.common.base.Strings;
import com.quavetia.vpnclient.sdk.LocalStorage;
import com.quavetia.vpnclient.sdk.api.RetrofitHelper;
import com.quavetia.vpnclient.sdk.auth.MgmChannelDelegate;
import com.quavetia.vpnclient.sdk.auth.MgmChannelSocketReturnStatus;
import com.quavetia.vpnclient.sdk.auth.SecurityAuth;
import com.quavetia.vpnclient.sdk.broadcast.NetworkChangeReceiver;
import com.quavetia.vpnclient.sdk.broadcast.NetworkStateCallback;
import com.quavetia.vpnclient.sdk.constant.ConnectStatus;
import com.quavetia.vpnclient.sdk.tunnelsdk.SnowCloudTunnel;
import com.quavetia.vpnclient.sdk.tunnelsdk.TunnelState;
import com.quavetia.vpnclient.sdk.usersdk.LoginState;
import com.quavetia.vpnclient.sdk.usersdk.SnowCloudUser;
import com.quavetia.vpnclient.sdk.util.AppStateTracker;
import com.quavetia.vpnclient.sdk.util.ConfigHelper;
import com.quavetia.vpnclient.sdk.util.DeviceUuidFactory;
import com.quavetia.vpnclient.sdk.util.JwtUtil;
import com.quavetia.vpnclient.sdk.util.STNetWorkUtils;
import com.quavetia.vpnclient.sdk.util.SpUtils;
import com.quavetia.vpnclient.sdk.xlog.SnowXLog;
import com.snowtech.communication.protocol.AuthorizationProto;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public enum SnowCloudApplication {
    INSTANCE;

    /**
     * One-shot callback for the reconnect path, stored by reconnectingRealStartSpaAuth; it gets
     * onSuccess one second after the token is re-sent, or onFailure through
     * safeSpaAuthInsideCallBack, and each of those paths sets it back to null afterwards.
     */
    private SpaAuthInsideCallBack spaAuthInsideCallBack;//重连专用
    /**
     * Long-lived listeners added by addSpaCallback; being copy-on-write, handleResult can iterate
     * it on the main thread while callbacks are added or removed from other threads without a
     * ConcurrentModificationException.
     */
    private static final List<SpaAuthCallBack> spaAuthCallBackList = new CopyOnWriteArrayList<>();


    private SnowAppOption appOption;



    private int countActivity=0;
    /**
     * Toggled only on transitions by appTurnIntoForeground and appTurnIntoBackGround; while true,
     * FAILURE results are not reported and dealConnectSuccessAfterError does nothing.
     */
    public boolean isBackground=false;

    /**
     * Checked on every lifecycle event from setApplicationCycleLife, so it can be switched at
     * runtime; the public appTurnInto methods still work when called directly.
     */
    public boolean isDisableLifeIntoForeAndBack=false;


    /**
     * Set only by startSpaAuth; until then network events and returning to the foreground trigger
     * no reauthentication or VPN reconnect.
     */
    public boolean isFirstSpaAuth=false;

    /**
     * Passed as the extra flag on many SnowXLog.writeFileLog calls in this class.
     */
    public boolean isOpenDebugLog=false;



    private String serverAddress;
    private int serverPort;
    private String portalAddress;

    public Context mContext;



    /**
     * Stores the application as mContext and initialises SpUtils, the device UUID factory and the
     * log writer; the other init overloads all end up here.
     */
    public void init(Application application){
        this.mContext=application;
        SpUtils.init(application);
        DeviceUuidFactory.setDeviceUuidFactory(application.getApplicationContext());
        SnowXLog.getInstance().initXlog(application);
    }

    public void setAppOption(SnowAppOption appOption) {
    }


    public void init(Application application,String logAddress){
         // The log address is set before init runs, so it is already in place when initXlog is
         // called.
         SnowXLog.setLogAddress(logAddress);
         init(application);
    }

    public void init(Application application,String logAddress,boolean isOpenDebugLog){
         SnowXLog.setLogAddress(logAddress);
         init(application);
         // Assigned after init, so logging done during init still sees the earlier value (false
         // unless set before).
         this.isOpenDebugLog=isOpenDebugLog;
    }

    public void init(Application application,boolean isOpenDebugLog){
        init(application);
        this.isOpenDebugLog=isOpenDebugLog;
    }

    public void checkAndPrintFileContents(String logPath){
        SnowXLog.checkAndPrintFileContents(logPath);
    }

    public void setLogAddress(String logAddress){
        SnowXLog.setLogAddress(logAddress);
    }

    public void getVpnConfig(SnowVpnConfigCallBack snowVpnConfigCallBack){
        // Only stores the callback on SnowShareManager; nothing is requested here.
        SnowShareManager.INSTANCE.snowVpnConfigCallBack=snowVpnConfigCallBack;

    }

    private static SpaAuthCallBack snowSpaAuthCallBack;

    private NetworkStateCallback snowNetworkStateCallback;

    private static NetworkChangeReceiver networkChangeReceiver;

    //监听网络状态
    public void addMonitorNetworkObserver(NetworkStateCallback networkStateCallback){
        // Only one observer is kept, so a second call replaces the first; it is only notified once
        // monitorNetwork has registered the receiver.
        snowNetworkStateCallback=networkStateCallback;
    }


    /**
     * Registers a fresh NetworkChangeReceiver on the application for Wi-Fi state, network state
     * and connectivity broadcasts, and stores it in the static field.
     */
    public void monitorNetwork(Application application){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkChangeReceiver = new NetworkChangeReceiver();
        networkChangeReceiver.addNetworkObserver(new NetworkStateCallback() {
                    @Override
                    public void networkConnect() {
                        // The host's observer is told first, whether or not authentication has
                        // ever run.
                        if (snowNetworkStateCallback != null) {
                            snowNetworkStateCallback.networkConnect();
                        }

                        if(!isFirstSpaAuth){
                            return;
                        }
                        // Once authentication has run, a regained network starts a VPN reconnect
                        // through the tunnel.
                        SnowCloudTunnel.INSTANCE.newReconnectingVPN();

                    }

                    @Override
                    public void networkDisConnect() {
                        if (snowNetworkStateCallback != null) {
                            snowNetworkStateCallback.networkDisConnect();
                        }
                        if(!isFirstSpaAuth){
                                return;
                        }

                        // When the tunnel is already reconnecting, the channel reset and VPN pause
                        // are skipped so that reconnect is left running.
                        if (!SnowCloudTunnel.INSTANCE.isTunnelReconnecting) {
                        ConfigHelper.INSTANCE.reset();
                        SnowCloudTunnel.INSTANCE.pauseVPN();
                        }
                        }
                });
        application.registerReceiver(networkChangeReceiver, intentFilter);
    }


    //应用重新进入前台
    public void appTurnIntoForeground(){
        Log.e("========ht=========", "进入前台");

        // Acts only on a background-to-foreground transition; repeated foreground calls find
        // isBackground already false and do nothing.
        if(isBackground) {
            isBackground=false;

            if(!isFirstSpaAuth){//还未调用过点单，就不执行了
                return;
            }


            // While the tunnel reconnects this only logs; otherwise onceStartSpaAuth
            // reauthenticates after a network check.
            if (SnowCloudTunnel.INSTANCE.isTunnelReconnecting) {
                //如果tunnel在重连中，不走以下操作

                SnowXLog.writeFileLog(getClass(), "appTurnIntoForeground:应用重新进入了前台,但是VPN在重连中");
            }else {
                onceStartSpaAuth();
                SnowXLog.writeFileLog(getClass(), "appTurnIntoForeground:应用重新进入了前台");
            }
        }
    }

    //应用重新进入后台
    public void appTurnIntoBackGround(){
        Log.e("========ht=========", "进入后台");
        // Going to the background only sets the flag and logs; no network or tunnel action is
        // taken.
        if(!isBackground){
            isBackground=true;
                SnowXLog.writeFileLog(getClass(), "appTurnIntoBackGround:应用重新进入了后台");

        }
    }

    public String getLogCachePath() {
        SnowXLog.getInstance();
        return SnowXLog.getLogCachePath();
    }


    public void setApplicationCycleLife(Application application){
        // Forwards tracker events to INSTANCE, reading isDisableLifeIntoForeAndBack at each event
        // rather than once at registration.
        AppStateTracker.track(application, new AppStateTracker.AppStateChangeListener() {

            @Override
            public void appTurnIntoForeground() {
                if (!INSTANCE.isDisableLifeIntoForeAndBack)
                    INSTANCE.appTurnIntoForeground();
            }

            @Override
            public void appTurnIntoBackGround() {
                if (!INSTANCE.isDisableLifeIntoForeAndBack)
                    INSTANCE.appTurnIntoBackGround();
            }
        });
    }


    public void onceStartSpaAuth(){
        // The Comparable serves as an async callback: only its Boolean argument (network
        // available) is acted on, and with no network nothing happens.
        STNetWorkUtils.checkNetworkAvailable(new Comparable<Boolean>() {
            @Override
            public int compareTo(Boolean o) {
                if(o)
                    realOnceStartSpaAuth();
                return 0;
            }
        });
    }

    private void realOnceStartSpaAuth(){
        // The existing channel's status is marked before reset and the channel present after reset
        // is marked as an internal reconnect; each step is skipped if the channel or its status is
        // null.
        if (ConfigHelper.INSTANCE.getMgmChannel() != null && ConfigHelper.INSTANCE.getMgmChannel().socketReturnStatus != null) {
            ConfigHelper.INSTANCE.getMgmChannel().socketReturnStatus = MgmChannelSocketReturnStatus.SOCKET_INSIDE_BACK_TO_FORE;
        }
                ConfigHelper.INSTANCE.reset();
                if (ConfigHelper.INSTANCE.getMgmChannel() != null && ConfigHelper.INSTANCE.getMgmChannel().socketReturnStatus != null) {
                    ConfigHelper.INSTANCE.getMgmChannel().socketReturnStatus = MgmChannelSocketReturnStatus.SOCKET_INSIDE_RECONNECT;
                }


                // With the tunnel Connected, Connecting or Reconnected the knock is skipped and
                // only the management channel is reconnected, then the token is re-sent on
                // SUCCESS; any other state (including Reconnecting) runs the full knock through
                // realStartSpaAuth(true).
                if (SnowCloudTunnel.INSTANCE.tunnelState==TunnelState.Connected || SnowCloudTunnel.INSTANCE.tunnelState==TunnelState.Connecting || SnowCloudTunnel.INSTANCE.tunnelState==TunnelState.Reconnected) {
                    ConfigHelper.INSTANCE.connect(status -> {
                        // The status is stored on ConfigHelper before branching, so it is recorded
                        // for failures too.
                        ConfigHelper.INSTANCE.setConnectStatus(status);
                        if (status == ConnectStatus.SUCCESS) {
                            connectTcpChannel();
                        }
                    }, new MgmChannelDelegate() {
                        @Override
                        public void connectSuccessAfterError() {
                            dealConnectSuccessAfterError();
                        }
                    });
                } else {
                    realStartSpaAuth(true);
               }
    }

    private void connectTcpChannel() {
        // Picks how to reauthenticate on the reconnected channel: an empty or expired refresh
        // token logs the user out with code 305, a token with more than 300 seconds left is
        // re-sent as is, otherwise the token is refreshed over HTTP first.
        String token = SnowCloudUser.INSTANCE.getUserState().getUserToken();

        String refreshToken = SnowCloudUser.INSTANCE.getUserState().getUserRefreshToken();

        if (Strings.isNullOrEmpty(refreshToken)) {
            SnowXLog.writeFileLog(SnowCloudApplication.class, "refresh token为空，直接断开vpn:" + refreshToken);
            SnowCloudUser.INSTANCE.doLogoutAction(305, "refresh Token 失效");
        } else if (JwtUtil.isTokenExpired(refreshToken)) {
            SnowXLog.writeFileLog(SnowCloudApplication.class, "refresh token失效，直接断开vpn:" + refreshToken);
            SnowCloudUser.INSTANCE.doLogoutAction(305, "refresh Token 失效");
        } else {
            // Seconds left on the access token, comparing its expiry with the current time in
            // seconds; e.g. expiry 10,600 and now 10,000 gives 600 (> 300, re-send), while expiry
            // 10,200 gives 200 (refresh first).
            long time = (JwtUtil.getExpire(token) - (System.currentTimeMillis( )/ 1000));
            if (time > 300) {
                //直接重新发一次token验证
                SnowXLog.writeFileLog(SnowCloudApplication.class, "token直接重认证");
                // The reply handler is empty, so success is not tied to the server's answer: the
                // inside callback is told success after a fixed 1000 ms on the main thread.
                ConfigHelper.INSTANCE.setToken(SnowCloudUser.INSTANCE.getUserToken(), AuthorizationProto.Commands.RECONNECT_NOTIFY, msg -> {
                });
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SnowXLog.writeFileLog(SnowCloudApplication.class, "token直接重认证后，回调结果:" + spaAuthInsideCallBack);
                            if (spaAuthInsideCallBack != null) {
                                try {
                                    spaAuthInsideCallBack.onSuccess();
                                } catch (Exception e) {
                                    SnowXLog.writeFileLog(SnowCloudApplication.class, "token直接重认证回调异常: " + e.getMessage(), isOpenDebugLog);
                                } finally {
                                    // Cleared in finally so a throwing onSuccess still cannot be
                                    // called again by a later path.
                                    spaAuthInsideCallBack = null;
                                }
                            }
                        } catch (Exception e) {
                            SnowXLog.writeFileLog(SnowCloudApplication.class, "token直接重认证整体异常: " + e.getMessage(), isOpenDebugLog);
                            spaAuthInsideCallBack = null;
                        }
                    }
                }, 1000);

            } else {
                // On success both new tokens are saved in the user state before the new access
                // token is sent on the channel, then the inside callback gets onSuccess after 1000
                // ms, as in the branch above.
                RetrofitHelper.INSTANCE.httpDetails(
                        RetrofitHelper.INSTANCE.build().refresh(refreshToken),
                        data -> {
                            SnowXLog.writeFileLog(RetrofitHelper.class, "http:Token refreshed", isOpenDebugLog);
                            SnowCloudUser.INSTANCE.getUserState().setUserToken(data.getToken());
                            SnowCloudUser.INSTANCE.getUserState().setUserRefreshToken(data.getRefresh_token());
                            SnowXLog.writeFileLog(SnowCloudApplication.class, "token刷新以后重认证");
                            ConfigHelper.INSTANCE.setToken(data.getToken(), AuthorizationProto.Commands.RECONNECT_NOTIFY, msg -> {
                            });
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        SnowXLog.writeFileLog(SnowCloudApplication.class, "token刷新以后重认证以后结果:" + spaAuthInsideCallBack);
                                        if (spaAuthInsideCallBack != null) {
                                            try {
                                                spaAuthInsideCallBack.onSuccess();
                                            } catch (Exception e) {
                                                SnowXLog.writeFileLog(SnowCloudApplication.class, "token刷新后回调异常: " + e.getMessage(), isOpenDebugLog);
                                            } finally {
                                                spaAuthInsideCallBack = null;
                                            }
                                        }
                                    } catch (Exception e) {
                                        SnowXLog.writeFileLog(SnowCloudApplication.class, "token刷新后整体异常: " + e.getMessage(), isOpenDebugLog);
                                        spaAuthInsideCallBack = null;
                                    }
                                }
                            }, 1000);

                        },
                        err -> {
                            //刷新token失败,断开连接
                            if (err.getCode() != null && err.getCode() == 401) {
                                // A 401 from the refresh call logs the user out with code 305; any
                                // other error fails only the inside callback through
                                // safeSpaAuthInsideCallBack and leaves the login in place.
                                SnowXLog.writeFileLog(SnowCloudApplication.class, "connectTcpChannel刷新token返回401，中止VPN连接", isOpenDebugLog);
                                SnowCloudUser.INSTANCE.doLogoutAction(305, "refresh Token 失效");
                            } else {
                                SnowXLog.writeFileLog(SnowCloudApplication.class, "connectTcpChannel刷新token返回其他错误:" + spaAuthInsideCallBack);
                                try {
                                    safeSpaAuthInsideCallBack();
                                } catch (Exception e) {
                                    SnowXLog.writeFileLog(SnowCloudApplication.class, "connectTcpChannel错误处理异常: " + e.getMessage(), isOpenDebugLog);
                                    spaAuthInsideCallBack = null;
                                }


                            }
                        }
                );
            }
        }
    }

    public void onlyStartSpaAuth() {

        // Sends only the knock on a new thread: no channel connect, no callbacks, and any
        // exception is dropped.
        new Thread(() -> {
            try {
                new SecurityAuth().Auth(LocalStorage.authServer, LocalStorage.authPort);
            } catch (Exception ignored) {
            }

        }).start();

    }

    public void setServerAddress(String serverAddress) {
        // Server, port and portal settings are read from and written to LocalStorage, which
        // startSpaAuth and realStartSpaAuth read when they run.
        LocalStorage.setAuthServer(serverAddress);
    }


    public int getServerPort() {
        return LocalStorage.authPort;
    }

    public void setServerPort(int serverPort) {
        LocalStorage.authPort = serverPort;
    }

    public String getPortalAddress() {
        return LocalStorage.portal;
    }

    public void setPortalAddress(String portalAddress) {
         LocalStorage.portal = portalAddress;
    }



    public String getWebApiAddress() {
        return LocalStorage.getClientApiServer();
    }

    /**
     * Failure count for pollStartSpaAuth, reset to 0 by each startSpaAuth that finds the network
     * up.
     */
    private int startSpaAuthPollNumber = 0;

    public String sdkVersion="SnowClient_Android_1.0.5003.10145_Release";

    //开始单包认证,第一次调用点单用这个接口
    public void startSpaAuth(SpaAuthCallBack spaAuthCallBack) {
        //判断地址、端口是否为空
        if (LocalStorage.authServer.isEmpty()) {
            // Missing configuration is reported at once on the calling thread, before any network
            // check: empty server gives 104, port 0 gives 105.
            spaAuthCallBack.onFailure(104, "服务器地址不能为空，请先配置服务器地址");
            return;
        }

        if (LocalStorage.authPort == 0) {
            spaAuthCallBack.onFailure(105, "服务器端口号不能为空，请先配置服务器端口号");
            return;
        }
        // Only starts when the tunnel is in none of Connected, Connecting, Reconnected or
        // Reconnecting; otherwise code 204 is returned.
        if( (SnowCloudTunnel.INSTANCE.tunnelState!=TunnelState.Connected)&&(SnowCloudTunnel.INSTANCE.tunnelState!=TunnelState.Connecting)&&(SnowCloudTunnel.INSTANCE.tunnelState!=TunnelState.Reconnected)&&(SnowCloudTunnel.INSTANCE.tunnelState!=TunnelState.Reconnecting)) {
            // Set before the network check, so even when this call fails with 102, later network
            // and foreground events will trigger reauthentication.
            if(!isFirstSpaAuth)
                isFirstSpaAuth=true;

            STNetWorkUtils.checkNetworkAvailable(new Comparable<Boolean>() {
                @Override
                public int compareTo(Boolean o) {
                    if(!o){
                        spaAuthCallBack.onFailure(102, "网络未连接");
                    }else {
                        startSpaAuthPollNumber = 0;
                        pollStartSpaAuth(spaAuthCallBack);
                    }
                    return 0;
                }
            });

        }else {
            spaAuthCallBack.onFailure(204, "VPN处于连接状态，请勿重复进行单包认证");
        }
    }

    /**
     * Wraps the caller's callback into the static snowSpaAuthCallBack that handleResult consumes;
     * success passes straight through, while each failure waits 1000 ms and retries.
     */
    private void pollStartSpaAuth(SpaAuthCallBack spaAuthCallBack) {
        snowSpaAuthCallBack = new SpaAuthCallBack() {
            @Override
            public void onSuccess(SpaAuthResponse spaAuthResponse) {
                spaAuthCallBack.onSuccess(spaAuthResponse);
            }

            @Override
            public void onFailure(int errorCode, String message) {
                // handleResult calls onFailure on the main looper, so this Handler is bound to it;
                // trace: failures raise the count to 1 and 2 and retry, the third makes it 3 (> 2)
                // and reports 201, for three attempts at most, always ending in 201 whatever code
                // was received.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startSpaAuthPollNumber++;
                        if (startSpaAuthPollNumber > 2) {
                            spaAuthCallBack.onFailure(201, "认证失败");
                            return;
                        } else {
                            pollStartSpaAuth(spaAuthCallBack);
                        }
                    }
                }, 1000);
            }
        };
        // Called with false, so no connectTcpChannel runs and no inside callback is touched on
        // this path.
        realStartSpaAuth(false);
    }

    //重连的时候，调用单包认证，先尝试判断MGM通道是否连接成功，连接成功发送重连消息
    public void reconnectingRealStartSpaAuth(SpaAuthInsideCallBack spaAuthInsideCallback) {
        // Resets the channel, then blocks the calling thread for 300 ms before storing the new
        // callback; a null argument leaves the field cleared.
        ConfigHelper.INSTANCE.reset();
        SnowXLog.writeFileLog(SnowCloudApplication.class, "reconnectingRealStartSpaAuth:SCA入口 重连VPN", isOpenDebugLog);
        try {
            Thread.sleep(300);
            spaAuthInsideCallBack = null;
            if (spaAuthInsideCallback != null)
                this.spaAuthInsideCallBack = spaAuthInsideCallback;
            realStartSpaAuth(true);
        } catch (InterruptedException e) {
            // If the sleep is interrupted, the failure goes to whatever callback is stored at that
            // moment, and the field is then cleared.
            SnowXLog.writeFileLog(SnowCloudApplication.class, "SCA入口 重连异常", isOpenDebugLog);
            safeSpaAuthInsideCallBack();
            e.printStackTrace();
        }
    }

    //通知重连回调失败，并清空回调
    public synchronized void safeSpaAuthInsideCallBack() {
        // Synchronized on the enum instance; onFailure exceptions are only logged, and finally
        // clears the callback whether or not one was present or it threw.
        try {
            SnowXLog.writeFileLog(SnowCloudApplication.class, "safeSpaAuthInsideCallBack", isOpenDebugLog);
            if (spaAuthInsideCallBack != null) {//用于重连的回调
                SnowXLog.writeFileLog(SnowCloudApplication.class, "safeSpaAuthInsideCallBack,{this.spaAuthInsideCallBack != null}", isOpenDebugLog);
                try {
                    spaAuthInsideCallBack.onFailure();
                } catch (Exception e) {
                    SnowXLog.writeFileLog(SnowCloudApplication.class, "safeSpaAuthInsideCallBack异常: " + e.getMessage(), isOpenDebugLog);
                }
            }
        } catch (Exception e) {
            SnowXLog.writeFileLog(SnowCloudApplication.class, "safeSpaAuthInsideCallBack整体异常: " + e.getMessage(), isOpenDebugLog);
        } finally {
            spaAuthInsideCallBack = null;
        }
    }

    private void realStartSpaAuth(Boolean isReconnecting) {
        // On a new thread, knocks then connects the management channel; each status is stored,
        // passed to handleResult for the normal callbacks and, when reconnecting, answered through
        // connectTcpChannel on SUCCESS or safeSpaAuthInsideCallBack otherwise.
        new Thread(() -> {
            try {
                    new SecurityAuth().Auth(LocalStorage.authServer, LocalStorage.authPort);
                    SnowXLog.writeFileLog(SnowCloudApplication.class, "realStartSpaAuth:重连敲门", isOpenDebugLog);
                    ConfigHelper.INSTANCE.connect(connectStatus -> {
                        ConfigHelper.INSTANCE.setConnectStatus(connectStatus);
                        // Outside a pending startSpaAuth retry, snowSpaAuthCallBack is null and
                        // only the listener list is told the result.
                        handleResult(connectStatus,snowSpaAuthCallBack);//全局调用
                        if(isReconnecting) {
                            if (connectStatus == ConnectStatus.SUCCESS) {
                                SnowXLog.writeFileLog(SnowCloudApplication.class, "realStartSpaAuth:重连管理通道成功", isOpenDebugLog);
                                connectTcpChannel();
                            } else {
                                SnowXLog.writeFileLog(SnowCloudApplication.class, "SCA realStartSpaAuth，重连管理通道失败", isOpenDebugLog);
                                safeSpaAuthInsideCallBack();
                            }
                        }
                }, new MgmChannelDelegate() {
                        @Override
                        public void connectSuccessAfterError() {
                            // Called by the channel when it connects successfully after an error;
                            // reauthenticates via dealConnectSuccessAfterError.
                            dealConnectSuccessAfterError();
                        }
                    });
            } catch (SocketTimeoutException e) {
                // A timeout in the knock or connect closes the channel, reports TIMEOUT and fails
                // any pending inside callback.
                ConfigHelper.INSTANCE.close();
                handleResult(ConnectStatus.TIMEOUT,snowSpaAuthCallBack);//全局调用
                SnowXLog.writeFileLog(SnowCloudApplication.class, "realStartSpaAuth:认证失败 socket timeoutException", isOpenDebugLog);
                try {
                    safeSpaAuthInsideCallBack();
                } catch (Exception err) {
                    SnowXLog.writeFileLog(SnowCloudApplication.class, "realStartSpaAuth异常处理异常: " + err.getMessage(), isOpenDebugLog);
                    spaAuthInsideCallBack = null;
                }


            } catch (Exception e) {
                // Any other exception is handled the same way but reported as FAILURE.
                SnowXLog.writeFileLog(getClass(), "realStartSpaAuth:认证失败 Exception");
                ConfigHelper.INSTANCE.close();
                handleResult(ConnectStatus.FAILURE,snowSpaAuthCallBack);//全局调用
                try {
                    safeSpaAuthInsideCallBack();
                } catch (Exception err) {
                    SnowXLog.writeFileLog(SnowCloudApplication.class, "realStartSpaAuth异常处理异常: " + err.getMessage(), isOpenDebugLog);
                    spaAuthInsideCallBack = null;
                }
            }
        }).start();
    }

    public void dealConnectSuccessAfterError(){
        // Ignored while in the background; with network available it runs onceStartSpaAuth, which
        // checks the network again itself.
        if (isBackground) return;

        STNetWorkUtils.checkNetworkAvailable(new Comparable<Boolean>() {
                @Override
                public int compareTo(Boolean o) {
                    if(o) {
                        SnowXLog.writeFileLog(getClass(), "dealConnectSuccessAfterError:处理Error");
                        onceStartSpaAuth();
                    }
                    return 0;
                }
            });
    }

    private static void handleResult(ConnectStatus connectStatus,SpaAuthCallBack callBack) {
        // Posted to the main looper so every callback runs on the UI thread; the runnable reads
        // the static snowSpaAuthCallBack when it runs, not when it was posted.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                switch (connectStatus) {
                    case SUCCESS:
                        // On SUCCESS every listener and then the one-shot callback receive the
                        // portal address from LocalStorage.
                        spaAuthCallBackList.forEach(back -> back.onSuccess(new SpaAuthResponse(LocalStorage.portal)));
                        if (snowSpaAuthCallBack != null) {
                            SnowXLog.writeFileLog(SnowCloudApplication.class, "handleResult:" + String.valueOf(connectStatus), INSTANCE.isOpenDebugLog);
                            snowSpaAuthCallBack.onSuccess(new SpaAuthResponse(LocalStorage.portal));
                        }
                        break;
                    case FAILURE:
                        // FAILURE is not reported when logged out or in the background, and this
                        // early return skips the clearing below, so snowSpaAuthCallBack stays set.
                        if(SnowCloudUser.INSTANCE.getUserLoginState() == LoginState.LOGOUT){
                            return;
                        }
                        if (INSTANCE.isBackground) return;

                        // Listeners receive FAILURE.ordinal() as their code, while the one-shot
                        // callback receives 201; TIMEOUT also gives listeners FAILURE.ordinal(),
                        // with a different message, and the one-shot 202.
                        spaAuthCallBackList.forEach(back -> back.onFailure(ConnectStatus.FAILURE.ordinal(), "认证失败"));

                        if (snowSpaAuthCallBack != null) {
                            SnowXLog.writeFileLog(SnowCloudApplication.class, "handleResult:" + String.valueOf(connectStatus), INSTANCE.isOpenDebugLog);
                            snowSpaAuthCallBack.onFailure(201, "认证失败");
                        }
                        break;
                    case TIMEOUT:
                        spaAuthCallBackList.forEach(back -> back.onFailure(ConnectStatus.FAILURE.ordinal(), "认证超时"));
                        if (snowSpaAuthCallBack != null) {
                            SnowXLog.writeFileLog(SnowCloudApplication.class, "handleResult:" + String.valueOf(connectStatus), INSTANCE.isOpenDebugLog);
                            snowSpaAuthCallBack.onFailure(202, "认证超时");
                        }
                        break;
                }
                // Clears the one-shot callback so each result reaches it once; a retry from
                // pollStartSpaAuth installs a new one.
                snowSpaAuthCallBack = null;
            }
        });
    }

    public static void addSpaCallback(SpaAuthCallBack spaAuthCallBack) {
        Objects.isNull(spaAuthCallBack);
        // Null is ignored and a callback already in the list by identity (==, not equals) is not
        // added again.
        if (spaAuthCallBack != null) {
            var list = spaAuthCallBackList;
            Objects.isNull(list);
            if (list != null) {
                for (var back : list) {
                    if (back == spaAuthCallBack) {
                        return;
                    }
                }
                spaAuthCallBackList.add(spaAuthCallBack);
            }
        }
    }

    public static void removeSpaCallback(SpaAuthCallBack spaAuthCallBack) {
        Objects.isNull(spaAuthCallBack);
        if (spaAuthCallBack != null) {
            var list = spaAuthCallBackList;
            Objects.isNull(list);
            if (list != null) {
                // contains and remove compare with equals; a callback not in the list is left as
                // is and the method returns.
                if (!list.contains(spaAuthCallBack)) {
                    return;
                }
                list.remove(spaAuthCallBack);
            }

        }
    }
}
