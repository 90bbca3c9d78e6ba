// Stand-in for org.webrtc.DefaultVideoDecoderFactory of the custom WebRTC build (which can turn off hardware
// H.264 decoding): hardware (MediaCodec) decoders where the device has them, otherwise software ones.
package org.webrtc;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Where both a hardware and a software decoder exist, this stub returns the hardware one alone,
 * while the library wraps the pair in a VideoDecoderFallback so that a hardware failure moves to
 * software.
 */
public class DefaultVideoDecoderFactory implements VideoDecoderFactory {

    private final VideoDecoderFactory hardwareVideoDecoderFactory;
    private final VideoDecoderFactory softwareVideoDecoderFactory = new SoftwareVideoDecoderFactory();
    private final boolean disableH264HardwareDecoder;

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
        this(eglContext, false);
    }

    public DefaultVideoDecoderFactory(EglBase.Context eglContext, boolean disableH264HardwareDecoder) {
        this.hardwareVideoDecoderFactory = new HardwareVideoDecoderFactory(eglContext);
        this.disableH264HardwareDecoder = disableH264HardwareDecoder;
    }

    @Override
    public VideoDecoder createDecoder(VideoCodecInfo codecType) {
        boolean hardwareAllowed = !(disableH264HardwareDecoder && "H264".equalsIgnoreCase(codecType.name));
        VideoDecoder hardware = hardwareAllowed ? hardwareVideoDecoderFactory.createDecoder(codecType) : null;
        return hardware != null ? hardware : softwareVideoDecoderFactory.createDecoder(codecType);
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        Set<VideoCodecInfo> codecs = new LinkedHashSet<>();
        for (VideoCodecInfo codec : softwareVideoDecoderFactory.getSupportedCodecs()) {
            codecs.add(codec);
        }
        for (VideoCodecInfo codec : hardwareVideoDecoderFactory.getSupportedCodecs()) {
            codecs.add(codec);
        }
        return codecs.toArray(new VideoCodecInfo[0]);
    }
}
