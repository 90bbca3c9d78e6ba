package com.selbemex;

import java.util.HashMap;
import java.util.Map;

/**
 * Shares the device screen as the presentation. Capture starts as soon as the presentation's peer
 * connection is up; the SDK asks the user's consent to capture first.
 */
class VCPresentationScreen extends VCPresentation {

    VCPresentationScreen() {
    }

    @Override
    Map<String, Object> captureConstraints() {
        Map<String, Object> mandatory = new HashMap<>();
        mandatory.put("width", selbemex.prefs.getVideoPresentationWidthCapture());
        mandatory.put("height", selbemex.prefs.getVideoPresentationHeightCapture());
        mandatory.put("fps", selbemex.prefs.getFpsPresentationCapture());
        mandatory.put("mediaSource", "screen");
        return mandatory;
    }

    @Override
    boolean captureOnConnect() {
        return true;
    }
}
