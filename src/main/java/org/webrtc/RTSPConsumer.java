/*
 * Callbacks through which an RTSP session delivers audio and H.264 NAL data.
 */
package org.webrtc;

public interface RTSPConsumer {
    void OnAudioData(byte[] audio);
    void OnH264Nal(byte[] nals, boolean keyFrame);
}
