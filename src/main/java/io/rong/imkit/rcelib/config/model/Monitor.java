/*
 * Five session-management switches, each read from its own snake_case key through @SerializedName:
 * admin operation notices, message management, sensitive words, login-device protection and
 * conversation deletion. Every switch is false when its key is missing, so a feature stays off
 * unless the data turns it on. Each flag has a plain is/set pair with no extra logic, so the value
 * read back is whatever was deserialized or last set.
 */
package io.rong.imkit.rcelib.config.model;

import com.google.gson.annotations.SerializedName;

/**
 * 会话管理配置
 */
public class Monitor {
    /**
     * 管理员操作通知：1-启用，0-不启用
     */
    @SerializedName("admin_operation_enable")
    private boolean adminOperationEnable;
    /**
     * 消息管理：1-启用，0-不启用
     */
    @SerializedName("message_enable")
    private boolean messageEnable;
    /**
     * 敏感词管理：1-启用，0-不启用
     */
    @SerializedName("sensitive_word_enable")
    private boolean sensitiveWordEnable;
    /**
     * 会话登录信息保护：1-启用，0-不启用
     */
    @SerializedName("device_enable")
    private boolean deviceEnable;
    /**
     * 会话删除管理：1-启用，0-不启用
     */
    @SerializedName("conversation_enable")
    private boolean conversationEnable;

    /**
     * All five getters return their field as stored; none of them reads another flag or a default.
     */
    public boolean isAdminOperationEnable() {
        return adminOperationEnable;
    }

    public void setAdminOperationEnable(boolean adminOperationEnable) {
        this.adminOperationEnable = adminOperationEnable;
    }

    public boolean isMessageEnable() {
        return messageEnable;
    }

    public void setMessageEnable(boolean messageEnable) {
        this.messageEnable = messageEnable;
    }

    public boolean isSensitiveWordEnable() {
        return sensitiveWordEnable;
    }

    public void setSensitiveWordEnable(boolean sensitiveWordEnable) {
        this.sensitiveWordEnable = sensitiveWordEnable;
    }

    public boolean isDeviceEnable() {
        return deviceEnable;
    }

    public void setDeviceEnable(boolean deviceEnable) {
        this.deviceEnable = deviceEnable;
    }

    public boolean isConversationEnable() {
        return conversationEnable;
    }

    public void setConversationEnable(boolean conversationEnable) {
        this.conversationEnable = conversationEnable;
    }
}
