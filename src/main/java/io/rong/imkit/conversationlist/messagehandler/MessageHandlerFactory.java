/*
 * Chooses the handler for a Message (gathered, group or single) from the view model's data filter
 * and the message's conversation type.
 */
package io.rong.imkit.conversationlist.messagehandler;

import io.rong.imkit.conversationlist.viewmodel.ConversationListViewModel;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.ConversationIdentifier;
import io.rong.imlib.model.Message;

/**
 * 消息处理器工厂
 *
 * <p>单聊、群聊以及归集会话列表项由该工厂类通过消息创建相关会话，并根据条件确定是否加入到会话列表数据源中
 */
public class MessageHandlerFactory {

    private final ConversationListViewModel viewModel;

    public MessageHandlerFactory(ConversationListViewModel viewModel) {
        this.viewModel = viewModel;
    }

    public MessageHandler createHandler(Message message) {
        boolean isGathered;
        String targetId = message.getTargetId();
        ConversationIdentifier conversationIdentifier =
                new ConversationIdentifier(message.getConversationType(), targetId);
        // The gathered check wins over the type check, so a gathered group message goes to the
        // gathered handler; every non-group, non-gathered type falls through to the single
        // handler.
        isGathered = viewModel.mDataFilter.isGathered(conversationIdentifier);
        if (isGathered) {
            return new GatheredConversationHandler(viewModel, targetId, true);
        } else if (Conversation.ConversationType.GROUP.equals(message.getConversationType())) {
            return new GroupConversationHandler(viewModel, targetId, false);
        } else{
            return new SingleConversationHandler(viewModel, targetId, false);
        }
    }
}
