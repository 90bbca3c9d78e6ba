/*
 * Runs one process-wide VPN tunnel: it starts and stops it, tracks its state, and passes every
 * state change on to listeners. startTunnel rejects a start when the tunnel is already up or no
 * option is set. It then checks the network and hands off to realStartTunnel. That method starts
 * SPA auth and configures Tunnel. It installs a fresh internal TunnelStateCallback into Tunnel,
 * arms a timeout timer and starts the tunnel on a new thread. The internal callback updates
 * tunnelState and isTunnelReconnecting, then forwards each event through an on* helper that posts
 * to the main looper: first to the static listener list, then to the callback given to that start.
 */
package com.quavetia.vpnclient.sdk.tunnelsdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.activity.result.ActivityResultLauncher;

import com.quavetia.vpnclient.sdk.appsdk.SnowCloudApplication;
import com.quavetia.vpnclient.sdk.appsdk.SpaAuthInsideCallBack;
import com.quavetia.vpnclient.sdk.auth.OvpnConfig;
import com.quavetia.vpnclient.sdk.tunnel.Tunnel;
import com.quavetia.vpnclient.sdk.tunnel.VpnHelper;
import com.quavetia.vpnclient.sdk.util.ConfigHelper;
import com.quavetia.vpnclient.sdk.util.STNetWorkUtils;
import com.quavetia.vpnclient.sdk.xlog.SnowXLog;

import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public enum SnowCloudTunnel {
    INSTANCE;
    private TunnelOption tunnelOption;
    /**
     * Starts as null, so the first startTunnel passes its state checks. It is written from the
     * start thread, the timer thread and Tunnel's callbacks.
     */
    public TunnelState tunnelState;
    public String tunnelStateDes;
    private ActivityResultLauncher<String[]> mMultipleActivityResultLauncher;
    /**
     * Static, and shared by every start. CopyOnWriteArrayList lets the main-looper forEach loops
     * iterate a snapshot while listeners are added or removed.
     */
    private static final List<TunnelStateCallback> tunnelStateCallBackList = new CopyOnWriteArrayList<>();
    /**
     * Holds the callback installed by the latest realStartTunnel. The timeout task compares
     * against it to tell whether a newer start has replaced its own.
     */
    private TunnelStateCallback mTunnelStateCallback;
    /**
     * Shared by onConnecting and Reconnecting, so the first of either event suppresses both until
     * it is cleared. Connected, failed, reconnected and disconnected events clear it.
     */
    public boolean isTunnelReconnecting = false; //是否是重连的状态


    public TunnelOption getTunnelOption() {
        return tunnelOption;
    }

    public TunnelState getTunnelState() {
        return tunnelState;
    }

    /**
     * 调用方式：SnowCloudTunnel.INSTANCE.startTunnel(tunnelStateCallback);
     */
    public void startTunnel(TunnelStateCallback tunnelStateCallback) {

        //1判断隧道是否处于连接状态
        if (getTunnelState() == TunnelState.Connected) {
            // This goes through onTunnelFailed, so the 402 report is dropped when the network
            // check says offline.
            onTunnelFailed(tunnelStateCallback, 402, "隧道已处于连接状态");
            return;
        }
        // Only Connected and Reconnected block a start. Connecting, Reconnecting, Failed,
        // Disconnected and a null state all go on.
        if (getTunnelState() == TunnelState.Reconnected) {
            onTunnelFailed(tunnelStateCallback, 403, "隧道已处于重新连接状态");
            return;
        }


        //2 判断传递的启动隧道配置参数对象不为空 且配置文件名称不为空
        Objects.isNull(SnowCloudTunnel.INSTANCE.getTunnelOption());
        // getProfileName falls back to a default name for null or empty, so in practice only a
        // null option yields 405.
        if (SnowCloudTunnel.INSTANCE.getTunnelOption() == null || TextUtils.isEmpty(SnowCloudTunnel.INSTANCE.getTunnelOption().getProfileName())) {
            onTunnelFailed(tunnelStateCallback, 405, "未获取配置");
            return;
        }

        //3 判断网络是否连接
        STNetWorkUtils.checkNetworkAvailable(new Comparable<Boolean>() {
            @Override
            public int compareTo(Boolean aBoolean) {
                // Offline failures call realOnTunnelFailed directly, because onTunnelFailed would
                // discard them when there is no network.
                if (!aBoolean) {
                    //没有网络，直接回调失败（onTunnelFailed只在有网络时回调）
                    realOnTunnelFailed(tunnelStateCallback, 102, "网络未连接");
                } else {
                    //有网络才允许启动隧道
                    realStartTunnel(tunnelStateCallback);
                }
                return 0;
            }
        });

    }

    private void realStartTunnel(TunnelStateCallback tunnelStateCallback) {

        SnowCloudApplication.INSTANCE.onlyStartSpaAuth(); //启动隧道连接SPA认证授权

        // Configures the tunnel before the state and callback are set and before StartTunnel runs
        // on the worker thread.
        Tunnel.INSTANCE.ConfigTunnel(SnowCloudApplication.INSTANCE.mContext); //配置隧道

        //初始化隧道状态为正在连接
        tunnelState = TunnelState.Connecting;

        //初始化隧道启动回调
        mTunnelStateCallback = new TunnelStateCallback() {
            @Override
            public void onConnected() {
                //第一次启动隧道true
                //第二次启动隧道 的连接上，再置为false
                //以上两种情况用于控制onTunnelReconnecting在网络变化时只执行一次realOnTunnelReconnecting的UI回调
                if (SnowCloudTunnel.this.isTunnelReconnecting) {
                    SnowCloudTunnel.this.isTunnelReconnecting = false;
                }
                SnowXLog.writeFileLog(SnowCloudTunnel.class, "realStartTunnel:onConnected");
                tunnelState = TunnelState.Connected;
                onTunnelConnected(tunnelStateCallback);
            }

            @Override
            public void onConnecting() {
                // Drops repeated Connecting events while the flag is set, so listeners get one
                // onConnecting per burst.
                if (SnowCloudTunnel.this.isTunnelReconnecting) return;
                SnowCloudTunnel.this.isTunnelReconnecting = true;
                //1 显示正在连接vpn
                SnowXLog.writeFileLog(SnowCloudTunnel.class, "realStartTunnel:onConnecting");
                tunnelState = TunnelState.Connecting;
                onTunnelConnecting(tunnelStateCallback);
            }

            @Override
            public void onFailed(int code, String reason) {
                {
                    // Clearing the flag lets the next Connecting or Reconnecting event be reported
                    // again.
                    if (SnowCloudTunnel.this.isTunnelReconnecting) {
                        SnowCloudTunnel.this.isTunnelReconnecting = false;
                    }
                    SnowXLog.writeFileLog(SnowCloudTunnel.class, "realStartTunnel:onFailed");
                    tunnelState = TunnelState.Failed;
                    // Failure reports from the tunnel still pass the network check and are dropped
                    // when offline.
                    onTunnelFailed(tunnelStateCallback, code, reason);
                }
            }

            @Override
            public void Reconnecting() {
                // Same guard as onConnecting: a reconnect already in progress swallows further
                // Reconnecting events, so the pause and re-auth sequence is not started twice.
                if (SnowCloudTunnel.this.isTunnelReconnecting) return;
                SnowCloudTunnel.this.isTunnelReconnecting = true;
                SnowXLog.writeFileLog(SnowCloudTunnel.class, "realStartTunnel:Reconnecting");
                tunnelState = TunnelState.Reconnecting;
                onTunnelReconnecting(tunnelStateCallback);
            }

            @Override
            public void Reconnected() {
                // Cleared unconditionally, so a later drop can start a new reconnect cycle.
                SnowCloudTunnel.this.isTunnelReconnecting = false;
                SnowXLog.writeFileLog(SnowCloudTunnel.class, "realStartTunnel:Reconnected");
                tunnelState = TunnelState.Reconnected;
                onTunnelReconnected(tunnelStateCallback);
            }

            @Override
            public void onBytesCounter(long in, long out) {
                // Counter events skip the state and flag handling and are only posted to the main
                // looper.
                onTunnelByteCounter(tunnelStateCallback, in, out);
            }

            @Override
            public void onPrettyBytesCounter(String in, String out) {
                onPrettyTunnelByteCounter(tunnelStateCallback, in, out);
            }

            @Override
            public void onSpeedCounter(String in, String out) {
                onTunnelSpeedCounter(tunnelStateCallback, in, out);
            }

            @Override
            public void DisConnected() {
                SnowXLog.writeFileLog(SnowCloudTunnel.class, "realStartTunnel:DisConnected");
                SnowCloudTunnel.this.isTunnelReconnecting = false;
                tunnelState = TunnelState.Disconnected;
                // Unregisters Tunnel's receiver before listeners are told, on every DisConnected
                // event.
                Tunnel.INSTANCE.ungisterReceiver();
                onTunnelDisconnected(tunnelStateCallback);
            }
        };

        //将隧道启动回调给到内置管家
        Tunnel.INSTANCE.mTunnelStateCallback = mTunnelStateCallback;
        final TunnelStateCallback startCallback = mTunnelStateCallback;


        Timer timer = new Timer();
        // Timeout guard. It fires once after the delay and stops the tunnel only if the state is
        // still Connecting for this start; any later state or start leaves it untouched.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                //需要执行的任务
                if (tunnelState == TunnelState.Connecting && mTunnelStateCallback == startCallback) { //如果正在启动隧道
                    SnowXLog.writeFileLog(SnowCloudTunnel.class, "realStartTunnel:隧道连接超时");
                    try {
                        // In this path stopTunnel sets Disconnected but posts no callback itself.
                        stopTunnel(); //关闭隧道
                    } catch (Exception e) {
                        // stopTunnel wraps a stopVpn failure in a RuntimeException. It is caught
                        // here and reported as code 404 through the network-filtered path.
                        tunnelState = TunnelState.Failed;
                        onTunnelFailed(tunnelStateCallback, 404, e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        };
        // 延迟连接超时时间后执行任务
        long delay = 30 * 1000L;
        if (tunnelOption != null) {
            // Seconds become milliseconds, so 45 gives 45000 ms and 0 fires at once. A negative
            // value makes Timer.schedule throw IllegalArgumentException.
            delay = tunnelOption.getConnectionTimeoutSec() * 1000L;
        }
        timer.schedule(timerTask, delay);//默认 30S 连接失败时调用关闭隧道

        // StartTunnel runs off the caller's thread. Any exception it throws becomes state Failed
        // and a 404 report.
        new Thread(
                () -> {
                    try {
                        //启动隧道
                        SnowXLog.writeFileLog(SnowCloudTunnel.class, "realStartTunnel:隧道开始连接");
                        // The config is fetched when this thread runs, not when realStartTunnel
                        // was called.
                        Tunnel.INSTANCE.StartTunnel(OvpnConfig.getOvpnConfig());
                    } catch (Exception e) {
                        tunnelState = TunnelState.Failed;
                        onTunnelFailed(tunnelStateCallback, 404, e.getMessage());
                        e.printStackTrace();
                    }
                }
        ).start(); //开始启动隧道
    }

    public void pauseVPN() {
        // Both pause and resume pass the application context held by
        // SnowCloudApplication.INSTANCE.
        Tunnel.INSTANCE.pauseVPN(SnowCloudApplication.INSTANCE.mContext);
    }

    public void resumeVPN() {
        Tunnel.INSTANCE.resumeVPN(SnowCloudApplication.INSTANCE.mContext);
    }

    //隧道连接成功
    private void onTunnelConnected(TunnelStateCallback tunnelStateCallback) {
        // Each on* helper follows this pattern: it posts to the main looper, notifies the listener
        // list first, and then the per-start callback when that is not null.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                tunnelStateCallBackList.forEach(callBack -> {
                    callBack.onConnected();
                });
                if (Objects.isNull(tunnelStateCallback)) {
                    return;
                }
                tunnelStateCallback.onConnected();
            }
        });

    }

    //隧道正在连接中
    private void onTunnelConnecting(TunnelStateCallback tunnelStateCallback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                tunnelStateCallBackList.forEach(callBack -> {
                    callBack.onConnecting();
                });
                if (Objects.isNull(tunnelStateCallback)) {
                    return;
                }
                tunnelStateCallback.onConnecting();
            }
        });

    }

    //隧道正在重连中
    private void onTunnelReconnecting(TunnelStateCallback tunnelStateCallback) {
        // When offline, the report, the pause and the re-auth are all skipped.
        // isTunnelReconnecting stays true, so later Reconnecting events are ignored until another
        // event clears it.
        STNetWorkUtils.checkNetworkAvailable(new Comparable<Boolean>() {
            @Override
            public int compareTo(Boolean aBoolean) {
                if (aBoolean) {
                    realOnTunnelReconnecting(tunnelStateCallback);
                }
                return 0;
            }
        });
    }

    /**
     * Runs on the main looper. It is public, so a caller can trigger the reconnect sequence
     * without the network check.
     */
    public void realOnTunnelReconnecting(TunnelStateCallback tunnelStateCallback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                tunnelStateCallBackList.forEach(callBack -> {
                    callBack.Reconnecting();
                });
                // A null per-start callback returns here, which also skips the pause and re-auth
                // below. The list is still notified.
                if (Objects.isNull(tunnelStateCallback)) {
                    return;
                }
                tunnelStateCallback.Reconnecting();

                //在重连时 先关闭vpn，再进行SPA认证，再打开vpn
                SnowCloudTunnel.this.pauseVPN();
                SnowCloudTunnel.this.newReconnectingVPN();
            }
        });

    }




    /**
     * Redoes SPA auth and resumes the VPN on success. On failure it retries every 3000 ms on the
     * main looper until the tunnel is stopped, with nothing reported to callers.
     */
    public void newReconnectingVPN() {
        //5 刷新spa sdk，SPA认证
        SnowXLog.writeFileLog(SnowCloudTunnel.class, "newReconnectingVPN:新加一行日志，刚刚开启重连全流程", SnowCloudApplication.INSTANCE.isOpenDebugLog);
        ConfigHelper.INSTANCE.mDelegate = null;
        SnowCloudApplication.INSTANCE.reconnectingRealStartSpaAuth(new SpaAuthInsideCallBack() {
            @Override
            public void onSuccess() {
                //6 恢复vpn
                SnowXLog.writeFileLog(SnowCloudTunnel.class, "newReconnectingVPN:启动VPN重连", SnowCloudApplication.INSTANCE.isOpenDebugLog);
                // A stopTunnel during auth sets Disconnected, so the VPN is not resumed.
                if (tunnelState == TunnelState.Disconnected) return;
                SnowCloudTunnel.INSTANCE.resumeVPN();
            }

            @Override
            public void onFailure() {
                //5.1 VPN重连失败，重新走一遍VPN重连流程（未提示用户）
                SnowXLog.writeFileLog(SnowCloudTunnel.class, "newReconnectingVPN:启动VPN重连失败，重新走一遍VPN重连流程", SnowCloudApplication.INSTANCE.isOpenDebugLog);
                // Each attempt calls newReconnectingVPN again. Example: failures at 0 s, then
                // about 3 s and 6 s, continue until the state is Disconnected. A Failed state does
                // not end the loop.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (tunnelState == TunnelState.Disconnected) return;
                        SnowCloudTunnel.INSTANCE.newReconnectingVPN();
                    }
                },3000);
            }
        });
    }

    //隧道重连成功
    private void onTunnelReconnected(TunnelStateCallback tunnelStateCallback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                tunnelStateCallBackList.forEach(callBack -> {
                    callBack.Reconnected();
                });
                if (Objects.isNull(tunnelStateCallback)) {
                    return;
                }
                tunnelStateCallback.Reconnected();


            }
        });

    }

    //隧道失败
    private void onTunnelFailed(TunnelStateCallback tunnelStateCallback, int code, String reason) {
        // A failure is reported only when the network check returns true. Offline calls are
        // dropped without a report.
        STNetWorkUtils.checkNetworkAvailable(new Comparable<Boolean>() {
            @Override
            public int compareTo(Boolean aBoolean) {
                if (aBoolean) {
                    realOnTunnelFailed(tunnelStateCallback, code, reason);
                }
                return 0;
            }
        });
    }

    /**
     * Delivers a failure without a network check. startTunnel uses it for the offline 102 case.
     */
    private void realOnTunnelFailed(TunnelStateCallback tunnelStateCallback, int code, String reason) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                tunnelStateCallBackList.forEach(callBack -> {
                    callBack.onFailed(code, reason);
                });
                if (Objects.isNull(tunnelStateCallback)) {
                    return;
                }
                tunnelStateCallback.onFailed(code, reason);
            }
        });

    }

    //隧道断开连接
    private void onTunnelDisconnected(TunnelStateCallback tunnelStateCallback) {
        // stopTunnel passes null here, so only the listener list hears the DisConnected event.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                tunnelStateCallBackList.forEach(callBack -> {
                    callBack.DisConnected();
                });
                if (Objects.isNull(tunnelStateCallback)) {
                    return;
                }
                tunnelStateCallback.DisConnected();
            }
        });

    }

    //隧道字节数回调
    private void onTunnelByteCounter(TunnelStateCallback tunnelStateCallback, long in, long out) {
        // Byte counts are posted unchanged. The formatted and speed variants below follow the same
        // route with strings.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                tunnelStateCallBackList.forEach(callBack -> {
                    callBack.onBytesCounter(in, out);
                });
                if (Objects.isNull(tunnelStateCallback)) {
                    return;
                }
                tunnelStateCallback.onBytesCounter(in, out);
            }
        });

    }

    //隧道字节数回调格式化
    private void onPrettyTunnelByteCounter(TunnelStateCallback tunnelStateCallback, String in, String out) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                tunnelStateCallBackList.forEach(callBack -> {
                    callBack.onPrettyBytesCounter(in, out);
                });
                if (Objects.isNull(tunnelStateCallback)) {
                    return;
                }
                tunnelStateCallback.onPrettyBytesCounter(in, out);
            }
        });

    }

    //隧道网速回调
    private void onTunnelSpeedCounter(TunnelStateCallback tunnelStateCallback, String upSpeed, String downSpeed) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                tunnelStateCallBackList.forEach(callBack -> {
                    callBack.onSpeedCounter(upSpeed, downSpeed);
                });
                if (Objects.isNull(tunnelStateCallback)) {
                    return;
                }
                tunnelStateCallback.onSpeedCounter(upSpeed, downSpeed);
            }
        });

    }

    /**
     * 调用方式：SnowCloudTunnel.INSTANCE.stopTunnel();
     */
    public void stopTunnel() {
        // Already stopped, so this only re-notifies the list, once.
        if (getTunnelState() == TunnelState.Disconnected) {
            // The state is left as is, and no VPN call is made.
            onTunnelDisconnected(null);
            return;
        }
        SnowXLog.writeFileLog(SnowCloudTunnel.class, "stopTunnel:隧道关闭");
        try {
            // The state becomes Disconnected only after stopVpn returns. If it throws, the state
            // stays as it was and the wrapped exception reaches the caller.
            VpnHelper.INSTANCE.stopVpn();
            //主动断开
            tunnelState = TunnelState.Disconnected;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 调用方式：SnowCloudTunnel.INSTANCE.setTunnelOption(tunnelOption);
     */
    public void setTunnelOption(TunnelOption tunnelOption) {
        // Read at the next start: startTunnel checks it and realStartTunnel takes its timeout. A
        // running tunnel is not affected.
        this.tunnelOption = tunnelOption;
    }

    /**
     * 调用方式：SnowCloudTunnel.INSTANCE.addTunnelStateCallback(tunnelStateCallback);
     */
    public void addTunnelStateCallback(TunnelStateCallback tunnelStateCallback) {
        Objects.isNull(tunnelStateCallback);
        // Null listeners are ignored.
        if (tunnelStateCallback == null) {
            return;
        }
        Objects.isNull(tunnelStateCallBackList);
        if (tunnelStateCallBackList == null) {
            return;
        }

        // contains uses equals, so a listener equal to one already registered is not added twice
        // and is notified once per event.
        if (tunnelStateCallBackList.contains(tunnelStateCallback)) {
            return;
        }

        tunnelStateCallBackList.add(tunnelStateCallback);
    }

    /**
     * 调用方式：SnowCloudTunnel.INSTANCE.removeTunnelStateCallback(tunnelStateCallback);
     */
    public void removeTunnelStateCallback(TunnelStateCallback tunnelStateCallback) {
        Objects.isNull(tunnelStateCallback);
        if (tunnelStateCallback == null) {
            return;
        }
        Objects.isNull(tunnelStateCallBackList);
        if (tunnelStateCallBackList == null) {
            return;
        }

        // Removing a listener that was never added has no effect. The null checks above make null
        // a no-op as well.
        if (!tunnelStateCallBackList.contains(tunnelStateCallback)) {
            return;
        }

        tunnelStateCallBackList.remove(tunnelStateCallback);
    }

    /**
     * 调用方式：SnowCloudTunnel.INSTANCE.getClientAddress();
     */
    public String getClientAddress() {
        // Read straight from the static OvpnConfig.clientAddress field, with no state check.
        return OvpnConfig.clientAddress;
    }

    /**
     * 调用方式：SnowCloudTunnel.INSTANCE.getTunnelStateDes();
     */
    public String getTunnelStateDes() {
        // Returns the description held by Tunnel.INSTANCE.
        return Tunnel.INSTANCE.tunnelStateDes;
    }
}
