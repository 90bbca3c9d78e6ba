/*
 * Two static checks of the device's network path. One reads the JVM's http.proxyHost and
 * http.proxyPort system properties to tell whether a proxy is configured. The other asks the
 * system ConnectivityManager whether the active network is validated and carried over a VPN.
 */
package cn.rongcloud.common.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.text.TextUtils;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.util.log.SLog;

public class NetUtils {
    public static boolean isWifiProxy(Context context) {
        String proxyAddress = System.getProperty("http.proxyHost");
        String portStr = System.getProperty("http.proxyPort");
        // A missing port property becomes -1, the same value the return test treats as "no port".
        // A non-numeric port throws NumberFormatException, which is not caught here.
        int proxyPort = Integer.parseInt(portStr != null ? portStr : "-1");
        System.out.println(proxyAddress + "~");
        System.out.println("port = " + proxyPort);
        // True only when a host is set and a port was given; for example, a host with no port
        // yields false.
        return (!TextUtils.isEmpty(proxyAddress)) && (proxyPort != -1);
    }
    public static boolean isVpnUsed() {
        try {
            ConnectivityManager cm = (ConnectivityManager) BaseApplication.application.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
            SLog.d("Teams-Vpn", "NetUtils", "", true);
            // Only a validated active network is inspected. Null capabilities, as with no active
            // network, or an unvalidated network log and fall through to false.
            if(capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                boolean isVpn = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                SLog.d("Teams-Vpn", "NetUtils", "当前可以正常上网的网络，VPN是否可用：" + isVpn, true);
                return isVpn;
            } else {
                SLog.d("Teams-Vpn", "NetUtils", "当前不可以正常上网的网络", true);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }
}
