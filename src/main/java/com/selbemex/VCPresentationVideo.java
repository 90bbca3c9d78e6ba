/*
 * Sends a video file as the presentation: the file path reaches capture through
 * captureConstraints, and capture waits for sendPresentationVideo instead of starting with the
 * connection.
 */
package com.selbemex;

import java.util.HashMap;
import java.util.Map;

/**
 * Shares a video file as the presentation. The peer connection opens in makeCall; capture starts
 * with sendPresentationVideo.
 */
class VCPresentationVideo extends VCPresentation {

    private String videoPath;

    VCPresentationVideo() {
    }

    /**
     * The path is stored first because getMedia reads it through captureConstraints; call this
     * only after makeCall, since captureConstraints needs selbemex.prefs.
     */
    void sendPresentationVideo(String videoPath) {
        this.videoPath = videoPath;
        getMedia();
    }

    @Override
    Map<String, Object> captureConstraints() {
        Map<String, Object> mandatory = new HashMap<>();
        mandatory.put("width", selbemex.prefs.getVideoPresentationWidthCapture());
        mandatory.put("height", selbemex.prefs.getVideoPresentationHeightCapture());
        mandatory.put("fps", selbemex.prefs.getFpsPresentationCapture());
        mandatory.put("mediaSource", "videoFile");
        mandatory.put("filePath", videoPath);
        return mandatory;
    }

    @Override
    boolean captureOnConnect() {
        return false;
    }
}
