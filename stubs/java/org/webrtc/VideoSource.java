// Stand-in for org.webrtc.VideoSource of the custom WebRTC build, as a device without the native media engine:
// its capturer observer takes the frames a capturer produces and hands them to the tracks made from the source.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource extends MediaSource {

    private final boolean isScreencast;
    private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
        }

        @Override
        public void onCapturerStopped() {
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            for (VideoTrack track : tracks) {
                track.deliver(frame);
            }
        }
    };

    VideoSource(boolean isScreencast) {
        this.isScreencast = isScreencast;
    }

    /**
     * The format the stock source scales and drops frames to; without the native adapter, frames pass as captured.
     */
    public void adaptOutputFormat(int width, int height, int fps) {
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    void addTrack(VideoTrack track) {
        tracks.add(track);
    }

    boolean isScreencast() {
        return isScreencast;
    }

    @Override
    public void dispose() {
        tracks.clear();
        super.dispose();
    }
}
