/*
 * Static, process-wide holder for the portal address, auth server, ports and demo credentials.
 * Each setter only overwrites its public field, so callers may also assign the fields directly.
 * getClientApiServer derives an API base from the portal by cutting off a trailing login segment.
 */
package com.quavetia.vpnclient.sdk;

import android.text.TextUtils;

public class LocalStorage {
    public static String portal;
    public static Integer authPort;
    public static Integer tcpPort;
    public static String authServer;

    public static String demoUserName;
    public static String demoPassword;

    /**
     * Returns "" when portal is null or empty. A portal ending in "/login" loses that suffix, so
     * "base/login" gives "base". One ending in "/login/" fails the first test and takes the second
     * branch, so "base/login/" also gives "base". lastIndexOf cuts at the final occurrence, so an
     * earlier "/login" in the path is kept. Any other value is returned unchanged.
     */
    public static String getClientApiServer() {
        if (TextUtils.isEmpty(portal)) {
            return "";
        } else {
            if (portal.endsWith("/login")) {
                return portal.substring(0, portal.lastIndexOf("/login"));
            } else if (portal.endsWith("/login/")) {
                return portal.substring(0, portal.lastIndexOf("/login/"));
            } else {
                return portal;
            }
        }
    }

    public static void setAuthServer(String authServer) {
        LocalStorage.authServer = authServer;
    }

    public static void setAuthPort(Integer authPort) {
        LocalStorage.authPort = authPort;
    }

    public static void setTcpPort(Integer tcpPort) {
        LocalStorage.tcpPort = tcpPort;
    }

    public static void setDemoUserName(String demoUserName) {
        LocalStorage.demoUserName = demoUserName;
    }

    public static void setDemoPassword(String demoPassword) {
        LocalStorage.demoPassword = demoPassword;
    }

    public static void setPortal(String portal) {
        LocalStorage.portal = portal;
    }
}
