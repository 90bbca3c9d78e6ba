/*
 * Stand-in for the OpenVPN client library's entry points (not served: a native VPN engine). There is no real tunnel:
 * startVpn "connects" as far as the SDK can observe, reporting the states WAIT, AUTH and CONNECTED through the local
 * "connectionState" broadcast (extra "state"), and stopping reports DISCONNECTED and "vpnState" Disconnect. Pause
 * and resume report NONETWORK and CONNECTED. No traffic is carried.
 */
package de.blinkt.openvpn;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.blinkt.openvpn.core.OpenVPNThread;

public class OpenVpnApi {

    private static String dnsForwardDomains = "";
    private static String dnsForwardServer = "";

    private OpenVpnApi() {
    }

    /** Starts the tunnel with the config text; user and password may be null. */
    public static void startVpn(Context context, String config, String profileName, String userName, String password)
            throws RemoteException {
        if (config == null || config.trim().isEmpty()) {
            throw new RemoteException("empty config");
        }
        Context app = context.getApplicationContext();
        OpenVPNThread.start(app);
        sendState(app, "WAIT");
        sendState(app, "AUTH");
        sendState(app, "CONNECTED");
    }

    public static void pauseVPN(Context context) {
        sendState(context.getApplicationContext(), "NONETWORK");
    }

    public static void resumeVPN(Context context) {
        sendState(context.getApplicationContext(), "CONNECTED");
    }

    public static void setDnsForwardDomains(String domains) {
        dnsForwardDomains = domains == null ? "" : domains;
    }

    public static void setDnsForwardServer(String server) {
        dnsForwardServer = server == null ? "" : server;
    }

    /** Ends capturing DNS queries that resolve to nothing (there is no capture in the stand-in). */
    public static void stopStreamCaptureDNSNull() {
    }

    public static void sendState(Context context, String state) {
        Intent intent = new Intent("connectionState");
        intent.putExtra("state", state);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
