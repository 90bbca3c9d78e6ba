/*
 * Event payload that names one conversation by type and target id; both fields are public and can
 * be changed after construction.
 */
package io.rong.imkit.event.actionevent;

import io.rong.imlib.model.Conversation;

public class ConversationRefreshEvent {
    public Conversation.ConversationType mConversationType;
    public String mTargetId;

    public ConversationRefreshEvent(Conversation.ConversationType type, String targetId) {
        mConversationType = type;
        mTargetId = targetId;
    }
}
