// Stand-in for org.webrtc.VideoEncoderFactory of the custom WebRTC build: the stock factory interface, plus the
// build's key-frame request (by default there is no encoder to ask).
package org.webrtc;

public interface VideoEncoderFactory {

    VideoEncoder createEncoder(VideoCodecInfo info);

    VideoCodecInfo[] getSupportedCodecs();

    default VideoCodecInfo[] getImplementations() {
        return getSupportedCodecs();
    }

    /**
     * Asks the factory's current encoder (of the main or, for a screencast, the presentation video) for a key frame.
     */
    default void requestKeyFrame(boolean isScreencast) {
    }
}
