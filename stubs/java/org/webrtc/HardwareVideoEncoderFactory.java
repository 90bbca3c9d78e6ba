// Stand-in for org.webrtc.HardwareVideoEncoderFactory of the custom WebRTC build (its constructor takes a fourth
// flag, to fall back to software), as a device without hardware (MediaCodec) video encoders: it supports no
// codec and makes no encoder.
package org.webrtc;

public class HardwareVideoEncoderFactory implements VideoEncoderFactory {

    public HardwareVideoEncoderFactory(EglBase.Context sharedContext, boolean enableIntelVp8Encoder,
                                       boolean enableH264HighProfile) {
    }

    public HardwareVideoEncoderFactory(EglBase.Context sharedContext, boolean enableIntelVp8Encoder,
                                       boolean enableH264HighProfile, boolean fallbackToSoftware) {
    }

    @Override
    public VideoEncoder createEncoder(VideoCodecInfo input) {
        return null;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return new VideoCodecInfo[0];
    }
}
