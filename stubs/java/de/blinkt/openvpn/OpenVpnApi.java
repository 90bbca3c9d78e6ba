// Stand-in for the OpenVPN client library's de.blinkt.openvpn.OpenVpnApi (ics-openvpn based, not served). There is
// no tunnel core here: starting reports "WAIT" and then "DISCONNECTED" on the local "connectionState" broadcast
// that the app listens to, the way the library reports a tunnel that could not come up.
package de.blinkt.openvpn;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class OpenVpnApi {

    private static Context sContext;
    private static String sProfileName;
    private static String sDnsForwardDomains;
    private static String sDnsForwardServer;
    private static boolean sPaused;

    private OpenVpnApi() {
    }

    /**
     * Starts a tunnel from an .ovpn configuration.
     *
     * @throws RemoteException when the configuration is empty
     */
    public static void startVpn(Context context, String inlineConfig, String profileName, String userName,
                                String password) throws RemoteException {
        if (TextUtils.isEmpty(inlineConfig)) {
            throw new RemoteException("config is empty");
        }
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sProfileName = profileName;
        sPaused = false;
        sendState("WAIT");
        sendState("DISCONNECTED");
    }

    public static void pauseVPN(Context context) {
        sPaused = true;
    }

    public static void resumeVPN(Context context) {
        sPaused = false;
    }

    /**
     * The domains whose DNS queries go to the forward server.
     */
    public static void setDnsForwardDomains(String domains) {
        sDnsForwardDomains = domains;
    }

    public static void setDnsForwardServer(String server) {
        sDnsForwardServer = server;
    }

    /**
     * Stops capturing DNS queries for forwarding.
     */
    public static void stopStreamCaptureDNSNull() {
        sDnsForwardDomains = null;
        sDnsForwardServer = null;
    }

    /**
     * Called by {@link de.blinkt.openvpn.core.OpenVPNThread#stop()}: reports a started tunnel as disconnected.
     */
    public static void onStopped() {
        if (sContext != null && sProfileName != null) {
            sProfileName = null;
            sendState("DISCONNECTED");
        }
    }

    private static void sendState(String state) {
        if (sContext == null) {
            return;
        }
        Intent intent = new Intent("connectionState");
        intent.putExtra("state", state);
        LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
    }
}
