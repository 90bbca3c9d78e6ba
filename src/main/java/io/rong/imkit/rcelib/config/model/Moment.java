package io.rong.imkit.rcelib.config.model;

import com.google.gson.annotations.SerializedName;

/**
 * "moments" section of /configuration/all: whether moments are offered, and their server.
 */
public class Moment {

    private boolean enable;
    @SerializedName("server_address")
    private String serverAddress;

    public Moment(boolean enable) {
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }

    public String getServerAddress() {
        return serverAddress;
    }
}
