package io.rong.imkit.model;

import com.google.gson.annotations.SerializedName;

/**
 * The notice of a group (/groups/{id}/notice): its text, who wrote it and when, and how long it stays
 * on top of the chat (ext). It is also kept as JSON in t_group.notice.
 */
public class GroupNoticeInfo {

    private String content;
    @SerializedName("creator_id")
    private String creatorId;
    @SerializedName("create_dt")
    private long createTime;
    private TopSet ext;

    public String getContent() {
        return content;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public long getCreateTime() {
        return createTime;
    }

    public TopSet getExt() {
        return ext;
    }

    /**
     * How the notice is kept on top of the chat: toppingStrategy is a GroupNoticetoppingStrategy
     * value; deadline (ms) is the end for DEAD_LINE.
     */
    public static class TopSet {
        public int toppingStrategy;
        public long deadline;
    }

    public enum GroupNoticetoppingStrategy {
        /**
         * Not kept on top.
         */
        NO_SET(0),
        /**
         * On top until the reader closes it.
         */
        CLICK_CANCEL(1),
        ALWAYS(2),
        /**
         * On top until TopSet.deadline.
         */
        DEAD_LINE(3);

        public final int value;

        GroupNoticetoppingStrategy(int value) {
            this.value = value;
        }
    }
}
