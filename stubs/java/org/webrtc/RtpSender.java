// Stand-in for org.webrtc.RtpSender of the custom WebRTC build, as a device without the native media engine:
// the sender of one local track, with the stream ids it was added with and its encoding parameters (the
// ssrc its connection's local description gave the track).
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class RtpSender {

    private final String id = UUID.randomUUID().toString();
    private volatile MediaStreamTrack track;
    private volatile List<String> streamIds;
    private volatile RtpParameters parameters;

    RtpSender(MediaStreamTrack track, List<String> streamIds) {
        this.track = track;
        this.streamIds = new ArrayList<>(streamIds);
    }

    public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
        this.track = track;
        return true;
    }

    public MediaStreamTrack track() {
        return track;
    }

    public void setStreams(List<String> streamIds) {
        this.streamIds = new ArrayList<>(streamIds);
    }

    public List<String> getStreams() {
        return Collections.unmodifiableList(streamIds);
    }

    /**
     * The parameters of a sender whose track was negotiated: one encoding, with the track's ssrc.
     */
    public RtpParameters getParameters() {
        return parameters;
    }

    public boolean setParameters(RtpParameters parameters) {
        if (this.parameters == null || parameters == null) {
            return false;
        }
        this.parameters = parameters;
        return true;
    }

    public String id() {
        return id;
    }

    /**
     * Tone sending (for SIP dial pads) needs the native engine; this device has none to give.
     */
    public DtmfSender dtmf() {
        return null;
    }

    public void dispose() {
        track = null;
    }

    /**
     * The local description gave the sender's track this ssrc.
     */
    void negotiated(long ssrc) {
        List<RtpParameters.Encoding> encodings = new ArrayList<>();
        encodings.add(new RtpParameters.Encoding(null, true, 1.0, 1, null, null, null, null, null, null, ssrc, false));
        parameters = new RtpParameters(id, RtpParameters.DegradationPreference.BALANCED,
                new RtpParameters.Rtcp("", false), new ArrayList<>(), encodings, new ArrayList<>());
    }
}
