package com.selbemex.listeners;

/**
 * Events of one peer connection, forwarded by PeerConnectionObserver. States are the names of the
 * WebRTC enums ("COMPLETE", "CONNECTED", ...).
 */
public interface PCListener {
    /**
     * The ICE connection state changed.
     */
    void onIceGatheringChange(String state);

    /**
     * The ICE gathering state changed.
     */
    void onICEGatheringState(String state);

    void onAddStream(String streamId, String streamReactTag);

    void onRemoveStream(String streamId, String streamReactTag);

    void onAddRemoteTrack(String trackId, String kind);

    void onKeyFrameRequsting(String trackId);
}
