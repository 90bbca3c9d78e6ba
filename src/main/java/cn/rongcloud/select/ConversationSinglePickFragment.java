/*
 * Conversation pick fragment set up for selecting only one conversation.
 */
package cn.rongcloud.select;

public class ConversationSinglePickFragment extends BaseConversationPickFragment {

    @Override
    public boolean isMulti() {
        return false;
    }
}
