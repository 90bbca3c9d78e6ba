// Stand-in for the OpenVPN client library's de.blinkt.openvpn.core.OpenVPNThread (not served): the thread that
// runs the tunnel core, absent here; stopping reports a started tunnel as disconnected.
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.OpenVpnApi;

public class OpenVPNThread {

    public static void stop() {
        OpenVpnApi.onStopped();
    }
}
