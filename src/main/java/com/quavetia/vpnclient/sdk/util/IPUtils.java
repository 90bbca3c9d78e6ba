package com.quavetia.vpnclient.sdk.util;

import java.util.regex.Pattern;

public class IPUtils {

    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    private static final Pattern IPV6 = Pattern.compile("^[0-9a-fA-F:.]+$");

    /**
     * True for a literal IPv4 address (dotted decimal) or IPv6 address (hex groups with colons),
     * so the caller can skip a DNS lookup. Host names, and null or empty text, give false.
     */
    public static boolean isIPAddress(String address) {
        if (address == null || address.isEmpty()) {
            return false;
        }
        if (IPV4.matcher(address).matches()) {
            return true;
        }
        return address.contains(":") && IPV6.matcher(address).matches();
    }
}
