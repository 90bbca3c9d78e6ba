package com.quavetia.vpnclient.sdk.ping;

import java.io.IOException;
import java.net.InetAddress;

/**
 * One reachability check of an address (run it on a worker thread): the listener hears the round
 * trip time in ms, or the failure.
 */
public class Ping implements Runnable {

    public interface PingListener {
        void onPing(long interval, int index);

        void onPingException(Exception e, int index);
    }

    private static final int TIMEOUT_MS = 3000;

    private final InetAddress address;
    private final PingListener listener;

    public Ping(InetAddress address, PingListener listener) {
        this.address = address;
        this.listener = listener;
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        try {
            if (address.isReachable(TIMEOUT_MS)) {
                listener.onPing(System.currentTimeMillis() - start, 0);
            } else {
                listener.onPingException(new IOException(address.getHostAddress() + " unreachable"), 0);
            }
        } catch (IOException e) {
            listener.onPingException(e, 0);
        }
    }
}
