// Stand-in for org.webrtc.AudioTrack of the custom WebRTC build, as a device without the native media engine:
// the track keeps its volume and its sinks; no samples flow.
package org.webrtc;

import java.util.IdentityHashMap;
import java.util.Map;

public class AudioTrack extends MediaStreamTrack {

    private final Map<AudioTrackSink, Boolean> sinks = new IdentityHashMap<>();
    private volatile double volume = 1;

    AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }

    /**
     * Volume between 0 and 10, as the stock track takes it.
     */
    public void setVolume(double volume) {
        this.volume = volume;
    }

    public synchronized void addSink(AudioTrackSink sink) {
        if (sink == null) {
            throw new IllegalArgumentException("The AudioTrackSink is not allowed to be null");
        }
        sinks.put(sink, Boolean.TRUE);
    }

    public synchronized void removeSink(AudioTrackSink sink) {
        sinks.remove(sink);
    }

    @Override
    public synchronized void dispose() {
        sinks.clear();
        super.dispose();
    }
}
