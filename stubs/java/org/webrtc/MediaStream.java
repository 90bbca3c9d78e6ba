// Stand-in for org.webrtc.MediaStream of the custom WebRTC build, as a device without the native media engine:
// a stream is its id and its track lists.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {

    public final List<AudioTrack> audioTracks = new ArrayList<>();
    public final List<VideoTrack> videoTracks = new ArrayList<>();
    public final List<VideoTrack> preservedVideoTracks = new ArrayList<>();
    private final String id;

    MediaStream(String id) {
        this.id = id;
    }

    /**
     * Always appends and returns true, even for a track already held; the library's native stream
     * refuses a duplicate track id and returns false.
     */
    public boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        return videoTracks.add(track);
    }

    public boolean addPreservedTrack(VideoTrack track) {
        return preservedVideoTracks.add(track);
    }

    public boolean removeTrack(AudioTrack track) {
        return audioTracks.remove(track);
    }

    public boolean removeTrack(VideoTrack track) {
        boolean removed = videoTracks.remove(track);
        removed |= preservedVideoTracks.remove(track);
        return removed;
    }

    public void dispose() {
        for (AudioTrack track : new ArrayList<>(audioTracks)) {
            track.dispose();
        }
        for (VideoTrack track : new ArrayList<>(videoTracks)) {
            track.dispose();
        }
        audioTracks.clear();
        videoTracks.clear();
        preservedVideoTracks.clear();
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "[" + id + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]";
    }
}
