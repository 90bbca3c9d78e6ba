// Stand-in for org.webrtc.audio.FakeAudioDeviceModule of the custom WebRTC build (not in the served webrtc
// artifact): an audio device that neither records nor plays: the stock Java audio module with microphone and
// speaker muted.
package org.webrtc.audio;

import android.content.Context;

public class FakeAudioDeviceModule implements AudioDeviceModule {

    private final JavaAudioDeviceModule mModule;

    public FakeAudioDeviceModule(Context context) {
        mModule = JavaAudioDeviceModule.builder(context).createAudioDeviceModule();
        mModule.setMicrophoneMute(true);
        mModule.setSpeakerMute(true);
    }

    @Override
    public long getNativeAudioDeviceModulePointer() {
        return mModule.getNativeAudioDeviceModulePointer();
    }

    @Override
    public void release() {
        mModule.release();
    }

    /**
     * Stays muted.
     */
    @Override
    public void setSpeakerMute(boolean mute) {
    }

    /**
     * Stays muted.
     */
    @Override
    public void setMicrophoneMute(boolean mute) {
    }
}
