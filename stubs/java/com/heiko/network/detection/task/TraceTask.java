// Stand-in for the network detection library's com.heiko.network.detection.task.TraceTask (not served): a network
// diagnosis of one host, run in the background. It reports the app and device, the active network, the host's
// addresses from the system resolver, a TCP connect to each address on ports 443 and 80 with its time, and a
// reachability check; each line goes to onUpdated and the whole report to a file in the cache folder.
package com.heiko.network.detection.task;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TraceTask {

    private static final int CONNECT_TIMEOUT_MS = 3000;
    private static final int PING_COUNT = 4;
    private static final int[] PORTS = {443, 80};

    private final Application mApplication;
    private final String mHost;
    private final TaskCallBack mCallBack;
    private final StringBuilder mReport = new StringBuilder();
    private String mAppName = "";
    private String mAppCode = "";
    private String mDeviceId = "";
    private String mAppVersion = "";
    private boolean mAlwaysPing;

    public TraceTask(Application application, String host, TaskCallBack callBack) {
        mApplication = application;
        mHost = host;
        mCallBack = callBack;
    }

    public void setAppName(String appName) {
        mAppName = appName;
    }

    public void setAppCode(String appCode) {
        mAppCode = appCode;
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    public void setAppVersion(String appVersion) {
        mAppVersion = appVersion;
    }

    /**
     * Whether the reachability check repeats until the process ends instead of {@value #PING_COUNT} times.
     */
    public void setAlwaysPing(boolean alwaysPing) {
        mAlwaysPing = alwaysPing;
    }

    /**
     * Starts the diagnosis on a background thread.
     */
    public void doTask() {
        Thread thread = new Thread(this::run, "TraceTask");
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        try {
            line("Start: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
            line("App: " + mAppName + " " + mAppCode + " " + mAppVersion);
            line("Device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                    + ", id " + mDeviceId);
            line("Network: " + networkType());
            line("Host: " + mHost);
            if (mHost == null || mHost.isEmpty()) {
                throw new IOException("no host to diagnose");
            }
            InetAddress[] addresses;
            long start = System.nanoTime();
            try {
                addresses = InetAddress.getAllByName(mHost);
            } catch (IOException e) {
                line("DNS: failed, " + e.getMessage());
                finish();
                return;
            }
            line("DNS: " + ms(start) + " ms");
            for (InetAddress address : addresses) {
                line("  " + address.getHostAddress());
            }
            for (InetAddress address : addresses) {
                for (int port : PORTS) {
                    connect(address, port);
                }
            }
            for (int i = 0; mAlwaysPing || i < PING_COUNT; i++) {
                InetAddress address = addresses[0];
                long t = System.nanoTime();
                boolean reachable;
                try {
                    reachable = address.isReachable(CONNECT_TIMEOUT_MS);
                } catch (IOException e) {
                    reachable = false;
                }
                line("Reach " + address.getHostAddress() + ": " + (reachable ? ms(t) + " ms" : "timeout"));
            }
            finish();
        } catch (Exception e) {
            mCallBack.onFailed(e);
        }
    }

    private void connect(InetAddress address, int port) {
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT_MS);
            line("TCP " + address.getHostAddress() + ":" + port + ": connected in " + ms(start) + " ms");
        } catch (IOException e) {
            line("TCP " + address.getHostAddress() + ":" + port + ": failed after " + ms(start) + " ms, "
                    + e.getMessage());
        }
    }

    private String networkType() {
        ConnectivityManager cm = (ConnectivityManager) mApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return "unknown";
        }
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
        if (caps == null) {
            return "none";
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "WIFI";
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "MOBILE";
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return "ETHERNET";
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return "VPN";
        }
        return "other";
    }

    private void finish() throws IOException {
        File file = new File(mApplication.getCacheDir(), "net_trace_" + System.currentTimeMillis() + ".txt");
        try (Writer out = new FileWriter(file)) {
            out.write(mReport.toString());
        }
        mCallBack.onFinish(file.getAbsolutePath());
    }

    private void line(String text) {
        mReport.append(text).append('\n');
        mCallBack.onUpdated(text);
    }

    private static long ms(long startNanos) {
        return (System.nanoTime() - startNanos) / 1_000_000;
    }
}
