/*
 * Holds the crash-reporting app id, read from the JSON key android_bugly_id through Gson's
 * @SerializedName, and an enable flag whose key is its own field name.
 */
package io.rong.imkit.rcelib.config.model;

import com.google.gson.annotations.SerializedName;

public class BuglyInfo {
    @SerializedName("android_bugly_id")
    private String buglyId;
    private boolean enable;

    public String getBuglyId() {
        return buglyId;
    }

    public void setBuglyId(String buglyId) {
        this.buglyId = buglyId;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
