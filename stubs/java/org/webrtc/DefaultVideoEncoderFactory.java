// Stand-in for org.webrtc.DefaultVideoEncoderFactory of the custom WebRTC build (forceSoft there): hardware
// encoders where the device has them, otherwise software ones; once forced, software only.
package org.webrtc;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Where both a hardware and a software encoder exist, this stub returns the hardware one alone,
 * while the library wraps the pair in a VideoEncoderFallback.
 */
public class DefaultVideoEncoderFactory implements VideoEncoderFactory {

    private final VideoEncoderFactory hardwareVideoEncoderFactory;
    private final VideoEncoderFactory softwareVideoEncoderFactory = new SoftwareVideoEncoderFactory();
    private volatile boolean forceSoft;

    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
                                      boolean enableH264HighProfile) {
        hardwareVideoEncoderFactory = new HardwareVideoEncoderFactory(eglContext, enableIntelVp8Encoder,
                enableH264HighProfile);
    }

    /**
     * From now on, encoders are software ones.
     */
    public void forceSoft() {
        forceSoft = true;
    }

    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) {
        VideoEncoder hardware = forceSoft ? null : hardwareVideoEncoderFactory.createEncoder(info);
        return hardware != null ? hardware : softwareVideoEncoderFactory.createEncoder(info);
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        Set<VideoCodecInfo> codecs = new LinkedHashSet<>();
        for (VideoCodecInfo codec : softwareVideoEncoderFactory.getSupportedCodecs()) {
            codecs.add(codec);
        }
        if (!forceSoft) {
            for (VideoCodecInfo codec : hardwareVideoEncoderFactory.getSupportedCodecs()) {
                codecs.add(codec);
            }
        }
        return codecs.toArray(new VideoCodecInfo[0]);
    }
}
