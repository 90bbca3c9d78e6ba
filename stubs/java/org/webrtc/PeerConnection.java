// Stand-in for org.webrtc.PeerConnection of the custom WebRTC build (its RTCConfiguration has enableDtlsSrtp,
// its Observer onKeyFrameRequsting), as a device without the native media engine. It negotiates in SDP as the
// stock connection does: an offer (or answer) describes its senders' tracks (ssrc and msid lines, Plan B) with
// the codecs its factory's encoder and decoder factories report; setting a local description gathers one host
// candidate, setting the answer connects ICE, and the tracks a remote description announces arrive as remote
// streams and receivers (and leave when it no longer announces them). No media flows: statistics count zero.
// Observer events come on the factory's signaling thread.
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Every call that changes state queues a task on the signaling executor and returns at once,
 * close() included, which in the library blocks until the native connection has closed;
 * signalingState() and the other state getters read fields that those tasks set.
 */
public class PeerConnection {

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum CandidateNetworkPolicy { ALL, LOW_COST }

    public enum KeyType { RSA, ECDSA }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public enum AdapterType { UNKNOWN, ETHERNET, WIFI, CELLULAR, VPN, LOOPBACK, ADAPTER_TYPE_ANY }

    public static class IceServer {
        public final String uri;
        public final List<String> urls;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this.uri = uri;
            this.urls = Collections.singletonList(uri);
            this.username = "";
            this.password = "";
        }

        @Override
        public String toString() {
            return urls + " [" + username + ":" + password + "]";
        }
    }

    public static class RTCConfiguration {
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public List<IceServer> iceServers;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public CandidateNetworkPolicy candidateNetworkPolicy = CandidateNetworkPolicy.ALL;
        public int audioJitterBufferMaxPackets = 50;
        public boolean audioJitterBufferFastAccelerate;
        public int iceConnectionReceivingTimeout = -1;
        public int iceBackupCandidatePairPingInterval = -1;
        public KeyType keyType = KeyType.ECDSA;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public int iceCandidatePoolSize;
        public boolean pruneTurnPorts;
        public boolean presumeWritableWhenFullyRelayed;
        public SdpSemantics sdpSemantics = SdpSemantics.PLAN_B;
        /**
         * DTLS-SRTP keying (a fingerprint in the SDP); false keys SRTP with SDES (a crypto line).
         */
        public boolean enableDtlsSrtp = true;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onConnectionChange(PeerConnectionState newState) {
        }

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }

        /**
         * The remote side asked for a key frame of the local track with this id.
         */
        default void onKeyFrameRequsting(String trackId) {
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String[] AUDIO_CODECS = {
        "111 opus/48000/2", "9 G722/8000", "0 PCMU/8000", "8 PCMA/8000", "126 telephone-event/8000"
    };
    private static final int FIRST_VIDEO_PAYLOAD = 96;

    private final RTCConfiguration configuration;
    private final boolean encrypted;
    private final Observer observer;
    private final ExecutorService signaling;
    private final List<VideoCodecInfo> videoCodecs;
    private final String iceUfrag = token(4);
    private final String icePwd = token(24);
    private final String cname = token(16);
    private final String fingerprint = fingerprint();
    private final String cryptoKey = token(40);
    private final long sessionId = Math.abs(RANDOM.nextLong() >> 1);
    private final int candidatePort = 50000 + RANDOM.nextInt(10000);
    private final List<RtpSender> senders = new ArrayList<>();
    private final Map<Long, Long> rtxSsrcs = new HashMap<>();
    private final Map<String, RtpReceiver> receivers = new LinkedHashMap<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final Map<String, Long> remoteSsrcs = new HashMap<>();
    private final Map<MediaStreamTrack, Long> localSsrcs = new HashMap<>();
    private final Map<MediaStreamTrack, Long> offeredSsrcs = new HashMap<>();
    private int sdpVersion = 2;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private boolean closed;

    PeerConnection(RTCConfiguration configuration, Observer observer, ExecutorService signaling,
                   List<VideoCodecInfo> videoCodecs, boolean encrypted) {
        this.configuration = configuration;
        this.encrypted = encrypted;
        this.observer = observer;
        this.signaling = signaling;
        this.videoCodecs = videoCodecs;
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signaling.execute(() -> {
            if (closed) {
                sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
                return;
            }
            boolean audio = "true".equals(constraint(constraints, "OfferToReceiveAudio")) || hasSender("audio");
            boolean video = "true".equals(constraint(constraints, "OfferToReceiveVideo")) || hasSender("video");
            List<String> kinds = new ArrayList<>();
            if (audio) {
                kinds.add("audio");
            }
            if (video) {
                kinds.add("video");
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER,
                    describe(kinds, constraints, null)));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signaling.execute(() -> {
            // A closed connection is not checked here, so an answer is still made after a remote
            // offer; the library fails CreateAnswer on a closed connection.
            if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription.");
                return;
            }
            List<String> kinds = new ArrayList<>();
            for (String line : remoteDescription.description.split("\r?\n")) {
                if (line.startsWith("m=")) {
                    kinds.add(line.substring(2, line.indexOf(' ')));
                }
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
                    describe(kinds, constraints, remoteDescription.description)));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signaling.execute(() -> {
            if (closed) {
                sdpObserver.onSetFailure("Failed to set local description: PeerConnection is closed.");
                return;
            }
            localDescription = sdp;
            for (String[] ssrc : ssrcLines(sdp.description)) {
                for (RtpSender sender : senders) {
                    MediaStreamTrack track = sender.track();
                    if (track != null && track.id().equals(ssrc[2]) && !localSsrcs.containsKey(track)) {
                        localSsrcs.put(track, Long.parseLong(ssrc[0]));
                        sender.negotiated(Long.parseLong(ssrc[0]));
                    }
                }
            }
            // Every type but OFFER gives STABLE here, a provisional answer included, and the
            // current state is not checked; the library moves to HAVE_LOCAL_PRANSWER for a
            // provisional answer and fails a description that does not fit the current state.
            changeSignaling(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER
                    : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            if (iceGatheringState == IceGatheringState.NEW) {
                iceGatheringState = IceGatheringState.GATHERING;
                observer.onIceGatheringChange(iceGatheringState);
                observer.onIceCandidate(new IceCandidate("audio", 0, candidate()));
                iceGatheringState = IceGatheringState.COMPLETE;
                observer.onIceGatheringChange(iceGatheringState);
            }
            if (sdp.type == SessionDescription.Type.ANSWER) {
                connectIce();
            }
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        signaling.execute(() -> {
            if (closed) {
                sdpObserver.onSetFailure("Failed to set remote description: PeerConnection is closed.");
                return;
            }
            // Only the v=0 prefix and one m= line are checked; the library parses the whole
            // description and fails on a malformed one.
            if (!sdp.description.startsWith("v=0") || !sdp.description.contains("\nm=")) {
                sdpObserver.onSetFailure("Failed to set remote " + sdp.type.canonicalForm()
                        + " sdp: Failed to parse SessionDescription.");
                return;
            }
            remoteDescription = sdp;
            // As with a local description, a provisional remote answer gives STABLE here, not
            // HAVE_REMOTE_PRANSWER, and a type that does not fit the current state is accepted.
            changeSignaling(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER
                    : SignalingState.STABLE);
            updateRemoteTracks(sdp.description);
            sdpObserver.onSetSuccess();
            if (sdp.type == SessionDescription.Type.ANSWER) {
                connectIce();
            }
        });
    }

    public boolean addStream(MediaStream stream) {
        List<String> ids = Collections.singletonList(stream.getId());
        for (AudioTrack track : stream.audioTracks) {
            addTrack(track, ids);
        }
        for (VideoTrack track : stream.videoTracks) {
            addTrack(track, ids);
        }
        // Returns true even for a stream added before; the library returns the native result,
        // which is false for a stream id it already holds.
        return true;
    }

    public void removeStream(MediaStream stream) {
        synchronized (senders) {
            senders.removeIf(sender -> sender.getStreams().contains(stream.getId()));
        }
    }

    public List<RtpSender> getSenders() {
        synchronized (senders) {
            return new ArrayList<>(senders);
        }
    }

    public List<RtpReceiver> getReceivers() {
        synchronized (receivers) {
            return new ArrayList<>(receivers.values());
        }
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        if (track == null || streamIds == null) {
            throw new NullPointerException("No MediaStreamTrack specified in addTrack.");
        }
        // A track that already has a sender gets a second sender here; the library fails that call
        // with an IllegalStateException.
        RtpSender sender = new RtpSender(track, streamIds);
        synchronized (senders) {
            senders.add(sender);
        }
        return sender;
    }

    public boolean removeTrack(RtpSender sender) {
        synchronized (senders) {
            return senders.remove(sender);
        }
    }

    /**
     * The statistics of a device where no media flows: per sender and receiver its RTP stream (by ssrc) and its
     * track, with zero counts, under the ids the custom build's collector gives them.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        signaling.execute(() -> {
            long now = System.currentTimeMillis() * 1000;
            Map<String, RTCStats> stats = new LinkedHashMap<>();
            int index = 0;
            for (RtpSender sender : getSenders()) {
                MediaStreamTrack track = sender.track();
                Long ssrc = track == null ? null : localSsrcs.get(track);
                if (ssrc != null) {
                    addStreamStats(stats, now, "sender", index++, track, ssrc, false);
                }
            }
            synchronized (receivers) {
                for (Map.Entry<String, RtpReceiver> entry : receivers.entrySet()) {
                    addStreamStats(stats, now, "receiver", index++, entry.getValue().track(),
                            remoteSsrcs.get(entry.getKey()), true);
                }
            }
            callback.onStatsDelivered(new RTCStatsReport(now, stats));
        });
    }

    public SignalingState signalingState() {
        return signalingState;
    }

    public IceConnectionState iceConnectionState() {
        return iceConnectionState;
    }

    public IceGatheringState iceGatheringState() {
        return iceGatheringState;
    }

    public void close() {
        signaling.execute(() -> {
            if (closed) {
                return;
            }
            closed = true;
            changeSignaling(SignalingState.CLOSED);
            iceConnectionState = IceConnectionState.CLOSED;
            observer.onIceConnectionChange(iceConnectionState);
            observer.onConnectionChange(PeerConnectionState.CLOSED);
        });
    }

    public void dispose() {
        close();
        signaling.execute(() -> {
            synchronized (receivers) {
                for (RtpReceiver receiver : receivers.values()) {
                    receiver.dispose();
                }
                receivers.clear();
            }
            remoteStreams.clear();
            synchronized (senders) {
                senders.clear();
            }
        });
    }

    // ---- negotiation ----

    private void changeSignaling(SignalingState state) {
        if (signalingState != state) {
            signalingState = state;
            observer.onSignalingChange(state);
        }
    }

    private void connectIce() {
        if (iceConnectionState == IceConnectionState.NEW || iceConnectionState == IceConnectionState.DISCONNECTED) {
            iceConnectionState = IceConnectionState.CHECKING;
            observer.onIceConnectionChange(iceConnectionState);
            observer.onConnectionChange(PeerConnectionState.CONNECTING);
            iceConnectionState = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(iceConnectionState);
            observer.onConnectionChange(PeerConnectionState.CONNECTED);
        }
    }

    private boolean hasSender(String kind) {
        for (RtpSender sender : getSenders()) {
            if (sender.track() != null && kind.equals(sender.track().kind())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the mandatory pairs are searched; the library's constraint lookup also reads the
     * optional list, so an OfferToReceive key given there has no effect here.
     */
    private static String constraint(MediaConstraints constraints, String key) {
        if (constraints != null) {
            for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
                if (pair.getKey().equals(key)) {
                    return pair.getValue();
                }
            }
        }
        return null;
    }

    /**
     * A description with one m-section per kind; an answer takes the kinds and codecs the offer lists.
     */
    private String describe(List<String> kinds, MediaConstraints constraints, String offer) {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\no=- ").append(sessionId).append(' ').append(sdpVersion++).append(" IN IP4 127.0.0.1\r\n");
        sdp.append("s=-\r\nt=0 0\r\n");
        if (configuration.bundlePolicy != BundlePolicy.MAXCOMPAT && !kinds.isEmpty()) {
            sdp.append("a=group:BUNDLE ").append(String.join(" ", kinds)).append("\r\n");
        }
        sdp.append("a=msid-semantic: WMS");
        List<String> streamIds = new ArrayList<>();
        for (RtpSender sender : getSenders()) {
            for (String id : sender.getStreams()) {
                if (!streamIds.contains(id)) {
                    streamIds.add(id);
                    sdp.append(' ').append(id);
                }
            }
        }
        sdp.append("\r\n");
        for (String kind : kinds) {
            List<String> codecs = "audio".equals(kind) ? audioCodecs() : videoCodecLines();
            if (offer != null) {
                codecs.retainAll(offeredCodecs(offer, kind, codecs));
            }
            List<String> payloads = new ArrayList<>();
            for (String codec : codecs) {
                if (codec.startsWith("a=rtpmap:")) {
                    payloads.add(codec.substring(9, codec.indexOf(' ')));
                }
            }
            sdp.append("m=").append(kind).append(" 9 ").append(!encrypted ? "RTP/AVPF" : configuration.enableDtlsSrtp
                    ? "UDP/TLS/RTP/SAVPF" : "RTP/SAVPF").append(' ').append(String.join(" ", payloads)).append("\r\n");
            sdp.append("c=IN IP4 0.0.0.0\r\na=rtcp:9 IN IP4 0.0.0.0\r\n");
            if (iceGatheringState == IceGatheringState.COMPLETE) {
                sdp.append("a=").append(candidate()).append("\r\n");
            }
            sdp.append("a=ice-ufrag:").append(iceUfrag).append("\r\na=ice-pwd:").append(icePwd).append("\r\n");
            if (encrypted && configuration.enableDtlsSrtp) {
                sdp.append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n");
                sdp.append("a=setup:").append(offer == null ? "actpass" : "active").append("\r\n");
            }
            sdp.append("a=mid:").append(kind).append("\r\n");
            boolean sending = hasSender(kind);
            boolean receiving = offer != null || !"false".equals(constraint(constraints,
                    "audio".equals(kind) ? "OfferToReceiveAudio" : "OfferToReceiveVideo"));
            sdp.append("a=").append(sending ? (receiving ? "sendrecv" : "sendonly") : (receiving ? "recvonly"
                    : "inactive")).append("\r\n");
            sdp.append("a=rtcp-mux\r\n");
            if (encrypted && !configuration.enableDtlsSrtp) {
                sdp.append("a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:").append(cryptoKey).append("\r\n");
            }
            for (String codec : codecs) {
                sdp.append(codec).append("\r\n");
            }
            appendSenders(sdp, kind, !"audio".equals(kind));
        }
        return sdp.toString();
    }

    private List<String> audioCodecs() {
        List<String> lines = new ArrayList<>();
        for (String codec : AUDIO_CODECS) {
            String pt = codec.substring(0, codec.indexOf(' '));
            lines.add("a=rtpmap:" + codec);
            if (codec.contains("opus")) {
                lines.add("a=rtcp-fb:" + pt + " transport-cc");
                lines.add("a=fmtp:" + pt + " minptime=10;useinbandfec=1");
            }
        }
        return lines;
    }

    private List<String> videoCodecLines() {
        List<String> lines = new ArrayList<>();
        int pt = FIRST_VIDEO_PAYLOAD;
        for (VideoCodecInfo codec : videoCodecs) {
            lines.add("a=rtpmap:" + pt + " " + codec.name + "/90000");
            for (String feedback : new String[] {"goog-remb", "transport-cc", "ccm fir", "nack", "nack pli"}) {
                lines.add("a=rtcp-fb:" + pt + " " + feedback);
            }
            if (!codec.params.isEmpty()) {
                List<String> params = new ArrayList<>();
                for (Map.Entry<String, String> param : codec.params.entrySet()) {
                    params.add(param.getKey() + "=" + param.getValue());
                }
                lines.add("a=fmtp:" + pt + " " + String.join(";", params));
            }
            lines.add("a=rtpmap:" + (pt + 1) + " rtx/90000");
            lines.add("a=fmtp:" + (pt + 1) + " apt=" + pt);
            pt += 2;
        }
        return lines;
    }

    /**
     * The codec lines of ours whose codec (by name) the offer's section of this kind also lists.
     */
    private static List<String> offeredCodecs(String offer, String kind, List<String> ours) {
        List<String> names = new ArrayList<>();
        boolean inSection = false;
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("m=")) {
                inSection = line.startsWith("m=" + kind);
            } else if (inSection && line.startsWith("a=rtpmap:")) {
                names.add(line.substring(line.indexOf(' ') + 1).split("/")[0].toUpperCase(Locale.ROOT));
            }
        }
        List<String> kept = new ArrayList<>();
        List<String> keptPayloads = new ArrayList<>();
        for (String line : ours) {
            if (line.startsWith("a=rtpmap:")) {
                String name = line.substring(line.indexOf(' ') + 1).split("/")[0].toUpperCase(Locale.ROOT);
                if (names.contains(name)) {
                    keptPayloads.add(line.substring(9, line.indexOf(' ')));
                }
            }
        }
        for (String line : ours) {
            String pt = line.substring(line.indexOf(':') + 1).split(" ")[0];
            if (keptPayloads.contains(pt)) {
                kept.add(line);
            }
        }
        return kept;
    }

    private void appendSenders(StringBuilder sdp, String kind, boolean withRtx) {
        for (RtpSender sender : getSenders()) {
            MediaStreamTrack track = sender.track();
            if (track == null || !kind.equals(track.kind())) {
                continue;
            }
            long ssrc = localSsrcs.containsKey(track) ? localSsrcs.get(track) : ssrcFor(track);
            String stream = sender.getStreams().isEmpty() ? "-" : sender.getStreams().get(0);
            if (withRtx) {
                if (!rtxSsrcs.containsKey(ssrc)) {
                    rtxSsrcs.put(ssrc, (long) (RANDOM.nextInt(Integer.MAX_VALUE)));
                }
                sdp.append("a=ssrc-group:FID ").append(ssrc).append(' ').append(rtxSsrcs.get(ssrc)).append("\r\n");
            }
            for (long id : withRtx ? new long[] {ssrc, rtxSsrcs.get(ssrc)} : new long[] {ssrc}) {
                sdp.append("a=ssrc:").append(id).append(" cname:").append(cname).append("\r\n");
                sdp.append("a=ssrc:").append(id).append(" msid:").append(stream).append(' ').append(track.id())
                        .append("\r\n");
            }
        }
    }

    private long ssrcFor(MediaStreamTrack track) {
        Long ssrc = offeredSsrcs.get(track);
        if (ssrc == null) {
            ssrc = (long) RANDOM.nextInt(Integer.MAX_VALUE);
            offeredSsrcs.put(track, ssrc);
        }
        return ssrc;
    }

    /**
     * {ssrc, stream id, track id, kind} of each "a=ssrc:N msid:stream track" line (the first ssrc of a track
     * only: a retransmission ssrc repeats the msid).
     */
    private static List<String[]> ssrcLines(String sdp) {
        List<String[]> found = new ArrayList<>();
        List<String> tracks = new ArrayList<>();
        String kind = "";
        String sectionMsid = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2, line.indexOf(' '));
                sectionMsid = null;
            } else if (line.startsWith("a=msid:")) {
                sectionMsid = line.substring(7).trim();
            } else if (line.startsWith("a=ssrc:")) {
                String[] fields = line.substring(7).split(" ");
                String msid = null;
                if (fields.length >= 3 && fields[1].startsWith("msid:")) {
                    msid = fields[1].substring(5) + " " + fields[2];
                } else if (sectionMsid != null && fields.length >= 2 && fields[1].startsWith("cname:")) {
                    msid = sectionMsid;
                }
                if (msid != null) {
                    String[] ids = msid.split(" ");
                    if (ids.length == 2 && !tracks.contains(ids[1])) {
                        tracks.add(ids[1]);
                        found.add(new String[] {fields[0], ids[0], ids[1], kind});
                    }
                }
            }
        }
        return found;
    }

    private void updateRemoteTracks(String sdp) {
        List<String[]> announced = ssrcLines(sdp);
        List<String> announcedTracks = new ArrayList<>();
        List<MediaStream> newStreams = new ArrayList<>();
        for (String[] ssrc : announced) {
            String streamId = ssrc[1];
            String trackId = ssrc[2];
            announcedTracks.add(trackId);
            if (receivers.containsKey(trackId)) {
                continue;
            }
            MediaStream stream = remoteStreams.get(streamId);
            if (stream == null) {
                stream = new MediaStream(streamId);
                remoteStreams.put(streamId, stream);
                newStreams.add(stream);
            }
            MediaStreamTrack track;
            if ("audio".equals(ssrc[3])) {
                AudioTrack audio = new AudioTrack(trackId);
                stream.addTrack(audio);
                track = audio;
            } else {
                VideoTrack video = new VideoTrack(trackId);
                stream.addTrack(video);
                track = video;
            }
            RtpReceiver receiver = new RtpReceiver(trackId, track);
            synchronized (receivers) {
                receivers.put(trackId, receiver);
            }
            remoteSsrcs.put(trackId, Long.parseLong(ssrc[0]));
            observer.onAddTrack(receiver, new MediaStream[] {stream});
        }
        for (MediaStream stream : newStreams) {
            observer.onAddStream(stream);
        }
        for (MediaStream stream : new ArrayList<>(remoteStreams.values())) {
            boolean left = true;
            for (MediaStreamTrack track : tracksOf(stream)) {
                if (announcedTracks.contains(track.id())) {
                    left = false;
                }
            }
            if (left) {
                remoteStreams.remove(stream.getId());
                synchronized (receivers) {
                    for (MediaStreamTrack track : tracksOf(stream)) {
                        receivers.remove(track.id());
                        remoteSsrcs.remove(track.id());
                    }
                }
                observer.onRemoveStream(stream);
            }
        }
    }

    private static List<MediaStreamTrack> tracksOf(MediaStream stream) {
        List<MediaStreamTrack> tracks = new ArrayList<>(stream.audioTracks);
        tracks.addAll(stream.videoTracks);
        return tracks;
    }

    private void addStreamStats(Map<String, RTCStats> stats, long now, String side, int index,
                                MediaStreamTrack track, Long ssrc, boolean remote) {
        String kind = track.kind();
        String trackStatsId = "RTCMediaStreamTrack_" + side + "_" + index;
        Map<String, Object> members = new LinkedHashMap<>();
        members.put("trackIdentifier", track.id());
        members.put("kind", kind);
        members.put("remoteSource", remote);
        members.put("ended", track.isDisposed());
        if ("video".equals(kind)) {
            members.put(remote ? "framesReceived" : "framesSent", 0L);
            members.put("frameWidth", 0L);
            members.put("frameHeight", 0L);
        }
        stats.put(trackStatsId, new RTCStats(now, "track", trackStatsId, members));
        String rtpId = "RTC" + (remote ? "Inbound" : "Outbound") + "RTP" + ("audio".equals(kind) ? "Audio" : "Video")
                + "Stream_" + ssrc;
        Map<String, Object> rtp = new LinkedHashMap<>();
        rtp.put("ssrc", ssrc);
        rtp.put("kind", kind);
        rtp.put("trackId", trackStatsId);
        rtp.put("codecId", "RTCCodec_" + kind);
        rtp.put(remote ? "packetsReceived" : "packetsSent", 0L);
        rtp.put(remote ? "bytesReceived" : "bytesSent", java.math.BigInteger.ZERO);
        rtp.put("packetsLost", 0);
        if (remote) {
            rtp.put("jitter", 0.0);
        }
        stats.put(rtpId, new RTCStats(now, remote ? "inbound-rtp" : "outbound-rtp", rtpId, rtp));
    }

    // ---- tokens ----

    private String candidate() {
        return "candidate:1 1 udp 2122260223 127.0.0.1 " + candidatePort + " typ host generation 0";
    }

    private static String token(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) {
            token.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return token.toString();
    }

    private static String fingerprint() {
        StringBuilder fingerprint = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            fingerprint.append(i == 0 ? "" : ":").append(String.format(Locale.ROOT, "%02X", RANDOM.nextInt(256)));
        }
        return fingerprint.toString();
    }
}
