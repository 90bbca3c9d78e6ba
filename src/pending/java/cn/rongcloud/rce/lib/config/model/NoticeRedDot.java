/*
 * Holds one Gson-mapped setting, read from the JSON key update_notice_valid_seconds, as a long
 * count of seconds with a plain getter and setter.
 */
package cn.rongcloud.rce.lib.config.model;

import com.google.gson.annotations.SerializedName;

public class NoticeRedDot {

    @SerializedName("update_notice_valid_seconds")
    private long updateNoticeValidSeconds;

    public long getUpdateNoticeValidSeconds() {
        return updateNoticeValidSeconds;
    }

    public void setUpdateNoticeValidSeconds(long seconds) {
        this.updateNoticeValidSeconds = seconds;
    }
}
