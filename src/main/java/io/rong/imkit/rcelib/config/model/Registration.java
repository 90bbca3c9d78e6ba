package io.rong.imkit.rcelib.config.model;

/**
 * "registration" section of /configuration/all: whether visitors may register.
 */
public class Registration {

    private boolean enable;

    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
