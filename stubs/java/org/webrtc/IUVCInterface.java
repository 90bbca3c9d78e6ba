// Stand-in for org.webrtc.IUVCInterface of the custom WebRTC build (not in the served webrtc artifact): a UVC
// camera that encodes H.264 itself, with pan/tilt/zoom.
package org.webrtc;

public interface IUVCInterface {

    boolean Start(int width, int height, int framerate, int bitrate, int profile, boolean useSubstreamOrH265);

    void Stop();

    boolean Reset();

    void Release();

    void setUVCConsumer(UVCConsumer consumer);

    void change_resolution(int width, int height);

    void change_bitrate(int bitrate);

    void request_keyframe(boolean immediate);

    int getPTZPosition(int kind);

    void setPTZPosition(int kind, int pan, int tilt);

    boolean PTZControl(int command, int value);

    boolean PTZPreset(int kind, int value);
}
