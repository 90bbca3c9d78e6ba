package io.rong.imkit.rcelib.config.model;

/**
 * "emoticon" section of /configuration/all: whether stickers are offered.
 */
public class Emoticon {

    private boolean enable;

    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
