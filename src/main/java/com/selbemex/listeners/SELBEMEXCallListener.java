package com.selbemex.listeners;

/**
 * Events of one media call (main, custom or received presentation) towards SELBEMEX.
 */
public interface SELBEMEXCallListener {
    /**
     * The camera stream is captured (before it is added to the call).
     */
    void onCameraStream(String streamURL);

    /**
     * A local stream of the given type ("camera", "cameraBig", "cameraSmall") is ready to show.
     */
    void onLocalStream(String streamURL, String streamType);

    /**
     * The mixed remote stream of the call arrived.
     */
    void onRemoteStream(String streamURL);

    void onAddStream(String streamId, String streamURL);

    void onRemoveStream(String streamId, String streamURL);

    /**
     * The server's answer was applied and acknowledged.
     */
    void onConnected();
}
