/*
 * Keeps one TLS connection to a server and exchanges framed messages over it: each frame is a
 * 4-byte big-endian length followed by that many bytes. startConn opens and handshakes the socket
 * on a pool thread, then startListen launches a read loop that rebuilds frames and hands them to
 * the TcpSocketListener. sendMsg writes frames from pool threads under sendLock. The socket,
 * streams, isRun flag and executor are shared by all three paths. closeTcpSocket clears isRun,
 * shuts the pool and closes the streams; when needReConn is set, it waits reConnTime seconds and
 * calls startConn again.
 */
package com.quavetia.vpnclient.sdk.tcp;

import com.quavetia.vpnclient.sdk.constant.ConnectStatus;
import com.quavetia.vpnclient.sdk.xlog.SnowXLog;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

public class TcpClient {
    public final static String TAG = "TcpClient";

    private String serverIP = "";
    private int serverPort = -1;
    /**
     * Set when the read loop starts and cleared by closeTcpSocket; while it is true, startConn and
     * startListen refuse to run, and once it is false the loop exits.
     */
    private boolean isRun = false;

    private SSLSocket socket;
    private InputStream is;
    private OutputStream os;
    private DataInputStream dis;
    /**
     * Scratch buffer the read loop uses for the header and for body chunks of up to 4096 bytes.
     */
    private final byte[] buff = new byte[4096];
    /**
     * Keeps the header and body of one frame together when several sends run on different pool
     * threads.
     */
    private final Object sendLock = new Object();
    private int rcvLen;
    /**
     * Read timeout in milliseconds applied to the socket; 0, the default, makes reads block with
     * no limit.
     */
    private int soTimeOut = 0;

    private final int numberOfCores = Runtime.getRuntime().availableProcessors();
    private final int keepAliveTime = 1;
    private final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();

    private TcpSocketListener tcpSocketListener;


    private boolean needReConn = false;// 是否需要自动重连
    private int reConnTime = 10;

    public TcpClient(String serverIP, int serverPort, TcpSocketListener tcpSocketListener) {
        this.serverIP = serverIP;
        this.serverPort = serverPort;
        this.tcpSocketListener = tcpSocketListener;
    }

    public void setServerIP(String serverIP) {
        this.serverIP = serverIP;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public void setSoTimeOut(int soTimeOut) {
        this.soTimeOut = soTimeOut;
    }

    public void setNeedReConn(boolean needReConn) {
        this.needReConn = needReConn;
    }

    public void setReConnTime(int reConnTime) {
        this.reConnTime = reConnTime;
    }

    /**
     * 设置 TcpSocketListener 监听器
     */
    public void setTcpSocketListener(TcpSocketListener tcpSocketListener) {
        this.tcpSocketListener = tcpSocketListener;
    }

    /**
     * 执行连接、监听和发送任务的线程池
     */
    ExecutorService executorService = new ThreadPoolExecutor(numberOfCores, numberOfCores * 2,
            keepAliveTime, TimeUnit.SECONDS, taskQueue,
            new ThreadPoolExecutor.CallerRunsPolicy());

    /**
     * Connects on a pool thread. The outcome reaches the caller only through the listener:
     * onConnectSuccess through startListen, or onConnException followed by closeTcpSocket.
     */
    public void startConn(Consumer<ConnectStatus> callback) {
        Runnable runnable = () -> {
            if (isRun) {
                if (tcpSocketListener != null)
                    tcpSocketListener.onConnException(new Exception("socket connection has already "));
                return;
            }
            try {
                // 2.SSL
                SSLContext sslContext = SSLContext.getInstance("SSL");
                // Null key and trust managers make the context use the platform's default key and
                // trust material.
                sslContext.init(null, null, new SecureRandom());

                socket = (SSLSocket) sslContext.getSocketFactory().createSocket(serverIP, serverPort);
                socket.startHandshake();
                // The handshake is forced first so the session holds the peer certificate; the
                // default HTTPS hostname verifier then checks serverIP against it, and a mismatch
                // goes to the catch below.
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(serverIP, socket.getSession())) {
                    throw new SSLPeerUnverifiedException("hostname verification failed for " + serverIP);
                }
                socket.setKeepAlive(true);
                // With a nonzero timeout, a stalled read throws in the read loop, which then
                // closes the socket.
                socket.setSoTimeout(soTimeOut);
                os = socket.getOutputStream();
                is = socket.getInputStream();
                dis = new DataInputStream(is);
                // Must come after the streams are assigned, since startListen checks socket and is
                // and the loop reads dis.
                startListen();
            } catch (Exception e) {
                if (tcpSocketListener != null) {
                    tcpSocketListener.onConnException(e);
                }
                // Closing here may start a reconnect from closeTcpSocket's finally block.
                closeTcpSocket();
            }
        };
        getExecutor().execute(runnable);
    }

    /**
     * Rebuilds the pool after closeTcpSocket has shut it down, so a reconnect or later send gets a
     * live executor; synchronized so concurrent callers share one new pool. With an unbounded
     * queue, no threads beyond the core count are started; CallerRunsPolicy runs a task on the
     * caller's thread only if the pool rejects it.
     */
    private synchronized ExecutorService getExecutor() {
        if (executorService == null || executorService.isShutdown()) {
            executorService = new ThreadPoolExecutor(numberOfCores, numberOfCores * 2,
                    keepAliveTime, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                    new ThreadPoolExecutor.CallerRunsPolicy());
        }
        return executorService;
    }


    private void startListen() {
        if (isRun) {
            if (tcpSocketListener != null) {
                tcpSocketListener.onListenerException(new Exception("listen process is already running!"));
            }
            return;
        }
        if (socket == null || is == null) {
            if (tcpSocketListener != null) {
                tcpSocketListener.onListenerException(new Exception("socket initialize failed,cannot start listen"));
                return;
            }
        }
        if (tcpSocketListener != null) {
            tcpSocketListener.onConnectSuccess();
        }
        // Set before the loop is submitted, so its while condition holds and a second startConn is
        // refused.
        isRun = true;
        Runnable runnable = ()-> {
            int msgLen = 0;
            int hasReceivedLen = 0;
            ByteBuffer bb = ByteBuffer.allocate(8*1024*1024);
            while (isRun) {
                try {
                    if(msgLen == 0) {
                        // A new 8 MiB buffer is taken per frame, so the array already passed to
                        // onMessage is not reused for the next frame.
                        bb = ByteBuffer.allocate(8*1024*1024);
                        //获取消息头（4字节大端长度）
                        dis.readFully(buff, 0, 4);
                        byte[] by = Arrays.copyOfRange(buff,0,4);
                        String head = new String(by);
                        // Example: header bytes 00 00 01 00 give msgLen 256.
                        msgLen = ByteBuffer.wrap(by).order(ByteOrder.BIG_ENDIAN).getInt();
                        SnowXLog.writeFileLog(getClass(), "startListen:" + String.valueOf(msgLen));
                    }
                    // Reads no more than the rest of the frame or 4096 bytes, so bytes of the next
                    // frame are never taken here; short reads are topped up on later passes.
                    // Example: msgLen 10000 is read in passes of up to 4096, 4096 and 1808. At end
                    // of stream read returns -1, put throws, and the catch closes the socket.
                    rcvLen = dis.read(buff, 0, Math.min(buff.length, msgLen - hasReceivedLen));
                    bb.put(buff, 0, rcvLen);
                    hasReceivedLen += rcvLen;
                    if(hasReceivedLen>=msgLen) {
                        //进行消息回传
                        if (tcpSocketListener != null) {
                            // The array is the whole 8 MiB buffer; only its first msgLen bytes
                            // belong to the message.
                            tcpSocketListener.onMessage(bb.array(), msgLen);
                        }
                        // Zeroing both counters makes the next pass read a new header.
                        msgLen = 0;
                        hasReceivedLen = 0;
                    }
                } catch (Exception e) {
                    if (tcpSocketListener != null) {
                        tcpSocketListener.onListenerException(e);
                    }
                    closeTcpSocket();
                }
            }
        };

        getExecutor().execute(runnable);

    }


    /**
     * 发送消息，先写4字节大端的消息长度，再写消息体
     */
    public void sendMsg(byte[] sendMsg, Consumer<ConnectStatus> callback) {
        Runnable runnable = () -> {
            try {
                // Example: a 300-byte message gives header bytes 00 00 01 2C.
                ByteBuffer buff = ByteBuffer.allocate(4);
                buff.order(ByteOrder.BIG_ENDIAN);
                buff.putInt(sendMsg.length);
                buff.flip();
                // array() returns the whole 4-byte backing array whatever the position, so all
                // four bytes are written.
                byte[] singleMsg = buff.array();
                synchronized (sendLock) {
                    os.write(singleMsg);
                    os.write(sendMsg);
                    os.flush();
                }
                if (tcpSocketListener != null) {
                    tcpSocketListener.onSendMsgSuccess(sendMsg);
                }
                // callback must not be null: it receives SUCCESS, TIMEOUT or FAILURE on the pool
                // thread.
                callback.accept(ConnectStatus.SUCCESS);
            }catch (SocketTimeoutException ste) {
                callback.accept(ConnectStatus.TIMEOUT);
            } catch (Exception e) {
                if (tcpSocketListener != null) {
                    tcpSocketListener.onSendMsgException(e);
                }
                callback.accept(ConnectStatus.FAILURE);
            }
        };
        getExecutor().execute(runnable);
    }

    /**
     * Called from the read loop, from a failed connect, or by a user of the class.
     */
    public void closeTcpSocket() {
        try {
            // Cleared first so the read loop stops and the reconnect check in finally sees false.
            isRun = false;
            // shutdown lets queued tasks finish but accepts no new ones; getExecutor builds a new
            // pool for later work.
            if (executorService != null) executorService.shutdown();
            if (is != null) is.close();
            if (os != null) os.close();
            if (dis != null) dis.close();
            if (socket != null) socket.close();
            if (tcpSocketListener != null) {
                tcpSocketListener.onClosed();
            }
        } catch (Exception e) {
            if (tcpSocketListener != null)
                tcpSocketListener.onCloseException(e);
        } finally {
            if (needReConn && !isRun) {
                try {
                    // Sleeps on whichever thread called close, 10 seconds by default, then
                    // reconnects; startConn obtains a fresh pool through getExecutor.
                    Thread.sleep(reConnTime * 1000L);
                    startConn(null);
                } catch(Exception e) {
                    SnowXLog.writeFileLog(getClass(), "closeTcpSocket:" + e.getMessage());
                }
            }
        }
    }
}
