// Stand-in for org.webrtc.BFCPConnection of the custom WebRTC build (not in the served webrtc artifact), as a
// device without the native BFCP stack: it keeps the floor state of one conference floor itself. A client is
// ready at once (hello acknowledged); this side's floor requests are granted at once and its releases take
// effect at once. Events are delivered on a background thread, as network events would be.
package org.webrtc;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BFCPConnection {

    private final int mUserId;
    private final int mConfId;
    private final int mFloorId;
    private final int mType;
    private final boolean mServer;
    private final BFCPCallback mCallback;
    private final BFCPServerCallback mServerCallback;
    private final ExecutorService mEvents = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "BFCP");
        thread.setDaemon(true);
        return thread;
    });
    private boolean mOpen;
    private boolean mHoldingFloor;

    /**
     * @param type   floor control role as negotiated in SDP (3 = client and server)
     * @param server whether this side acts as BFCP server
     */
    public BFCPConnection(int userId, int confId, int floorId, int type, boolean server, BFCPCallback callback,
                          BFCPServerCallback serverCallback) {
        mUserId = userId;
        mConfId = confId;
        mFloorId = floorId;
        mType = type;
        mServer = server;
        mCallback = callback;
        mServerCallback = serverCallback;
    }

    /**
     * Opens the connection to the peer's BFCP address.
     *
     * @param transport 0 for TCP, 2 for UDP
     * @return false for a missing peer address or port
     */
    public synchronized boolean createBFCPConnection(String remoteIp, int remotePort, String localIp, int localPort,
                                                     int transport) {
        if (remoteIp == null || remoteIp.isEmpty() || remotePort <= 0) {
            return false;
        }
        mOpen = true;
        if (!mServer && mCallback != null) {
            mEvents.execute(mCallback::BFCPHelloAck);
        }
        return true;
    }

    /**
     * Asks for the floor to present.
     *
     * @return 0 when asked, -1 when the connection is not open
     */
    public synchronized int requestFloor() {
        if (!mOpen) {
            return -1;
        }
        mHoldingFloor = true;
        if (mServer) {
            if (mServerCallback != null) {
                mEvents.execute(mServerCallback::remoteFloorTakenServer);
            }
        } else if (mCallback != null) {
            mEvents.execute(mCallback::remoteFloorTaken);
        }
        return 0;
    }

    /**
     * Gives up the floor.
     *
     * @return 0 when released, -1 when the connection is not open or the floor is not held
     */
    public synchronized int releaseFloor() {
        if (!mOpen || !mHoldingFloor) {
            return -1;
        }
        mHoldingFloor = false;
        if (mServer) {
            if (mServerCallback != null) {
                mEvents.execute(() -> mServerCallback.remoteFloorReleasedServer(false));
            }
        } else if (mCallback != null) {
            mEvents.execute(() -> mCallback.remoteFloorReleased(false));
        }
        return 0;
    }

    /**
     * As server, grants the peer's pending floor request.
     *
     * @return 0 when granted, -1 when the connection is not open
     */
    public synchronized int grantFloor() {
        if (!mOpen) {
            return -1;
        }
        mHoldingFloor = false;
        return 0;
    }

    public synchronized void Release() {
        mOpen = false;
        mHoldingFloor = false;
        mEvents.shutdown();
    }
}
