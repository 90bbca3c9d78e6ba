package io.rong.imkit.model;

import com.google.gson.annotations.SerializedName;

/**
 * Version of the app server (shown in the debug information dialog).
 */
public class ServerInfo {

    private String version;
    private String branch;
    @SerializedName("build_time")
    private String buildTime;

    public String getVersion() {
        return version;
    }

    public String getBranch() {
        return branch;
    }

    public String getBuildTime() {
        return buildTime;
    }
}
