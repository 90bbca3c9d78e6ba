/*
 * Applies one incoming Message to the gathered list item for its conversation type and target. The
 * item is found by key in the view model's map, then in its list; if it is missing, it is built
 * from a fresh Conversation, appended to the list and cached. getConversation writes the message
 * into the Conversation, the item is updated and marked changed, and both paths end in
 * sortAndRefreshAllConversation.
 */
package io.rong.imkit.conversationlist.messagehandler;

import io.rong.imkit.conversationlist.model.BaseUiConversation;
import io.rong.imkit.conversationlist.model.GatheredConversation;
import io.rong.imkit.conversationlist.viewmodel.ConversationListViewModel;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

/** 归集型会话处理器 处理逻辑：若从 map 和 list 中均未获取到对应的归集型会话，则创建，并添加到 list 和 map 中 */
public class GatheredConversationHandler implements MessageHandler {
    private final ConversationListViewModel viewModel;
    private final String targetId;
    private final boolean isGathered;

    public GatheredConversationHandler(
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
        GatheredConversation gatheredConversation;
        if (baseUiConversation != null) {
            gatheredConversation = (GatheredConversation) baseUiConversation;
            // getConversation mutates the existing item's own mCore in place, and that same object
            // is then passed back to onConversationUpdate.
            gatheredConversation.onConversationUpdate(
                    getConversation(message, gatheredConversation));
            gatheredConversation.change();
            viewModel.sortAndRefreshAllConversation(gatheredConversation, targetId);
        } else {
            Conversation core = getConversation(message, null);
            gatheredConversation =
                    new GatheredConversation(
                            viewModel.getApplication().getApplicationContext(), core);
            gatheredConversation.change();
            viewModel.mUiConversationList.add(gatheredConversation);
            viewModel.cacheBaseUiConversationToMap(key, gatheredConversation);
            viewModel.sortAndRefreshAllConversation(gatheredConversation, targetId);
        }
    }

    /**
     * Returns the given item's mCore, or a new Conversation when the item is null, after
     * overwriting its message, target id and conversation type.
     */
    private Conversation getConversation(Message message, GatheredConversation gatheredConversation) {
        Conversation core;
        if (gatheredConversation != null) {
            core = gatheredConversation.mCore;
        } else {
            core = new Conversation();
        }
        core.setMessage(message);
        core.setTargetId(targetId);
        core.setConversationType(message.getConversationType());
        // A sent time of zero or less keeps the old operation time; for example, a message with
        // sent time 0 leaves an existing item's operation time unchanged.
        if (message.getSentTime() > 0) {
            core.setOperationTime(message.getSentTime());
        }
        return core;
    }
}
