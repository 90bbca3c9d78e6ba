// Stand-in for org.webrtc.SoftwareVideoDecoderFactory of the custom WebRTC build, as a device without the native
// codec libraries: it reports the codecs the build's software decoders handle (VP8, H.264 constrained baseline);
// the stand-in engine receives no media and asks it for no decoder.
package org.webrtc;

import java.util.HashMap;

public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {

    @Override
    public VideoDecoder createDecoder(VideoCodecInfo info) {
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
