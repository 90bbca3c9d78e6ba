package io.rong.imkit.feature.mention;

import io.rong.imlib.model.Conversation;

/**
 * Told when "@" is typed in the input of a conversation that can mention members. Returning true
 * means the listener takes over choosing the member (it later calls
 * {@link RongMentionManager#mentionMember}).
 */
public interface IMentionedInputListener {
    boolean onMentionedInput(Conversation.ConversationType conversationType, String targetId);
}
