package io.rong.imkit.rcelib.config.model;

import com.google.gson.annotations.SerializedName;

/**
 * "pin" section of /configuration/all: whether pin messages are offered, and how many receivers one may have.
 */
public class Pin {

    private boolean enable;
    @SerializedName("max_receiver_count")
    private int maxReceiverCount;

    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getMaxReceiverCount() {
        return maxReceiverCount;
    }
}
