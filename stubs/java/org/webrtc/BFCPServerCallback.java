// Stand-in for org.webrtc.BFCPServerCallback of the custom WebRTC build (not in the served webrtc artifact): the
// same floor control events for the side acting as BFCP server.
package org.webrtc;

public interface BFCPServerCallback {

    void localFloorRequestedServer(boolean shouldGrant);

    void localFloorTakenServer();

    void localFloorReleasedServer();

    void remoteFloorTakenServer();

    void remoteFloorReleasedServer(boolean byPeerDisconnect);

    void remoteRefuseFloorRequestServer();
}
