// Stand-in for org.webrtc.audio.NSTAudioDeviceModule of the custom WebRTC build (not in the served webrtc artifact):
// the OpenSL ES audio device of the NST HDMI boxes, here the stock Java audio module of the device.
package org.webrtc.audio;

import android.content.Context;

public class NSTAudioDeviceModule implements AudioDeviceModule {

    private final JavaAudioDeviceModule mModule;

    public NSTAudioDeviceModule(Context context) {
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
