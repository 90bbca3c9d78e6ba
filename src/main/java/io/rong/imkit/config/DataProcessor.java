package io.rong.imkit.config;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.ConversationIdentifier;

import java.util.List;

/** Decides which items a list shows and which conversation types are gathered into one row. */
public interface DataProcessor<T> {

    /** The conversation types the list reads. */
    Conversation.ConversationType[] supportedTypes();

    /** The items to show out of these (the list may be changed in place). */
    List<T> filtered(List<T> data);

    /** Whether all conversations of the type share one gathered row. */
    boolean isGathered(Conversation.ConversationType type);

    boolean isGathered(ConversationIdentifier identifier);
}
