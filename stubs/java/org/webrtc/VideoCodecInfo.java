// Stand-in for org.webrtc.VideoCodecInfo of the custom WebRTC build: the stock codec description, with the
// build's (name, params) constructor and its issip mark (the codec is negotiated for a SIP call).
package org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Unlike stock WebRTC, this stub has no getName, getParams or getScalabilityModes getters, which
 * the stock class gives its native code to read the codec.
 */
public class VideoCodecInfo {

    public static final String H264_FMTP_PROFILE_LEVEL_ID = "profile-level-id";
    public static final String H264_FMTP_LEVEL_ASYMMETRY_ALLOWED = "level-asymmetry-allowed";
    public static final String H264_FMTP_PACKETIZATION_MODE = "packetization-mode";
    public static final String H264_PROFILE_CONSTRAINED_BASELINE = "42e0";
    public static final String H264_PROFILE_CONSTRAINED_HIGH = "640c";
    public static final String H264_LEVEL_3_1 = "1f";
    public static final String H264_CONSTRAINED_HIGH_3_1 = H264_PROFILE_CONSTRAINED_HIGH + H264_LEVEL_3_1;
    public static final String H264_CONSTRAINED_BASELINE_3_1 = H264_PROFILE_CONSTRAINED_BASELINE + H264_LEVEL_3_1;

    public final String name;
    public final Map<String, String> params;
    public final List<String> scalabilityModes;
    public final int payload;
    public boolean issip;

    public VideoCodecInfo(String name, Map<String, String> params, List<String> scalabilityModes) {
        this.payload = 0;
        this.name = name;
        this.params = params;
        this.scalabilityModes = scalabilityModes;
    }

    public VideoCodecInfo(String name, Map<String, String> params) {
        this(name, params, new ArrayList<>());
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof VideoCodecInfo)) {
            return false;
        }
        VideoCodecInfo otherInfo = (VideoCodecInfo) other;
        return name.equalsIgnoreCase(otherInfo.name) && params.equals(otherInfo.params);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {name.toUpperCase(Locale.ROOT), params});
    }

    @Override
    public String toString() {
        return "VideoCodec{" + name + " " + new HashMap<>(params) + "}";
    }
}
