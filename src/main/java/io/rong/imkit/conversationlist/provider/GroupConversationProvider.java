package io.rong.imkit.conversationlist.provider;

import io.rong.imkit.conversationlist.model.BaseUiConversation;
import io.rong.imkit.conversationlist.model.GroupConversation;

/** Draws the rows of group conversations; the preview names the sender. */
public class GroupConversationProvider extends BaseConversationProvider {

    @Override
    public boolean isItemViewType(BaseUiConversation data) {
        return data instanceof GroupConversation;
    }
}
