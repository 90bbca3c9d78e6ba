package io.rong.imkit.model;

import com.google.gson.annotations.SerializedName;

/**
 * The user's settings of one conversation, kept on the server (top, do not disturb, chat
 * background) and in t_conversation.
 */
public class ConversationInfo {

    @SerializedName("target_id")
    private String targetId;
    /**
     * The Conversation.ConversationType value.
     */
    @SerializedName("conversation_type")
    private int conversationType;
    @SerializedName("background_url")
    private String background;
    /**
     * 1 when the conversation is kept on top.
     */
    private int top;
    /**
     * 1 when the conversation's notifications are muted.
     */
    @SerializedName("not_disturb")
    private int notDisturb;

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public int getConversationType() {
        return conversationType;
    }

    public void setConversationType(int conversationType) {
        this.conversationType = conversationType;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public boolean isTop() {
        return top == 1;
    }

    public void setTop(boolean top) {
        this.top = top ? 1 : 0;
    }

    public boolean isMute() {
        return notDisturb == 1;
    }

    public void setMute(boolean mute) {
        this.notDisturb = mute ? 1 : 0;
    }
}
