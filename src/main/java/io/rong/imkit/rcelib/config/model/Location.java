package io.rong.imkit.rcelib.config.model;

/**
 * "location" section of /configuration/all: whether sending a location is offered.
 */
public class Location {

    private boolean enable;

    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
