/*
 * Drives a single VPN tunnel session on top of the OpenVPN library. ConfigTunnel stores the
 * context and registers two local broadcast receivers. StartTunnel either starts a connection
 * through OpenVpnApi or stops the running one. Connection state broadcasts come back through
 * setStatus, which maps each library state string to SnowCloudTunnel's tunnelState and the
 * matching TunnelStateCallback call, while traffic extras go to VpnHelper. The vpnStart flag is
 * shared by StartTunnel, startVpn, stopVpn and setStatus, and it decides whether the next
 * StartTunnel call connects or disconnects.
 */
package com.quavetia.vpnclient.sdk.tunnel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavetia.vpnclient.sdk.LocalStorage;
import com.quavetia.vpnclient.sdk.auth.OvpnConfig;
import com.quavetia.vpnclient.sdk.tunnelsdk.SnowCloudTunnel;
import com.quavetia.vpnclient.sdk.tunnelsdk.TunnelOption;
import com.quavetia.vpnclient.sdk.tunnelsdk.TunnelState;
import com.quavetia.vpnclient.sdk.tunnelsdk.TunnelStateCallback;
import com.quavetia.vpnclient.sdk.util.DnsUtils;
import com.quavetia.vpnclient.sdk.util.Logger;
import com.quavetia.vpnclient.sdk.util.STNetWorkUtils;
import com.quavetia.vpnclient.sdk.xlog.SnowXLog;

import de.blinkt.openvpn.OpenVpnApi;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.OpenVPNThread;

import java.util.Objects;

public enum Tunnel {

    INSTANCE;

    /**
     * Last raw state string passed to setStatus, stored even when it matches no handled case; null
     * until the first state broadcast.
     */
    public String tunnelStateDes;

    /**
     * Guards registration so that repeated ConfigTunnel calls register each receiver once, and
     * ungisterReceiver only unregisters when something is registered.
     */
    private boolean isRegisterBroadcast = false;

    /**
     * Created by ConfigTunnel; getInternetStatus throws a NullPointerException if it runs before
     * that.
     */
    private CheckInternetConnection connection;

    //region connection status instances
    boolean vpnStart = false;

    private OpenVPNThread vpnThread = new OpenVPNThread();
    private OpenVPNService vpnService = new OpenVPNService();

    /**
     * Context from the latest ConfigTunnel call, used for local broadcasts, the VPN permission
     * check, starting the VPN and toasts.
     */
    private Context context;
    //endregion

    public TunnelStateCallback mTunnelStateCallback;

    /**
     * Unregisters both receivers against the context stored by ConfigTunnel; the flag is cleared
     * first, so a second call does nothing.
     */
    public void ungisterReceiver() {
        if(isRegisterBroadcast) {
            isRegisterBroadcast = false;

            LocalBroadcastManager.getInstance(context).unregisterReceiver(vpnDisBroadcastReceiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * Must run before StartTunnel, getInternetStatus or showToast. The receivers listen on the
     * "vpnState" and "connectionState" actions, and a new CheckInternetConnection is created on
     * every call, even when the receivers are already registered.
     */
    public void ConfigTunnel(Context context) {
        this.context = context;

        if (!isRegisterBroadcast) {
            isRegisterBroadcast = true;

            LocalBroadcastManager.getInstance(context).registerReceiver(vpnDisBroadcastReceiver, new IntentFilter("vpnState"));
            LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, new IntentFilter("connectionState"));
        }

        connection = new CheckInternetConnection();
    }

    /**
     * Start tunnel, or stop it if it is already started
     */
    public void StartTunnel(String config) {

        SnowXLog.writeFileLog(this.getClass(), "StartTunnel:" + vpnStart);
        // A true vpnStart means a session is running or being started, so the call disconnects
        // instead of connecting.
        if (vpnStart) {
            if (stopVpn()) {
                Logger.e("Disconnect Successfully");
            }
        } else {
            if (getInternetStatus()) {
                SnowXLog.writeFileLog(this.getClass(), "StartTunnel:SDK vpn网络连接状态");

                //Checking VPN permission
                Intent intent = VpnService.prepare(context);

                // VpnService.prepare returns a non-null Intent while the user has not granted VPN
                // permission. That intent is not launched here; the callback only receives failure
                // code 404, and nothing is started.
                if (intent != null) {
                    if(mTunnelStateCallback!=null)
                        mTunnelStateCallback.onFailed(404, "VPN首次连接未预处理");
                } else {
                    SnowXLog.writeFileLog(this.getClass(), "StartTunnel:SDK开始连接vpn");

                    startVpn(config);
                }

            } else {
                // CheckInternetConnection reported no connectivity, so failure code 102 goes to
                // the callback and nothing is started.
                Logger.e("you have no internet connection !!");
                if (mTunnelStateCallback != null)
                    mTunnelStateCallback.onFailed(102, "网络未连接");
            }
        }
    }

    /**
     * Stop tunnel
     */
    public boolean stopVpn() {
        try {

            // Cleared before stopping the thread, so the flag reads false even when
            // OpenVPNThread.stop throws and false is returned.
            vpnStart = false;

            OpenVPNThread.stop();
            SnowXLog.writeFileLog(this.getClass(), "stopVpn:" + vpnStart);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Status of the internet
     *
     * @return return true if you are connected to the internet otherwise, return false
     */
    public boolean getInternetStatus() {
        return connection.netCheck(context);
    }

    /**
     * @param context
     * Pause Tunnel
     */
    public void pauseVPN(Context context) {
        OpenVpnApi.pauseVPN(context);
    }

    /**
     * @param context
     * Resume Tunnel
     */
    public void resumeVPN(Context context) {
        OpenVpnApi.resumeVPN(context);
    }


    /**
     * @param config
     * Starting the tunnel
     */
    private void startVpn(String config) {
        try {

            String ProfileName;
            // The profile name falls back to "SnowVPN" when SnowCloudTunnel has no tunnel option,
            // or when its profile name is null or empty.
            TunnelOption tunnelOption = SnowCloudTunnel.INSTANCE.getTunnelOption();
            Objects.isNull(tunnelOption);
            if (tunnelOption!=null
                    && !TextUtils.isEmpty(SnowCloudTunnel.INSTANCE.getTunnelOption().getProfileName())){
                ProfileName = SnowCloudTunnel.INSTANCE.getTunnelOption().getProfileName();
            }else {
                ProfileName = "SnowVPN";
            }

            // The DNS forwarding settings are passed to OpenVpnApi before the VPN is started; the
            // forward server is the address DnsUtils resolves for LocalStorage.authServer.
            OpenVpnApi.setDnsForwardDomains(OvpnConfig.dns_forward_domains);
            OpenVpnApi.setDnsForwardServer(DnsUtils.resolve(LocalStorage.authServer));

            // Using the config var we pass here
            OpenVpnApi.startVpn(context, config, ProfileName, null, null);

            // Set only after OpenVpnApi.startVpn returns without throwing; the connected state
            // itself arrives later through a "connectionState" broadcast and setStatus.
            vpnStart = true;

        } catch (RemoteException e) {
            // A RemoteException leaves vpnStart unchanged, marks the tunnel Failed and reports
            // code 404 with the exception message.
            SnowCloudTunnel.INSTANCE.tunnelState = TunnelState.Failed;
            if (mTunnelStateCallback != null)
                mTunnelStateCallback.onFailed(404, e.getMessage());

            e.printStackTrace();
        }
    }

    public static void stopStreamCaptureDNSNull(){
        OpenVpnApi.stopStreamCaptureDNSNull();

    }

    /**
     * Handles "vpnState" broadcasts; only a "Disconnect" state extra is acted on, and it reports
     * DisConnected without touching vpnStart or tunnelState.
     */
    BroadcastReceiver vpnDisBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("Disconnect".equals(intent.getStringExtra("state")) && mTunnelStateCallback != null) {
                mTunnelStateCallback.DisConnected();
            }
        }
    };

    /**
     * Receives the "state" extra of each "connectionState" broadcast. CONNECTED resets VpnHelper's
     * counters through connectSuccess and sets vpnStart. DISCONNECTED clears both vpnStart and
     * VpnHelper's status. AUTH is only logged, and null or unknown strings change nothing except
     * tunnelStateDes.
     */
    public void setStatus(String status) {
        tunnelStateDes = status;
        if (status != null)
            switch (status) {
                case "CONNECTED":
                    vpnStart = true;
                    VpnHelper.INSTANCE.connectSuccess();
                    SnowCloudTunnel.INSTANCE.tunnelState = TunnelState.Connected;
                    if (mTunnelStateCallback != null)
                        mTunnelStateCallback.onConnected();
                    SnowXLog.writeFileLog(Tunnel.class, "setStatus:vpn connected");
                    break;
                case "WAIT":
                    SnowXLog.writeFileLog(Tunnel.class, "setStatus:waiting for server connection!!");
                    SnowCloudTunnel.INSTANCE.tunnelState = TunnelState.Connecting;
                    if (mTunnelStateCallback != null)
                        mTunnelStateCallback.onConnecting();
                    break;
                case "AUTH":
                    SnowXLog.writeFileLog(Tunnel.class, "setStatus:server authenticating!!");
                    break;
                case "DISCONNECTED":
                    vpnStart = false;
                    SnowXLog.writeFileLog(Tunnel.class, "setStatus:vpn disconnect");
                    VpnHelper.INSTANCE.setStatus(false);
                    SnowCloudTunnel.INSTANCE.tunnelState = TunnelState.Disconnected;
                    if (mTunnelStateCallback != null)
                        mTunnelStateCallback.DisConnected();
                    break;
                case "NONETWORK":
                    // NONETWORK does not fail at once: STNetWorkUtils checks reachability with a
                    // Comparable used as a callback. Only a false result marks the tunnel Failed
                    // and reports code 102; a true result leaves the state as it was.
                    STNetWorkUtils.checkNetworkAvailable(new Comparable<Boolean>() {
                        @Override
                        public int compareTo(Boolean isAvailable) {
                            //检测网络是否可以连通，如果连不通，则回调失败。
                            if (!isAvailable){
                                SnowCloudTunnel.INSTANCE.tunnelState = TunnelState.Failed;
                                if (mTunnelStateCallback != null)
                                    mTunnelStateCallback.onFailed(102, "NONETWORK");

                                SnowXLog.writeFileLog(Tunnel.class, "setStatus:vpn连接网路为空");
                            }
                            return 0;
                        }
                    });
                    break;
                case "RECONNECTING":
                    SnowCloudTunnel.INSTANCE.tunnelState = TunnelState.Reconnecting;
                    if (mTunnelStateCallback != null)
                        mTunnelStateCallback.Reconnecting();
                    SnowXLog.writeFileLog(Tunnel.class, "setStatus:vpn Reconnecting...");
                    break;
                default:
                    break;
            }
    }

    public void updateConnectionStatus(String duration, String lastPacketReceive, String byteIn, String byteOut) {

    }

    /**
     * Handles "connectionState" broadcasts in two independent try blocks, so an exception in
     * setStatus does not prevent the traffic update, and the reverse also holds.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                setStatus(intent.getStringExtra("state"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                String duration = intent.getStringExtra("duration");
                String lastPacketReceive = intent.getStringExtra("lastPacketReceive");
                String byteIn = intent.getStringExtra("byteIn");
                String byteOut = intent.getStringExtra("byteOut");

                // Missing extras get defaults. byteIn and byteOut default to a single space, which
                // VpnHelper treats as blank after trimming and skips.
                if (duration == null) duration = "00:00:00";
                if (lastPacketReceive == null) lastPacketReceive = "0";
                if (byteIn == null) byteIn = " ";
                if (byteOut == null) byteOut = " ";

                VpnHelper.INSTANCE.updateConnectionStatus(duration, lastPacketReceive, byteIn, byteOut,mTunnelStateCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Uses the context stored by ConfigTunnel.
     */
    public void showToast(String msg){
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
