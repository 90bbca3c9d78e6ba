package io.rong.imkit.rcelib.config.model;

/**
 * "remote_control" section of /configuration/all: whether remote control is offered.
 */
public class RemoteControl {

    private boolean enable;

    public RemoteControl(boolean enable) {
        this.enable = enable;
    }

    public boolean getEnable() {
        return enable;
    }
}
