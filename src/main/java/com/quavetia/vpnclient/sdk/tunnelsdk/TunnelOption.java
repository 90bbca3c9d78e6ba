/*
 * Holds the settings startTunnel reads: a profile name and a connection timeout in seconds. The
 * no-argument constructor sets a default name and 30 seconds.
 */
package com.quavetia.vpnclient.sdk.tunnelsdk;

import android.text.TextUtils;

public class TunnelOption {


    private String profileName;


    /**
     * Seconds; realStartTunnel multiplies this by 1000 to schedule the timeout.
     */
    private long connectionTimeoutSec;


    public TunnelOption() {
        //无参数构造
        profileName = "SnowVPN";
        connectionTimeoutSec = 30;
    }

    public TunnelOption(String profileName, long connectionTimeoutSec) {
        this.profileName = profileName;
        this.connectionTimeoutSec = connectionTimeoutSec;
    }

    public String getProfileName() {
        // Null or empty falls back to the default, so startTunnel's empty-name check never rejects
        // a non-null option.
        return !TextUtils.isEmpty(profileName) ? profileName : "SnowVPN";
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public long getConnectionTimeoutSec() {
        return connectionTimeoutSec;
    }

    public void setConnectionTimeoutSec(long connectionTimeoutSec) {
        this.connectionTimeoutSec = connectionTimeoutSec;
    }

}
