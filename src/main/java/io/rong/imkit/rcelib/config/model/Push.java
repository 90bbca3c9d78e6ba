package io.rong.imkit.rcelib.config.model;

/**
 * "push" section of /configuration/all: whether push notifications are used.
 */
public class Push {

    private boolean enable;

    public Push(boolean enable) {
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }
}
