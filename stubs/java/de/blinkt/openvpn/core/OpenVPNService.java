// Stand-in for the OpenVPN client library's de.blinkt.openvpn.core.OpenVPNService (not served): the VPN service of
// the tunnel; with no tunnel core it establishes nothing.
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;

public class OpenVPNService extends VpnService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
