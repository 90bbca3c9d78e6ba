/*
 * Holds one pin's summary data: creator, title, content, attachment name, size, type and URL,
 * confirmation, comment counts, delayed-sending state and recipient ids. Most accessors use
 * camelCase names over snake_case fields. getSortTime uses the type field to choose which
 * timestamp orders the item, either the create time or the send time.
 */
package io.rong.imkit.model;

import java.io.Serializable;
import java.util.List;

/**
 * Java serialization also needs receiptIdList's list implementation to be serializable whenever
 * the list is non-null.
 */
public class PinMessageInfo implements Serializable {
    private String uid;
    private String creator_uid;
    private String title;
    private int un_confirm_count; //	未确认人数
    private long send_dt;
    private String attachmentName;
    private long attachmentSize;
    private String content;
    private String attachmentType;
    private boolean confirmed;
    private int attachment_count;
    private long create_dt;
    private String creatorPortrait;
    private long delayed_send_dt;
    private String attachmentUrl;
    private boolean delayed;
    private boolean send_sms;
    private int un_read_comment_count;
    private int comment_count;

    // 用于待办创建Item时的显示排序
    private int type;

    private String creatorName;
    private List<String> receiptIdList;
    private long confirm_dt;

    // PIN在发送时是否带有实时语音
    private boolean hasRTC;

    public List<String> getReceiptIdList() {
        return receiptIdList;
    }

    public void setReceiptIdList(List<String> receiptIdList) {
        this.receiptIdList = receiptIdList;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Sets uid, the value read back by getUid; there is no setUid.
     */
    public void setId(String id) {
        this.uid = id;
    }

    public String getCreatorId() {
        return creator_uid;
    }

    public void setCreatorId(String creatorId) {
        this.creator_uid = creatorId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getCreateTime() {
        return create_dt;
    }

    public boolean getDelayed() {
        return delayed;
    }

    public void setDelayed(boolean isDelayed) {
        this.delayed = isDelayed;
    }

    public void setCreateTime(long createTime) {
        this.create_dt = createTime;
    }

    /**
     * delayed_send_dt is stored alongside the delayed flag, but getSortTime never reads it, so a
     * delayed item sorts by send_dt or create_dt only.
     */
    public long getDelaySendTime() {
        return delayed_send_dt;
    }

    public void setDelaySendTime(long delaySendTime) {
        this.delayed_send_dt = delaySendTime;
    }

    public boolean getNeedSendSms() {
        return send_sms;
    }

    public void setNeedSendSms(boolean needSendSms) {
        this.send_sms = needSendSms;
    }

    /**
     * un_read_comment_count and comment_count are independent counters; nothing here keeps the
     * unread count at or below the total.
     */
    public int getUnreadCommentCount() {
        return un_read_comment_count;
    }

    public void setUnreadCommentCount(int unreadCommentCount) {
        this.un_read_comment_count = unreadCommentCount;
    }

    public int getCommentCount() {
        return comment_count;
    }

    public void setCommentCount(int commentCount) {
        this.comment_count = commentCount;
    }

    /**
     * attachment_count is stored separately from the single attachmentName, attachmentSize,
     * attachmentType and attachmentUrl fields, which can hold only one attachment's details.
     */
    public int getAttachmentCount() {
        return attachment_count;
    }

    public void setAttachmentCount(int attachmentCount) {
        this.attachment_count = attachmentCount;
    }

    public int getUnconfirmCount() {
        return un_confirm_count;
    }

    public void setUnconfirmCount(int unconfirmCount) {
        this.un_confirm_count = unconfirmCount;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getSendTime() {
        return send_dt;
    }

    public void setSendTime(long sendTime) {
        this.send_dt = sendTime;
    }

    /**
     * confirm_dt is read and written only through these accessors; getConfirmed is a separate flag
     * and does not check this time.
     */
    public long getConfirmTime() {
        return confirm_dt;
    }

    public void setConfirmTime(long confirmTime) {
        this.confirm_dt = confirmTime;
    }

    public boolean getConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public String getAttachmentName() {
        return attachmentName;
    }

    public void setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
    }

    public long getAttachmentSize() {
        return attachmentSize;
    }

    public void setAttachmentSize(long attachmentSize) {
        this.attachmentSize = attachmentSize;
    }

    public String getAttachmentType() {
        return attachmentType;
    }

    public void setAttachmentType(String attachmentType) {
        this.attachmentType = attachmentType;
    }

    public String getAttachmentUrl() {
        return attachmentUrl;
    }

    public void setAttachmentUrl(String attachmentUrl) {
        this.attachmentUrl = attachmentUrl;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String name) {
        this.creatorName = name;
    }

    public String getCreatorPortrait() {
        return creatorPortrait;
    }

    public void setCreatorPortrait(String portrait) {
        this.creatorPortrait = portrait;
    }

    /**
     * Uses create_dt when type is 0 and send_dt for any other value; for example, an item with
     * type 1, create_dt 1000 and send_dt 5000 sorts by 5000. Because the choice depends on type,
     * items of different types in one list are compared by different timestamps.
     */
    public long getSortTime() {
        if (type == 0) {
            return create_dt;
        } else {
            return send_dt;
        }
    }
}
