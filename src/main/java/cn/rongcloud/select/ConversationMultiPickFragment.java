/*
 * Conversation pick fragment set up for selecting several conversations.
 */
package cn.rongcloud.select;

public class ConversationMultiPickFragment extends BaseConversationPickFragment {
    @Override
    public boolean isMulti() {
        return true;
    }
}
