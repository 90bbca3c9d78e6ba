/*
 * Turns a host name into an IP address string: input that IPUtils.isIPAddress accepts is returned
 * unchanged, other names are resolved with InetAddress, and an empty string is returned when
 * resolution fails.
 */
package com.quavetia.vpnclient.sdk.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class DnsUtils {
    public static String resolve(String address) {
        if (IPUtils.isIPAddress(address)) {
            return address;
        }
        try {
            InetAddress addr = InetAddress.getByName(address);
            return addr.getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return "";
    }
}
