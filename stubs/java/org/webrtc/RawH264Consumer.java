// Stand-in for org.webrtc.RawH264Consumer of the custom WebRTC build (not in the served webrtc artifact): takes
// the H.264 units a RawH264Provider delivers.
package org.webrtc;

public interface RawH264Consumer {

    /**
     * One encoded H.264 (or H.265) NAL unit with its start code.
     */
    void OnH264Nal(byte[] nal);

    /**
     * The stream's resolution changed.
     */
    void change_resolution(int width, int height);
}
