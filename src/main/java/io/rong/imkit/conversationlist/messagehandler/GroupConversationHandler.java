/*
 * Applies one incoming Message to the group list item for its type and target, looked up by key in
 * the view model's map and then in its list. An existing item gets its mCore refreshed from the
 * message and its mention count raised when isContainMe matches, and is then updated, marked
 * changed and passed to sortAndRefreshAllConversation. A missing item is built from a new
 * Conversation, marked changed, added to both list and map and given setGroupType, after which
 * sort(0) and refreshConversationList run.
 */
package io.rong.imkit.conversationlist.messagehandler;

import io.rong.imkit.conversationlist.model.BaseUiConversation;
import io.rong.imkit.conversationlist.model.GroupConversation;
import io.rong.imkit.conversationlist.viewmodel.ConversationListViewModel;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

public class GroupConversationHandler implements MessageHandler {

    private final ConversationListViewModel viewModel;
    private final String targetId;
    private final boolean isGathered;

    public GroupConversationHandler(
            ConversationListViewModel viewModel, String targetId, boolean isGathered) {
        this.viewModel = viewModel;
        this.targetId = targetId;
        this.isGathered = isGathered;
    }

    @Override
    public void handleMessage(Message message) {
        String key = viewModel.generateKey(message.getConversationType(), targetId, isGathered);
        BaseUiConversation baseUiConversation = viewModel.getBaseUiConversationFromMap(key);
        if (baseUiConversation == null) {
            baseUiConversation =
                    viewModel.findConversationFromList(
                            message.getConversationType(), targetId, isGathered);
        }
        if (baseUiConversation != null) {
            GroupConversation conversation = (GroupConversation) baseUiConversation;
            Conversation coreConversation = getConversation(message, conversation);
            // When isContainMe holds for the message's mentioned info, the new count is the core's
            // unread mentioned count plus one, so 2 becomes 3; otherwise the count is left as it
            // was.
            if (ConversationListViewModel.isContainMe(message.getContent().getMentionedInfo())) {
                coreConversation.setMentionedCount(
                        coreConversation.getUnreadMentionedCount() + 1);
            }
            conversation.onConversationUpdate(coreConversation);
            conversation.change();
            viewModel.sortAndRefreshAllConversation(conversation, targetId);
        } else {
            Conversation core = getConversation(message, null);
            // A new item starts at a count of 1 when isContainMe holds for the message's mentioned
            // info; otherwise no count is set.
            if (ConversationListViewModel.isContainMe(message.getContent().getMentionedInfo())) {
                core.setMentionedCount(1);
            }
            GroupConversation groupConversation =
                    new GroupConversation(
                            viewModel.getApplication().getApplicationContext(), core);
            groupConversation.change();
            viewModel.mUiConversationList.add(groupConversation);
            viewModel.cacheBaseUiConversationToMap(key, groupConversation);
            // The new-item branch calls setGroupType, sort(0) and refreshConversationList, whereas
            // the existing-item branch above goes through sortAndRefreshAllConversation.
            viewModel.setGroupType(groupConversation);
            viewModel.sort(0);
            viewModel.refreshConversationList();
        }
    }

    /**
     * The handler's targetId, not the message's, is written into the core; MessageHandlerFactory
     * passes message.getTargetId() as that value.
     */
    private Conversation getConversation(Message message, GroupConversation groupConversation) {
        Conversation core;
        if (groupConversation != null) {
            core = groupConversation.mCore;
        } else {
            core = new Conversation();
        }
        core.setMessage(message);
        core.setTargetId(targetId);
        core.setConversationType(message.getConversationType());
        if (message.getSentTime() > 0) {
            core.setOperationTime(message.getSentTime());
        }
        return core;
    }
}
