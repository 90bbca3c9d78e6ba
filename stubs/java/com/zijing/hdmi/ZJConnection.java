// Stand-in for the ZJ HDMI device library's com.zijing.hdmi.ZJConnection (not served): a TCP connection to the
// HDMI encoder box, for its control (signal) channel or its media channel. Connecting and reading run on a
// background thread; the bytes read are passed on as they arrive.
package com.zijing.hdmi;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

public class ZJConnection {

    private static final String TAG = "ZJConnection";
    private static final int CONNECT_TIMEOUT_MS = 3000;

    private final String mHost;
    private final int mPort;
    private final boolean mSignalChannel;
    private volatile IConnectionCallBack mCallBack;
    private volatile Socket mSocket;
    private volatile boolean mConnecting;

    public ZJConnection(String host, int port, boolean signalChannel) {
        mHost = host;
        mPort = port;
        mSignalChannel = signalChannel;
    }

    /**
     * Prepares the connection; nothing is opened until {@link #connect()}.
     */
    public void init() {
        mSocket = null;
        mConnecting = false;
    }

    public void setNotifyCallBack(IConnectionCallBack callBack) {
        mCallBack = callBack;
    }

    public boolean ready() {
        Socket socket = mSocket;
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    /**
     * Connects in the background, then reads until the connection closes.
     */
    public synchronized void connect() {
        if (mConnecting || ready()) {
            return;
        }
        mConnecting = true;
        Thread thread = new Thread(this::run, "ZJConnection-" + mPort);
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(mHost, mPort), CONNECT_TIMEOUT_MS);
            mSocket = socket;
            mConnecting = false;
            IConnectionCallBack callBack = mCallBack;
            if (callBack != null) {
                callBack.onConnected(mSignalChannel);
            }
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                callBack = mCallBack;
                if (callBack != null && n > 0) {
                    callBack.onRevMsg(Arrays.copyOf(buffer, n), mSignalChannel);
                }
            }
        } catch (IOException e) {
            Log.w(TAG, mHost + ":" + mPort + " " + e.getMessage());
        } finally {
            mConnecting = false;
            closeQuietly(socket);
            if (mSocket == socket) {
                mSocket = null;
            }
            IConnectionCallBack callBack = mCallBack;
            if (callBack != null) {
                callBack.onDisconnect(mSignalChannel);
            }
        }
    }

    /**
     * Sends the bytes if connected; otherwise they are dropped.
     */
    public void sendMsg(byte[] data) {
        Socket socket = mSocket;
        if (socket == null || data == null) {
            return;
        }
        try {
            OutputStream out = socket.getOutputStream();
            synchronized (this) {
                out.write(data);
                out.flush();
            }
        } catch (IOException e) {
            Log.w(TAG, "send failed: " + e.getMessage());
            closeQuietly(socket);
        }
    }

    public void disconnect() {
        Socket socket = mSocket;
        if (socket != null) {
            closeQuietly(socket);
        }
    }

    /**
     * Disconnects and stops reporting to the callback, if it is the one given.
     */
    public void close(IConnectionCallBack callBack) {
        if (mCallBack == callBack) {
            mCallBack = null;
        }
        disconnect();
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
