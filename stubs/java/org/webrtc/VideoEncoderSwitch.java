// Stand-in for org.webrtc.VideoEncoderSwitch of the custom WebRTC build: one encoder that encodes with either of
// two (the first or the second) and can be switched between them; the one switched to is set up with the
// settings, callback and rates the switch was given.
package org.webrtc;

public class VideoEncoderSwitch implements VideoEncoder {

    private final VideoEncoder first;
    private final VideoEncoder second;
    private volatile boolean useSecond;
    private Settings settings;
    private Callback callback;
    private BitrateAllocation allocation;
    private int framerate;

    public VideoEncoderSwitch(VideoEncoder first, VideoEncoder second, boolean useSecond) {
        this.first = first;
        this.second = second;
        this.useSecond = useSecond;
    }

    /**
     * Encodes with the second encoder from the next frame on (or the first, when false).
     */
    public synchronized void setCurrentEncoder(boolean useSecond) {
        if (this.useSecond == useSecond) {
            return;
        }
        VideoEncoder previous = current();
        this.useSecond = useSecond;
        if (settings != null) {
            previous.release();
            current().initEncode(settings, callback);
            if (allocation != null) {
                current().setRateAllocation(allocation, framerate);
            }
        }
    }

    private VideoEncoder current() {
        return useSecond ? second : first;
    }

    @Override
    public synchronized VideoCodecStatus initEncode(Settings settings, Callback encodeCallback) {
        this.settings = settings;
        this.callback = encodeCallback;
        return current().initEncode(settings, encodeCallback);
    }

    @Override
    public synchronized VideoCodecStatus release() {
        settings = null;
        return current().release();
    }

    @Override
    public synchronized VideoCodecStatus encode(VideoFrame frame, EncodeInfo info) {
        return current().encode(frame, info);
    }

    @Override
    public synchronized VideoCodecStatus setRateAllocation(BitrateAllocation allocation, int framerate) {
        this.allocation = allocation;
        this.framerate = framerate;
        return current().setRateAllocation(allocation, framerate);
    }

    @Override
    public ScalingSettings getScalingSettings() {
        return current().getScalingSettings();
    }

    @Override
    public String getImplementationName() {
        return "VideoEncoderSwitch(" + current().getImplementationName() + ")";
    }
}
