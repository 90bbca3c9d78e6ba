/*
 * Receives native peer connection callbacks and forwards them to a PCListener, while tracking
 * local streams, the senders made for their tracks, and maps of remote streams and tracks.
 * setPeerConnection must come before addStream, getStats or close can do real work, and
 * setPCListener must come before callbacks fire, since the callbacks call the listener directly.
 * Remote streams from onAddStream are stored under random UUID tags, which onRemoveStream later
 * looks up so it can dispose their tracks. close shuts the connection, detaches either the senders
 * or the local streams depending on RTCManager.use_sip, disposes the connection and clears the
 * remote maps.
 */
package com.selbemex.webrtc;

import android.util.Log;

import com.selbemex.callbacks.VCCallback;
import com.selbemex.listeners.PCListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.VideoTrack;

class PeerConnectionObserver implements PeerConnection.Observer {
    private static final String TAG = RTCManager.TAG;
    private PeerConnection peerConnection;
    private PCListener listener;
    /**
     * Streams passed to addStream; removeStream and close take them out.
     */
    final List<MediaStream> localStreams = new ArrayList<>();
    /**
     * Keyed by a UUID tag from onAddStream or by a track id from onAddTrack, so both kinds of key
     * share one map.
     */
    final Map<String, MediaStream> remoteStreams = new HashMap<>();
    final Map<String, MediaStreamTrack> remoteTracks = new HashMap<>();
    /**
     * Remote video tracks from onAddTrack, keyed by track id; close leaves this map as it is.
     */
    final Map<String, MediaStreamTrack> SIPTracks = new HashMap<>();
    /**
     * One entry per track added; removeTrack detaches them from the connection but does not empty
     * this list.
     */
    final List<RtpSender> senders = new ArrayList<>();

    void setPCListener(PCListener listener) {
        this.listener = listener;
    }

    boolean addStream(MediaStream stream) {
        // With no connection set, nothing is added and localStreams is unchanged.
        if (peerConnection == null) {
            return false;
        }
        for (AudioTrack track : stream.audioTracks) {
            List<String> streamIds = new ArrayList<>();
            streamIds.add(stream.getId());
            // Each track is added with the stream's id as its only stream id, audio tracks before
            // video, and its sender is kept for removeTrack.
            RtpSender sender = peerConnection.addTrack(track, streamIds);
            senders.add(sender);
        }
        for (VideoTrack track : stream.videoTracks) {
            List<String> streamIds = new ArrayList<>();
            streamIds.add(stream.getId());
            RtpSender sender = peerConnection.addTrack(track, streamIds);
            senders.add(sender);
        }
        localStreams.add(stream);
        return true;
    }

    boolean removeStream(MediaStream stream) {
        if (peerConnection != null) {
            peerConnection.removeStream(stream);
        }
        // Returns whether the stream was listed; when a connection is set, it is removed from the
        // connection either way.
        return localStreams.remove(stream);
    }

    void removeTrack() {
        // An exception from any removal ends the loop and is only printed, so later senders stay
        // attached.
        try {
            if (peerConnection != null) {
                for (RtpSender sender :senders) {
                    peerConnection.removeTrack(sender);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    PeerConnection getPeerConnection() {
        return peerConnection;
    }

    void setPeerConnection(PeerConnection peerConnection) {
        this.peerConnection = peerConnection;
    }

    void close() {
        try {
            // If peerConnection is already null this throws, the catch swallows it and dispose is
            // skipped, but the remote maps below are still cleared.
            peerConnection.close();
            if (RTCManager.use_sip) {
                removeTrack();
            }
            else {
                // Copied because removeStream removes from localStreams, which would break
                // iteration over the live list.
                List<MediaStream> copyOfLocalStreams = new ArrayList<>(localStreams);
                for (MediaStream stream : copyOfLocalStreams) {
                    removeStream(stream);
                }
            }
            peerConnection.dispose();
            peerConnection = null;
        } catch (Exception e) {
            // don't notify here; we're just cleaning up
        }
        remoteStreams.clear();
        remoteTracks.clear();
    }

    void getStats(VCCallback callback) {
        // The stats map arrives asynchronously through the callback; a null connection makes this
        // throw.
        peerConnection.getStats(rtcStatsReport -> callback.invoke(rtcStatsReport.getStatsMap()));
    }

    private String getReactTagForStream(MediaStream stream) {
        for (Map.Entry<String, MediaStream> entry : remoteStreams.entrySet()) {
            if (entry.getValue().equals(stream)) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState){
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        // Passes the connection state's enum name, such as CONNECTED, to the listener's
        // onIceGatheringChange.
        listener.onIceGatheringChange(iceConnectionState.name());
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
       listener.onICEGatheringState(iceGatheringState.name());
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {

    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        // Remote streamId is not necessarily the streamReactTag.
        String streamId = mediaStream.getId();

        // The native WebRTC implementation has a special concept of a default MediaStream instance
        // with the label default that the implementation reuses.
        String streamReactTag = null;
        // Only a default stream that is already stored reuses its tag; any other stream, or a new
        // default one, gets a fresh UUID and is stored.
        if ("default".equals(streamId)) {
            for (Map.Entry<String, MediaStream> entry : remoteStreams.entrySet()) {
                if (entry.getValue().equals(mediaStream)) {
                    streamReactTag = entry.getKey();
                    break;
                }
            }
        }
        if (streamReactTag == null) {
            streamReactTag = UUID.randomUUID().toString();
            remoteStreams.put(streamReactTag, mediaStream);
        }
        listener.onAddStream(streamId, streamReactTag);
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
        String streamReactTag = getReactTagForStream(mediaStream);
        String streamId = mediaStream.getId();
        // An untracked stream is only logged, and its tracks are not disposed.
        if (streamReactTag == null) {
            Log.w(TAG, "onRemoveStream - no remote stream for id: " + mediaStream.getId());
            return;
        }

        // Tracks are dropped from remoteTracks and disposed before the tag is removed and the
        // listener is notified.
        for (VideoTrack track : mediaStream.videoTracks) {
            remoteTracks.remove(track.id());
            track.dispose();
        }
        for (AudioTrack track : mediaStream.audioTracks) {
            remoteTracks.remove(track.id());
            track.dispose();
        }
        remoteStreams.remove(streamReactTag);
        listener.onRemoveStream(streamId, streamReactTag);
    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
        String trackId = rtpReceiver.track().id();
        String kind = rtpReceiver.track().kind();
        // Keyed by track id in the same map as the UUID tags. Only the first stream is used, so an
        // empty array stores no stream. Video tracks are also kept in SIPTracks.
        if (mediaStreams != null && mediaStreams.length > 0) {
            remoteStreams.put(trackId, mediaStreams[0]);
        }
        if (kind.equals("video")) {
            SIPTracks.put(trackId, rtpReceiver.track());
        }
        listener.onAddRemoteTrack(trackId, kind);
    }

    @Override
    public void onKeyFrameRequsting(String trackid) {
        listener.onKeyFrameRequsting(trackid);
    }

    @Override
    public void onRenegotiationNeeded() {
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
    }
}
