// Stand-in for org.webrtc.VideoTrack of the custom WebRTC build, as a device without the native media engine:
// frames its source hands on reach the sinks added to the track while the track is enabled.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack extends MediaStreamTrack {

    private final List<VideoSink> sinks = new ArrayList<>();
    private volatile boolean shouldReceive = true;

    VideoTrack(String id) {
        super(id, VIDEO_TRACK_KIND);
    }

    public void addSink(VideoSink sink) {
        if (sink == null) {
            throw new IllegalArgumentException("The VideoSink is not allowed to be null");
        }
        synchronized (sinks) {
            if (!sinks.contains(sink)) {
                sinks.add(sink);
            }
        }
    }

    public void removeSink(VideoSink sink) {
        synchronized (sinks) {
            sinks.remove(sink);
        }
    }

    public void setShouldReceive(boolean shouldReceive) {
        this.shouldReceive = shouldReceive;
    }

    public boolean shouldReceive() {
        return shouldReceive;
    }

    /**
     * A frame from the track's source, handed on to the sinks (an enabled track only).
     */
    void deliver(VideoFrame frame) {
        if (isDisposed() || !enabled()) {
            return;
        }
        List<VideoSink> copy;
        synchronized (sinks) {
            copy = new ArrayList<>(sinks);
        }
        for (VideoSink sink : copy) {
            sink.onFrame(frame);
        }
    }

    @Override
    public void dispose() {
        synchronized (sinks) {
            sinks.clear();
        }
        super.dispose();
    }
}
