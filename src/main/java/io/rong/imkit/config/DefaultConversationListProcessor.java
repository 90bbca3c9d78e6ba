package io.rong.imkit.config;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.ConversationIdentifier;

import java.util.List;

/**
 * The conversation list's default: private, group, system and service chats, all of them shown; the types
 * given a gathered title or portrait are gathered into one row.
 */
public class DefaultConversationListProcessor implements DataProcessor<Conversation> {

    private static final Conversation.ConversationType[] SUPPORTED_TYPES = {
            Conversation.ConversationType.PRIVATE,
            Conversation.ConversationType.GROUP,
            Conversation.ConversationType.SYSTEM,
            Conversation.ConversationType.APP_PUBLIC_SERVICE,
            Conversation.ConversationType.PUBLIC_SERVICE,
            Conversation.ConversationType.ENCRYPTED
    };

    @Override
    public Conversation.ConversationType[] supportedTypes() {
        return SUPPORTED_TYPES.clone();
    }

    @Override
    public List<Conversation> filtered(List<Conversation> data) {
        return data;
    }

    @Override
    public boolean isGathered(Conversation.ConversationType type) {
        return RongConfigCenter.gatheredConversationConfig().isGathered(type);
    }

    @Override
    public boolean isGathered(ConversationIdentifier identifier) {
        return identifier != null && isGathered(identifier.getType());
    }
}
