/*
 * Event payload holding a conversation type and target id in public fields that the constructor
 * sets and any code can reassign.
 */
package io.rong.imkit.event.actionevent;

import io.rong.imlib.model.Conversation;

public class ConversationAddEvent {

    public Conversation.ConversationType mConversationType;
    public String mTargetId;

    public ConversationAddEvent(Conversation.ConversationType type, String targetId) {
        this.mConversationType = type;
        this.mTargetId = targetId;
    }
}
