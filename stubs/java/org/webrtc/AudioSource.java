// Stand-in for org.webrtc.AudioSource of the custom WebRTC build, as a device without the native media engine:
// the microphone source a factory made with the given constraints.
package org.webrtc;

public class AudioSource extends MediaSource {

    final MediaConstraints constraints;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }
}
