// Stand-in for the HTTPDNS SDK's com.tencent.msdk.dns.MSDKDnsResolver (not served): answers from the system
// resolver instead of an HTTP DNS service.
package com.tencent.msdk.dns;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public final class MSDKDnsResolver {

    private static final MSDKDnsResolver INSTANCE = new MSDKDnsResolver();

    private MSDKDnsResolver() {
    }

    public static MSDKDnsResolver getInstance() {
        return INSTANCE;
    }

    /**
     * "ipv4;ipv6": the first IPv4 and the first IPv6 address of the host, each "0" when there is none, e.g.
     * "93.184.216.34;0". "0;0" when the host does not resolve.
     */
    public String getAddrByName(String domain) {
        String v4 = "0";
        String v6 = "0";
        try {
            for (InetAddress address : InetAddress.getAllByName(domain)) {
                if (address instanceof Inet4Address && "0".equals(v4)) {
                    v4 = address.getHostAddress();
                } else if (address instanceof Inet6Address && "0".equals(v6)) {
                    v6 = address.getHostAddress();
                }
            }
        } catch (UnknownHostException | SecurityException e) {
            // no answer: both stay "0"
        }
        return v4 + ";" + v6;
    }
}
