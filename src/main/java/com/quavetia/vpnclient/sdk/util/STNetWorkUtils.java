/*
 * Runs network reachability checks off the main thread and reports each outcome as a boolean
 * through a Comparable<Boolean>, whose compareTo serves only as a callback; its return value is
 * ignored. Each method first creates a Handler bound to the main looper, then starts a worker
 * thread that performs the check and posts a Message whose arg1 holds a status code. The check is
 * one of: the active network's transport flags, a ping process, the Ping runnable, or a DNS
 * lookup. The handler then calls c.compareTo(arg1 == OK) on the main thread. The context-based
 * checks read the application context from SnowCloudApplication.INSTANCE, which must be set up
 * before they run.
 */
package com.quavetia.vpnclient.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quavetia.vpnclient.sdk.appsdk.SnowCloudApplication;
import com.quavetia.vpnclient.sdk.ping.Ping;
import com.quavetia.vpnclient.sdk.xlog.SnowXLog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.InetAddress;

/**
 * Status codes travel in Message.arg1, and only the OK value 0 maps to true. A new Message starts
 * with arg1 = 0, so a message posted without setting arg1 would report available; each path below
 * sets it explicitly.
 */
public class STNetWorkUtils {
    /**
     * 可用
     */
    private static final int NET_CNNT_BAIDU_OK = 0;
    /**
     * 不可用
     */
    private static final int NET_CNNT_BAIDU_TIMEOUT = -1;

    /**
     * c.compare(true) 网络可用 c.compare(false)
     */
    public static void checkNetworkAvailable(Comparable<Boolean> c) {
        // Reports true when the active network has a Wi-Fi or cellular transport. The handler uses
        // the main looper, so c runs on the main thread whatever thread called this; a null c
        // drops the result.
        Handler handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (c != null)
                    c.compareTo(msg.arg1 == NET_CNNT_BAIDU_OK);

            }
        };
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If the application instance or its context is missing, the
                    // NullPointerException lands in the catch and false is reported, so the caller
                    // still gets an answer.
                    Context context = SnowCloudApplication.INSTANCE.mContext.getApplicationContext();
                    ConnectivityManager connectivity = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (context != null) {
                        Network networkCapabilities = connectivity.getActiveNetwork();
                        // No active network, no capabilities for it, or only other transports (for
                        // example Ethernet alone) all report false.
                        if (networkCapabilities != null
                                && connectivity.getNetworkCapabilities(networkCapabilities) != null
                                && (connectivity.getNetworkCapabilities(networkCapabilities).hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                || connectivity.getNetworkCapabilities(networkCapabilities).hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))) {
                            Message msg = new Message();
                            msg.arg1 = NET_CNNT_BAIDU_OK;
                            handler.sendMessage(msg);
                        } else {
                            Message msg = new Message();
                            msg.arg1 = NET_CNNT_BAIDU_TIMEOUT;
                            handler.sendMessage(msg);
                        }
                    }
                } catch (Exception e) {
                    Message msg = new Message();
                    msg.arg1 = NET_CNNT_BAIDU_TIMEOUT;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        });
        // The method returns at once; the answer arrives later through c.
        th.start();
    }

    /**
     * c.compare(true) 网络 VPN 可用 c.compare(false)
     */
    public static void isCheckNetworkVPN(Comparable<Boolean> c) {
        // Same flow as checkNetworkAvailable, but true only when the active network carries the
        // VPN transport.
        Handler handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (c != null)
                    c.compareTo(msg.arg1 == NET_CNNT_BAIDU_OK);

            }
        };
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Context context = SnowCloudApplication.INSTANCE.mContext.getApplicationContext();
                    ConnectivityManager connectivity = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (context != null) {
                        Network networkCapabilities = connectivity.getActiveNetwork();
                        if (networkCapabilities != null
                                && connectivity.getNetworkCapabilities(networkCapabilities) != null
                                && (connectivity.getNetworkCapabilities(networkCapabilities).hasTransport(NetworkCapabilities.TRANSPORT_VPN))) {
                            Message msg = new Message();
                            msg.arg1 = NET_CNNT_BAIDU_OK;
                            handler.sendMessage(msg);
                        } else {
                            Message msg = new Message();
                            msg.arg1 = NET_CNNT_BAIDU_TIMEOUT;
                            handler.sendMessage(msg);
                        }
                    }
                } catch (Exception e) {
                    Message msg = new Message();
                    msg.arg1 = NET_CNNT_BAIDU_TIMEOUT;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        });
        th.start();
    }

    /**
     * 返回 false 则 网络不可用
     */
    @Deprecated
    public static void isNetWorkAvailableOfDefaultPing(String hostname, Comparable<Boolean> c) {
        // Decides from the shell ping's exit status, where 0 means true. The message is created
        // before the try so the finally block can post it on every path.
        Handler handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (c != null)
                    c.compareTo(msg.arg1 == NET_CNNT_BAIDU_OK);

            }
        };
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    String line = "";
                    Process process = null;
                    //-c是发包的次数，-W是超时的秒数
                    String ip = hostname;  // ping 的地址
                    // Sends 4 packets, waiting at most 1 second for each reply.
                    process = Runtime.getRuntime().exec("ping -c 4 -W 1 " + ip);
                    InputStream input = process.getInputStream();
                    BufferedReader in = new BufferedReader(new InputStreamReader(input));
                    StringBuffer stringBuffer = new StringBuffer();
                    // Output is read to the end before waitFor so the child process cannot block
                    // on a full output pipe.
                    while ((line = in.readLine()) != null) {
                        stringBuffer.append(line);
                    }
                    int status = process.waitFor();
                    if (status == 0) {
                        msg.arg1 = NET_CNNT_BAIDU_OK;
                    } else {
                        msg.arg1 = NET_CNNT_BAIDU_TIMEOUT;
                    }
                    // Returning from the try still runs finally, which posts the result.
                    return;
                } catch (Exception e) {
                    msg.arg1 = NET_CNNT_BAIDU_TIMEOUT;
                    e.printStackTrace();
                } finally {
                    handler.sendMessage(msg);
                }

            }
        });
        th.start();
    }

    /**
     * 返回 false 则 网络不可用
     */
    @Deprecated
    public static void isNetWorkAvailable(String address, Comparable<Boolean> c) {
        // Sends one packet via /system/bin/ping and reports true only when ping exits with 0.
        Handler handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (c != null)
                    c.compareTo(msg.arg1 == NET_CNNT_BAIDU_OK);

            }
        };
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                Runtime runtime = Runtime.getRuntime();
                Message msg = new Message();
                Process forkProcess = null;
                try {
                    forkProcess = runtime.exec("/system/bin/ping -c 1 " + address);
                    InputStreamReader ir = new InputStreamReader(forkProcess.getInputStream());

                    BufferedReader input = new BufferedReader(ir);
                    // All output is drained, then the ping exit status decides: 0 only when a
                    // reply arrived.
                    while (input.readLine() != null) {
                        // drain output
                    }
                    if (forkProcess.waitFor() != 0) {

                        msg.arg1 = NET_CNNT_BAIDU_TIMEOUT;
                    } else {
                        msg.arg1 = NET_CNNT_BAIDU_OK;
                    }
                    input.close();
                    ir.close();
                } catch (Exception e) {

                    msg.arg1 = NET_CNNT_BAIDU_TIMEOUT;
                    e.printStackTrace();
                } finally {
                    // The process is destroyed even after an exception, and the message is posted
                    // last, so the callback runs after cleanup.
                    if (forkProcess != null) {
                        forkProcess.destroy();
                    }
                    runtime.gc();
                    handler.sendMessage(msg);
                }

            }
        });
        th.start();
    }

    /**
     * c.compare(true) 网络可用 c.compare(false)
     */
    public static void isNetWorkAvailableOfPing(String Netaddress, Comparable<Boolean> c) {
        // Resolves the address on the worker thread, then hands the Ping runnable to the shared
        // AsyncTask pool; results come from its listener rather than from this thread.
        Handler handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (c != null)
                    c.compareTo(msg.arg1 == NET_CNNT_BAIDU_OK);

            }
        };
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InetAddress addr = InetAddress.getByName(Netaddress);
                    Ping pingTool = new Ping(addr, new Ping.PingListener() {
                        @Override
                        public void onPing(long interval, int index) {
                            // Each listener call posts its own message, so c is called once per
                            // success or failure that Ping reports, not necessarily once in total.
                            Message msg = new Message();
                            msg.arg1 = NET_CNNT_BAIDU_OK;
                            handler.sendMessage(msg);
                        }

                        @Override
                        public void onPingException(Exception e, int index) {
                            Message msg = new Message();
                            msg.arg1 = NET_CNNT_BAIDU_TIMEOUT;
                            handler.sendMessage(msg);
                        }
                    });
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(pingTool);
                } catch (Exception e) {
                    // A name that cannot be resolved lands here and reports false without starting
                    // Ping.
                    Message msg = new Message();
                    msg.arg1 = NET_CNNT_BAIDU_TIMEOUT;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        });
        th.start();
    }

    /**
     * 返回 false 则 网络不可用
     */
    @Deprecated
    public static void isNetWorkAvailableOfDNS(String hostname, Comparable<Boolean> c) {
        // Reports true when the host name resolves within about three seconds.
        Handler handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (c != null)
                    c.compareTo(msg.arg1 == NET_CNNT_BAIDU_OK);

            }
        };
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    DNSParse dnsParse = new DNSParse(hostname);
                    Thread dnsParseThread = new Thread(dnsParse);
                    dnsParseThread.start();
                    // The lookup runs on its own thread so the wait can be bounded. If resolution
                    // takes 5 s, join returns after 3 s, get() is still null and false is
                    // reported, while the lookup thread keeps running.
                    dnsParseThread.join(3000);
                    msg.arg1 = dnsParse.get() != null ? NET_CNNT_BAIDU_OK : NET_CNNT_BAIDU_TIMEOUT;
                } catch (Exception e) {
                    msg.arg1 = NET_CNNT_BAIDU_TIMEOUT;
                    e.printStackTrace();
                } finally {
                    handler.sendMessage(msg);
                }

            }
        });
        th.start();
    }

    /**
     * 返回 false 则 网络不可用
     */
    @Deprecated
    public static void isNetWorkAvailableOfLetContractPing(String networkAddress, Comparable<Boolean> c) {
        // Sends one ping and decides from its text output rather than its exit status; each output
        // line is also passed to the file log together with the isOpenDebugLog flag.
        Handler handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (c != null)
                    c.compareTo(msg.arg1 == NET_CNNT_BAIDU_OK);

            }
        };
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                try {
                    Process p = Runtime.getRuntime().exec("ping -c 1 " + networkAddress);
                    InputStreamReader r = new InputStreamReader(p.getInputStream());
                    LineNumberReader returnData = new LineNumberReader(r);
                    String returnMsg = "";

                    String line = "";
                    while ((line = returnData.readLine()) != null) {
                        // Here this is the anonymous Runnable, so the log entry carries that class
                        // rather than STNetWorkUtils.
                        SnowXLog.writeFileLog(this.getClass(), "isNetWorkAvailableOfLetContractPing:" + line, SnowCloudApplication.INSTANCE.isOpenDebugLog);
                        returnMsg += line;
                    }
                    // False only when the output contains "100% packet loss"; any other output counts as
                    // reachable. The message is still sent from finally after this return.
                    if (returnMsg.indexOf("100% packet loss") != -1) {
                        msg.arg1 = NET_CNNT_BAIDU_TIMEOUT;
                        return;
                    }
                    // Reached for any output without the loss marker, including empty output.
                    msg.arg1 = NET_CNNT_BAIDU_OK;
                } catch (Exception e) {
                    msg.arg1 = NET_CNNT_BAIDU_TIMEOUT;
                    e.printStackTrace();
                } finally {
                    handler.sendMessage(msg);
                }

            }
        });
        th.start();
    }

    /**
     * Holds the result of one blocking name lookup so another thread can wait on it with a
     * timeout; address stays null until a lookup succeeds.
     */
    @Deprecated
    private static class DNSParse implements Runnable {
        private String hostname;
        private InetAddress address;

        public DNSParse(String host) {
            hostname = host;
        }

        @Override
        public void run() {
            try {
                InetAddress addr = InetAddress.getByName(hostname);
                set(addr);
            } catch (Exception e) {
                // A failed lookup is only printed, so address stays null, which the caller reads
                // as unreachable.
                e.printStackTrace();
            }
        }

        /**
         * set and get are synchronized so the address written on the lookup thread is visible to
         * the thread that reads it after join.
         */
        public synchronized void set(InetAddress addr) {
            address = addr;
        }

        public synchronized InetAddress get() {
            return address;
        }
    }
}
