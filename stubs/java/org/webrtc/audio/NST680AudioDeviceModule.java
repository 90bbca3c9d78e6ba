// Stand-in for org.webrtc.audio.NST680AudioDeviceModule of the custom WebRTC build (not in the served webrtc artifact):
// the audio device of the NST680 (w400) box, here the stock Java audio module of the device.
package org.webrtc.audio;

import android.content.Context;

public class NST680AudioDeviceModule implements AudioDeviceModule {

    private final JavaAudioDeviceModule mModule;

    public NST680AudioDeviceModule(Context context) {
        mModule = JavaAudioDeviceModule.builder(context).createAudioDeviceModule();
    }

    @Override
    public long getNativeAudioDeviceModulePointer() {
        return mModule.getNativeAudioDeviceModulePointer();
    }

    @Override
    public void release() {
        mModule.release();
    }

    @Override
    public void setSpeakerMute(boolean mute) {
        mModule.setSpeakerMute(mute);
    }

    @Override
    public void setMicrophoneMute(boolean mute) {
        mModule.setMicrophoneMute(mute);
    }
}
