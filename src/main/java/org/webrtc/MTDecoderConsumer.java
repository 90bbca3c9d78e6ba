/*
 * Receiver for decoded frames pushed from native decoder code.
 */
package org.webrtc;

public interface MTDecoderConsumer {
    void OnCameraCapturedData(VideoFrame frame);
}
