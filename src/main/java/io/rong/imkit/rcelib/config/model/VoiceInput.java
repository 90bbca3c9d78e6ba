package io.rong.imkit.rcelib.config.model;

/**
 * "voice_input" section of /configuration/all: whether voice input is offered.
 */
public class VoiceInput {

    private boolean enable;

    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
