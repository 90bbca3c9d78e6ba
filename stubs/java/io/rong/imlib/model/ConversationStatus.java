/*
 * Stands in for the IM client SDK (not served): the synced settings of one conversation (mute, top).
 */
package io.rong.imlib.model;

public class ConversationStatus {

    private final Conversation.ConversationType conversationType;
    private final String targetId;
    private final Conversation.ConversationNotificationStatus notifyStatus;
    private final boolean top;

    public ConversationStatus(Conversation.ConversationType conversationType, String targetId,
                              Conversation.ConversationNotificationStatus notifyStatus, boolean top) {
        this.conversationType = conversationType;
        this.targetId = targetId;
        this.notifyStatus = notifyStatus;
        this.top = top;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public Conversation.ConversationNotificationStatus getNotifyStatus() {
        return notifyStatus;
    }

    public boolean isTop() {
        return top;
    }
}
