package io.rong.imkit.rcelib.config.model;

/**
 * "red_packet" section of /configuration/all: whether red packets are offered.
 */
public class RedPacket {

    private boolean enable;

    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
