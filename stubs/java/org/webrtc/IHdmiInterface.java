// Stand-in for org.webrtc.IHdmiInterface of the custom WebRTC build (not in the served webrtc artifact): control of
// an HDMI capture encoder through JSON commands.
package org.webrtc;

public interface IHdmiInterface {

    void createHdmiContext(String url);

    void destoryHdmiContext();

    void changeCodecParam(String params);

    void changeCodec(String params);
}
