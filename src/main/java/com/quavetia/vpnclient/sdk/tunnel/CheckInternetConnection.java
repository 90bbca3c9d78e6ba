/*
 * Gets the active network from the system connectivity service and returns true only when its
 * capabilities include internet access; a missing service, network or capability set gives false.
 */
package com.quavetia.vpnclient.sdk.tunnel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Whether the device has a network that reaches the internet, before the tunnel is started.
 */
public class CheckInternetConnection {

    public boolean netCheck(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        Network network = manager.getActiveNetwork();
        if (network == null) {
            return false;
        }
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        // This capability means the network claims internet access, not that any reachability test
        // has passed.
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
