/*
 * Creates decoders that use MT130NativeDecoder as the primary. When a software decoder exists for
 * the codec, the native one is wrapped in WebRTC's VideoDecoderFallback, so a FALLBACK_SOFTWARE
 * status switches decoding to the software decoder. The advertised codecs are the software list
 * followed by the hardware list.
 */
package org.webrtc;

import java.util.Arrays;
import java.util.LinkedHashSet;

public class MT130VideoDecoderFactory implements VideoDecoderFactory {
    private boolean force_hard;
    private final VideoDecoderFactory hardwareVideoDecoderFactory;
    private final VideoDecoderFactory softwareVideoDecoderFactory = new SoftwareVideoDecoderFactory();

    public MT130VideoDecoderFactory(EglBase.Context eglContext,boolean forceHard) {
        this.hardwareVideoDecoderFactory = new HardwareVideoDecoderFactory(eglContext);
        force_hard=forceHard;
    }
    public MT130VideoDecoderFactory(EglBase.Context eglContext) {
        this(eglContext,false);
    }

    @Override
    public VideoDecoder createDecoder(VideoCodecInfo codecType) {
        final VideoDecoder softwareDecoder = softwareVideoDecoderFactory.createDecoder(codecType);
        int ssrc=0;
        // The SSRC comes from the "has_ssrc" parameter. A missing or unparsable value leaves it at
        // 0.
        if ( codecType.params!=null && codecType.params.get("has_ssrc")!=null) {
            try {
                ssrc=Integer.parseInt(codecType.params.get("has_ssrc"));
            }catch(Exception e){}
        }
        final VideoDecoder hardwareDecoder = new MT130NativeDecoder(force_hard,ssrc);

        if (softwareDecoder != null) {
            return new VideoDecoderFallback(softwareDecoder, hardwareDecoder);
        } else {
            return hardwareDecoder;
        }
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        // LinkedHashSet keeps software entries first and drops entries that equal an earlier one.
        final LinkedHashSet<VideoCodecInfo> supportedCodecInfos = new LinkedHashSet<VideoCodecInfo>();

        supportedCodecInfos.addAll(Arrays.asList(softwareVideoDecoderFactory.getSupportedCodecs()));
        supportedCodecInfos.addAll(Arrays.asList(hardwareVideoDecoderFactory.getSupportedCodecs()));

        return supportedCodecInfos.toArray(new VideoCodecInfo[supportedCodecInfos.size()]);
    }
}
