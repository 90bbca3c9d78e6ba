/*
 * Plain holder for one message found by full-text search: its uid and id, match count, send time,
 * category, target, sender, content text, class name, and the conversation together with its type.
 * It holds only getters and setters with no validation, so every reference field starts as null
 * and the match count starts at 0.
 */
package io.rong.imkit.rcelib;

import io.rong.imlib.model.Conversation;

/**
 * 消息检索 详情的 消息实体封装
 */
public class FTSMessageBean {
    private String message_uid;
    public String getMessageUid() {
        return message_uid;
    }

    public void setMessageUid(String message_uid) {
        this.message_uid = message_uid;
    }

    /**
     * Number of matches for this message; nothing here checks that it is positive.
     */
    private int match_count;
    public int getMatchCount() {
        return match_count;
    }

    public void setMatchCount(int match_count) {
        this.match_count = match_count;
    }

    /**
     * Kept as a String, so any parsing into a time is left to the caller.
     */
    private String send_time;
    public String getSendTime() {
        return send_time;
    }

    public void setSendTime(String send_time) {
        this.send_time = send_time;
    }

    private String category_id;
    public String getCategoryId() {
        return category_id;
    }

    public void setCategoryId(String category_id) {
        this.category_id = category_id;
    }

    private String message_id;
    public String getMessageId() {
        return message_id;
    }

    public void setMessageId(String message_id) {
        this.message_id = message_id;
    }

    private String target_id;
    public String getTargetId() {
        return target_id;
    }

    public void setTargetId(String target_id) {
        this.target_id = target_id;
    }

    private String sender_id;
    public String getSenderId() {
        return sender_id;
    }

    public void setSenderId(String sender_id) {
        this.sender_id = sender_id;
    }

    private String content;
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    private String clazz_name;
    public String getClazzName() {
        return clazz_name;
    }

    public void setClazzName(String clazz_name) {
        this.clazz_name = clazz_name;
    }

    /**
     * The conversation and conversationType are set separately and are not kept in sync, so either
     * may be null while the other is set.
     */
    private Conversation conversation;
    public Conversation getConversation() {
        return conversation;
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    private Conversation.ConversationType conversationType;
    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public void setConversationType(Conversation.ConversationType conversationType) {
        this.conversationType = conversationType;
    }
}
