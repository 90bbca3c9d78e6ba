// Stand-in for the speech SDK's com.alibaba.idst.nui.INativeNuiCallback (nui, not served): what the engine asks
// of and tells the app.
package com.alibaba.idst.nui;

public interface INativeNuiCallback {

    void onNuiEventCallback(Constants.NuiEvent event, int resultCode, int arg2, KwsResult kwsResult,
                            AsrResult asrResult);

    /**
     * Fills the buffer with up to len bytes of 16-bit mono PCM.
     *
     * @return the bytes written, 0 for none just now, -1 when the recorder is broken
     */
    int onNuiNeedAudioData(byte[] buffer, int len);

    void onNuiAudioStateChanged(Constants.AudioState state);

    /**
     * Loudness of the last audio, in dB (0 to about 90).
     */
    void onNuiAudioRMSChanged(float val);

    void onNuiVprEventCallback(Constants.NuiVprEvent event);

    void onNuiLogTrackCallback(Constants.LogLevel level, String log);
}
