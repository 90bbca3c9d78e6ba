// Stand-in for org.webrtc.RawH264Provider of the custom WebRTC build (not in the served webrtc artifact): a source
// of ready-encoded H.264 from a capture device, with a main stream (0) and a sub stream (1).
package org.webrtc;

public interface RawH264Provider {

    int getWidth(byte streamId);

    int getHeight(byte streamId);

    void change_encoder_bitrate(int kbps, byte streamId);

    void change_encoder_resolution(int width, int height, byte streamId);

    void requestKeyFrame(byte streamId);

    void Subscribe(RawH264Consumer consumer, byte streamId);

    void Unsubscribe(RawH264Consumer consumer, byte streamId);

    /**
     * Sends the given encoded still image instead of the camera until {@link #switchBackToCamera()}.
     */
    void switchToUseImage(byte[] h264Content);

    void switchBackToCamera();

    /**
     * The next queued NAL unit, or null.
     */
    byte[] poll();

    default boolean isH265() {
        return false;
    }
}
