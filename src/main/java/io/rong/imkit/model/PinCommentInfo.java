/*
 * Holds one pin comment as a plain in-memory object, with no parcel or serialization support.
 */
package io.rong.imkit.model;

/**
 * 待办评论信息
 */
public class PinCommentInfo {
    /**
     * Every field starts as an empty string or 0, so getters on a freshly built comment return
     * those values rather than null until something assigns them.
     */
    private String uid = "";
    private long create_dt = 0;
    private String pin_uid = "";
    private String publisher_uid = "";
    private String parent_comment_id = "";
    private String content = "";

    public PinCommentInfo() {
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String id) {
        this.uid = id;
    }

    public long getCommentTime() {
        return create_dt;
    }

    public void setCommentTime(long createTime) {
        this.create_dt = createTime;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPinUid() {
        return pin_uid;
    }

    public void setPinUid(String pinId) {
        this.pin_uid = pinId;
    }

    public String getPublisherUid() {
        return publisher_uid;
    }

    public void setPublisherUid(String publisherId) {
        this.publisher_uid = publisherId;
    }

    /**
     * Reads parent_comment_id; field and accessor names differ throughout, for example
     * getCommentTime reads create_dt.
     */
    public String getParentUid() {
        return parent_comment_id;
    }

    public void setParentUid(String parentId) {
        this.parent_comment_id = parentId;
    }
}
