// Stand-in for org.webrtc.RtpReceiver of the custom WebRTC build, as a device without the native media engine:
// the receiver of one remote track the remote description announced.
package org.webrtc;

public class RtpReceiver {

    private final String id;
    private final MediaStreamTrack track;

    RtpReceiver(String id, MediaStreamTrack track) {
        this.id = id;
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }

    public String id() {
        return id;
    }

    public void dispose() {
        track.dispose();
    }
}
