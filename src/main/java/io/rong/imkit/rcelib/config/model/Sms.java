package io.rong.imkit.rcelib.config.model;

/**
 * "sms" section of /configuration/all: whether SMS verification is offered.
 */
public class Sms {

    private boolean enable;

    public Sms(boolean enable) {
        this.enable = enable;
    }

    public boolean getEnable() {
        return enable;
    }
}
