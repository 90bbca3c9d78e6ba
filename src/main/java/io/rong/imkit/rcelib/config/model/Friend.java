package io.rong.imkit.rcelib.config.model;

/**
 * "friend" section of /configuration/all: whether friends are offered.
 */
public class Friend {

    private boolean enable;

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
