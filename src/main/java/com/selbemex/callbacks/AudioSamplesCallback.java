package com.selbemex.callbacks;

import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Receives every block of recorded microphone samples while a call runs.
 */
public interface AudioSamplesCallback {
    void onAudioSamples(JavaAudioDeviceModule.AudioSamples audioSamples);
}
