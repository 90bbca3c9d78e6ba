/*
 * Holds call settings: an overall enable flag plus separate audio and video flags, read from
 * audio_enable and video_enable. Each flag is a primitive that stays false when its key is absent.
 */
package io.rong.imkit.rcelib.config.model;

import com.google.gson.annotations.SerializedName;

public class VoIP {

    private boolean enable;

    @SerializedName("audio_enable")
    private boolean audioEnable;

    @SerializedName("video_enable")
    private boolean videoEnable;

    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isAudioEnable() {
        return audioEnable;
    }

    public boolean isVideoEnable() {
        return videoEnable;
    }

    public void setAudioEnable(boolean audioEnable) {
        this.audioEnable = audioEnable;
    }

    public void setVideoEnable(boolean videoEnable) {
        this.videoEnable = videoEnable;
    }
}
