// Stand-in for org.webrtc.BFCPCallback of the custom WebRTC build (not in the served webrtc artifact): floor
// control (BFCP) events of a client. "remote floor" events concern this side's own presentation, "local floor"
// events the peer's.
package org.webrtc;

public interface BFCPCallback {

    /**
     * The server answered the hello; the connection is ready.
     */
    void BFCPHelloAck();

    void localFloorRequested(boolean shouldGrant);

    void localFloorTaken();

    void localFloorReleased();

    /**
     * This side's floor request was granted: it may present.
     */
    void remoteFloorTaken();

    void remoteFloorReleased(boolean byPeerDisconnect);

    void remoteRefuseFloorRequest();
}
