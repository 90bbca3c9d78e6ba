/*
 * Stand-in for the OpenVPN client library's engine thread (not served: a native VPN engine). stop() ends the
 * stand-in tunnel that OpenVpnApi.startVpn "connected", reporting DISCONNECTED ("connectionState") and Disconnect
 * ("vpnState") as the engine does.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.blinkt.openvpn.OpenVpnApi;

public class OpenVPNThread {

    private static Context running;

    public static synchronized void start(Context context) {
        running = context;
    }

    public static void stop() {
        Context context;
        synchronized (OpenVPNThread.class) {
            context = running;
            running = null;
        }
        if (context == null) {
            return;
        }
        OpenVpnApi.sendState(context, "DISCONNECTED");
        Intent intent = new Intent("vpnState");
        intent.putExtra("state", "Disconnect");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
