package io.rong.imkit.rcelib.config.model;

/**
 * "watermark" section of /configuration/all: whether chats show a watermark.
 */
public class WaterMark {

    private boolean enable;

    public WaterMark(boolean enable) {
        this.enable = enable;
    }

    public boolean getEnable() {
        return enable;
    }
}
