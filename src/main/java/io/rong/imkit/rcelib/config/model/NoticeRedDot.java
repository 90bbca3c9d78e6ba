/*
 * Holds how long an update notice stays valid, read from update_notice_valid_seconds.
 */
package io.rong.imkit.rcelib.config.model;

import com.google.gson.annotations.SerializedName;

/**
 * config_list里面的小红点控件配置
 */
public class NoticeRedDot {

    @SerializedName("update_notice_valid_seconds")
    private long updateNoticeValidSeconds;

    public long getUpdateNoticeValidSeconds() {
        // Zero when the key is missing, so a caller that treats the value as a lifetime gets no
        // valid time.
        return updateNoticeValidSeconds;
    }

    public void setUpdateNoticeValidSeconds(long updateNoticeValidSeconds) {
        this.updateNoticeValidSeconds = updateNoticeValidSeconds;
    }
}
