// Stand-in for org.webrtc.MediaSource of the custom WebRTC build, as a device without the native media engine.
package org.webrtc;

public class MediaSource {

    public enum State { INITIALIZING, LIVE, ENDED, MUTED }

    private volatile boolean disposed;

    MediaSource() {
    }

    public State state() {
        return disposed ? State.ENDED : State.LIVE;
    }

    public void dispose() {
        disposed = true;
    }
}
