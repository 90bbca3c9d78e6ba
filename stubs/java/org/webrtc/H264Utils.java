// Stand-in for org.webrtc.H264Utils of the custom WebRTC build: the stock default H.264 parameters, plus the
// build's packetization-mode 0 variant and the H.265 defaults.
package org.webrtc;

import java.util.HashMap;
import java.util.Map;

class H264Utils {

    public static Map<String, String> getDefaultH264Params(boolean isHighProfile) {
        Map<String, String> params = getDefaultH264Params_0(isHighProfile);
        params.put(VideoCodecInfo.H264_FMTP_PACKETIZATION_MODE, "1");
        return params;
    }

    /**
     * The defaults for packetization mode 0 (one NAL unit per packet).
     */
    public static Map<String, String> getDefaultH264Params_0(boolean isHighProfile) {
        Map<String, String> params = new HashMap<>();
        params.put(VideoCodecInfo.H264_FMTP_LEVEL_ASYMMETRY_ALLOWED, "1");
        params.put(VideoCodecInfo.H264_FMTP_PACKETIZATION_MODE, "0");
        params.put(VideoCodecInfo.H264_FMTP_PROFILE_LEVEL_ID, isHighProfile
                ? VideoCodecInfo.H264_CONSTRAINED_HIGH_3_1 : VideoCodecInfo.H264_CONSTRAINED_BASELINE_3_1);
        return params;
    }

    /**
     * H.265 is negotiated without format parameters.
     */
    public static Map<String, String> getDefaultH265Params() {
        return new HashMap<>();
    }
}
