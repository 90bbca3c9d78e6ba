package cn.rongcloud.search.newSearch;

import android.content.Context;

import cn.rongcloud.searchx.SubSearchableModule;

import io.rong.imlib.model.Conversation;

/**
 * Message search limited to one conversation. Opened as a sub search from a conversation result
 * of the global search, or as the module of the conversation's own search screen; the page is
 * titled with the conversation's title.
 */
public class ConversationMessageSearchModule extends MessageSearchModule
        implements SubSearchableModule<MessageSearchModule.MessageSearchResultWrapper> {

    public ConversationMessageSearchModule(Context context, Conversation.ConversationType conversationType,
                                           String conversationId, String conversationTitle) {
        setContext(context);
        setConversationType(conversationType);
        setConversationId(conversationId);
        setConversationTitle(conversationTitle);
    }

    @Override
    public String getTitle() {
        return conversationTitle;
    }
}
