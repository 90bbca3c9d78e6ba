/*
 * Stand-in for the zero-trust SDK's native tunnel core binding (not served: a native library that runs the local
 * proxy, the tun-to-socket device and the tunnels to the corp's servers). There is no real tunnel: the calls keep
 * what they are given, the local proxy and the tun device "run" until stopped, and a tunnel reports connected
 * while the proxy runs, its enable flag is set and a token (user or anonymous) has been given, so the SDK's
 * service reports Connected as far as the app can observe. No traffic is carried.
 */
package com.elnerel.sase.core.bridge;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;

public final class Bridge {

    private static final String TAG = "SaseBridge";
    /** getRandomAvailablePort: 1 a TCP port, 2 a UDP port. */
    private static final int NET_TCP = 1;
    private static final int NET_UDP = 2;
    private static final int FLAG_PA = 1;
    private static final int FLAG_GA = 1 << 1;

    private static String logDir = "";
    private static volatile CountDownLatch stunnel;
    private static volatile CountDownLatch tunDevice;
    private static volatile TunCallback tunCallback;
    private static volatile String tunnelToken = "";
    private static volatile int paEnableFlag;
    private static volatile String config = "";
    private static volatile String dnsServers = "";
    private static volatile String paTunnelDomains = "";
    private static volatile String dnsBypassDomains = "";
    private static volatile String paProxyServers = "";
    private static volatile String deviceAttribute = "";

    private Bridge() {
    }

    public static void initLogger(String dir) {
        logDir = dir == null ? "" : dir;
    }

    public static void infof(String tag, String message) {
        Log.i(TAG, "[" + tag + "] " + message);
    }

    /** Starts the local proxy with its JSON config; true when it runs. */
    public static synchronized boolean startStunnel(String json) {
        if (stunnel == null || stunnel.getCount() == 0) {
            stunnel = new CountDownLatch(1);
        }
        infof(TAG, "startStunnel " + json);
        return true;
    }

    /** Blocks until the local proxy stops; the error text, "" for none. */
    public static String waitStunnel() {
        CountDownLatch latch = stunnel;
        if (latch == null) {
            return "not started";
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "interrupted";
        }
        return "";
    }

    /** JSON list of the tunnels ("pa", "ga") with whether each is connected and its byte counts. */
    public static String statusStunnel() {
        boolean running = stunnel != null && stunnel.getCount() > 0;
        boolean hasToken = tunnelToken != null && !tunnelToken.isEmpty();
        boolean pa = running && hasToken && (paEnableFlag & FLAG_PA) != 0;
        boolean ga = running && hasToken && (paEnableFlag & FLAG_GA) != 0;
        return "[" + tunnelJson("pa", pa) + "," + tunnelJson("ga", ga) + "]";
    }

    private static String tunnelJson(String name, boolean connected) {
        return "{\"tunnelName\":\"" + name + "\",\"tunnelConnected\":" + connected
                + ",\"tunnelServer\":\"\",\"RcvdBytes\":0,\"SentBytes\":0}";
    }

    public static void setTunCallback(TunCallback callback) {
        tunCallback = callback;
    }

    /** Runs the tun device on the VPN interface's descriptor; blocks until stopTunDevice. */
    public static String runTunDevice(int fd, String tunConfig) {
        CountDownLatch latch;
        synchronized (Bridge.class) {
            tunDevice = new CountDownLatch(1);
            latch = tunDevice;
        }
        infof(TAG, "runTunDevice fd=" + fd + " " + tunConfig);
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "interrupted";
        }
        return "";
    }

    public static synchronized void stopTunDevice() {
        if (tunDevice != null) {
            tunDevice.countDown();
        }
    }

    /** A free local port of the given kind (1 TCP, 2 UDP), -1 when none could be had. */
    public static int getRandomAvailablePort(int netType) {
        try {
            if (netType == NET_UDP) {
                try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
                    return socket.getLocalPort();
                }
            }
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                return socket.getLocalPort();
            }
        } catch (IOException e) {
            return -1;
        }
    }

    public static void setDnsServers(String json) {
        dnsServers = json;
    }

    public static void reconnectTunnel() {
        infof(TAG, "reconnectTunnel");
    }

    public static void setTunnelToken(String token) {
        tunnelToken = token == null ? "" : token;
    }

    public static void setPaTunnelDomains(String json) {
        paTunnelDomains = json;
    }

    public static void setDnsBypassDomains(String json) {
        dnsBypassDomains = json;
    }

    public static void setPaProxyServers(String json) {
        paProxyServers = json;
    }

    public static void setTunnelDeviceAttribute(String attribute, int reserved, String paConnGroups, String gaConnGroups) {
        deviceAttribute = attribute;
    }

    public static void setConfig(String tunConfig) {
        config = tunConfig;
    }

    public static void setPAEnableFlag(int flags) {
        paEnableFlag = flags;
    }
}
