/*
 * Listens for system broadcasts and turns connectivity changes into calls on a single registered
 * NetworkStateCallback. For a connectivity broadcast it reads the NetworkInfo extra, writes a file
 * log naming the network type, and then calls networkConnect when a mobile or WiFi network is
 * connected and available, or networkDisConnect when any network other than VPN is not. Only one
 * observer is held, and until one is registered, events are only logged.
 */
package com.quavetia.vpnclient.sdk.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quavetia.vpnclient.sdk.xlog.SnowXLog;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Nullable
    private NetworkStateCallback snowNetworkStateCallback;

    /**
     * Replaces any earlier observer rather than adding to a list; passing null stops
     * notifications, since every call site checks for null.
     */
    public void addNetworkObserver(NetworkStateCallback snowNetworkStateCallback){
        this.snowNetworkStateCallback = snowNetworkStateCallback;
    }

    @NonNull
    private String getConnectionType(int type) {
        // Types other than mobile and WiFi map to an empty label, so their log line has no type
        // name.
        String connType = "";
        if (type == ConnectivityManager.TYPE_MOBILE) {
            connType = "手机网络";
        } else if (type == ConnectivityManager.TYPE_WIFI) {
            connType = "WIFI网络";
        }
        return connType;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            int wifiState = intent.getIntExtra(
                    WifiManager.EXTRA_WIFI_STATE,
                    WifiManager.WIFI_STATE_DISABLING);
        }
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {

            NetworkInfo netWorkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

            // A broadcast without the network info extra is ignored entirely.
            if (netWorkInfo != null) {
                // Both conditions are needed; a network that is connected but not available takes
                // the disconnect branch. A connected network of another type, such as Ethernet, is
                // logged but triggers no callback.
                if ((NetworkInfo.State.CONNECTED == netWorkInfo.getState()) && netWorkInfo.isAvailable()) {
                    SnowXLog.writeFileLog(getClass(), "onReceive:" + getConnectionType(netWorkInfo.getType()) + "连接");
                    if (netWorkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        if (null != snowNetworkStateCallback) {
                            snowNetworkStateCallback.networkConnect();
                        }
                    } else if (netWorkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        if (null != snowNetworkStateCallback) {
                            snowNetworkStateCallback.networkConnect();
                        }
                    }
                } else {
                    // The disconnect branch logs for every type, VPN included, even though the
                    // callback below skips VPN.
                    SnowXLog.writeFileLog(getClass(), "onReceive:" + getConnectionType(netWorkInfo.getType()) + "断开");
                    // a VPN interface going down is not reported as a network loss
                    if (netWorkInfo.getType() != ConnectivityManager.TYPE_VPN) {
                        if (null != snowNetworkStateCallback) {
                            snowNetworkStateCallback.networkDisConnect();
                        }
                    }
                }
            }
        }
    }
}
