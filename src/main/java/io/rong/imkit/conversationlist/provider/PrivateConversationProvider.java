/*
 * Gives the row drawing for one-to-one conversations; everything about how the row looks comes
 * from the base provider it extends.
 */
package io.rong.imkit.conversationlist.provider;

import io.rong.imkit.conversationlist.model.BaseUiConversation;
import io.rong.imkit.conversationlist.model.SingleConversation;

/** Draws the rows of one-to-one conversations. */
public class PrivateConversationProvider extends BaseConversationProvider {

    @Override
    public boolean isItemViewType(BaseUiConversation data) {
        // Matches only SingleConversation rows. The manager asks app providers first, so an app
        // provider that accepts these rows takes them before this one.
        return data instanceof SingleConversation;
    }
}
