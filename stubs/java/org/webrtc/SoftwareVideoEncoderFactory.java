// Stand-in for org.webrtc.SoftwareVideoEncoderFactory of the custom WebRTC build, as a device without the native
// codec libraries: it reports the codecs the build's software encoders handle (VP8, H.264 constrained baseline);
// the stand-in engine sends no media and asks it for no encoder.
package org.webrtc;

import java.util.HashMap;

public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {

    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) {
        return null;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return new VideoCodecInfo[] {
            new VideoCodecInfo("VP8", new HashMap<>()),
            new VideoCodecInfo("H264", H264Utils.getDefaultH264Params(false))
        };
    }
}
