/*
 * Applies one incoming Message to the single-chat list item for its type and target, with lookup
 * through the view model's map and then its list. An existing item gets its mCore refreshed, its
 * mention count raised when isContainMe matches, and then an update, a change mark and
 * sortAndRefreshAllConversation. A missing item is built from a new Conversation, marked changed,
 * added to both list and map, and passed to setUserType and then setAppNotificationSign.
 */
package io.rong.imkit.conversationlist.messagehandler;

import io.rong.imkit.conversationlist.model.BaseUiConversation;
import io.rong.imkit.conversationlist.model.SingleConversation;
import io.rong.imkit.conversationlist.viewmodel.ConversationListViewModel;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

/** 单聊 */
public class SingleConversationHandler implements MessageHandler {

    private final ConversationListViewModel viewModel;
    private final String targetId;
    private final boolean isGathered;

    public SingleConversationHandler(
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
            // The cast assumes the item found under this non-gathered key is a SingleConversation;
            // any other subclass there would throw ClassCastException.
            SingleConversation conversation = (SingleConversation) baseUiConversation;
            Conversation coreConversation = getConversation(message, conversation);
            // This follows the same rule as for groups: on a match the count becomes the unread
            // mentioned count plus one, so 0 becomes 1.
            if (ConversationListViewModel.isContainMe(message.getContent().getMentionedInfo())) {
                coreConversation.setMentionedCount(
                        coreConversation.getUnreadMentionedCount() + 1);
            }
            conversation.onConversationUpdate(coreConversation);
            conversation.change();
            viewModel.sortAndRefreshAllConversation(conversation, targetId);
        } else {
            Conversation core = getConversation(message, null);
            if (ConversationListViewModel.isContainMe(message.getContent().getMentionedInfo())) {
                // A new item starts at a count of 1 only when isContainMe holds; otherwise the
                // fresh Conversation keeps whatever count it was created with.
                core.setMentionedCount(1);
            }
            SingleConversation singleConversation =
                    new SingleConversation(
                            viewModel.getApplication().getApplicationContext(), core);
            singleConversation.change();
            viewModel.mUiConversationList.add(singleConversation);
            viewModel.cacheBaseUiConversationToMap(key, singleConversation);
            viewModel.setUserType(singleConversation);
            viewModel.setAppNotificationSign(singleConversation);
        }
    }

    /**
     * Reuses and mutates the existing item's mCore, or makes a new Conversation, then overwrites
     * its message, target id and type; the operation time changes only for a sent time above zero,
     * so a message with sent time 0 keeps the previous value.
     */
    private Conversation getConversation(Message message, SingleConversation singleConversation) {
        Conversation core;
        if (singleConversation != null) {
            core = singleConversation.mCore;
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
