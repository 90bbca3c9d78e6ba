/*
 * Picks which factory folds a given Conversation into the conversation list, based on the view
 * model's data filter and on the conversation type.
 */
package io.rong.imkit.conversationlist.conversationfactory;

import io.rong.imkit.conversationlist.viewmodel.ConversationListViewModel;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.ConversationIdentifier;

public class BaseUiConversationFactoryImpl {

    public static BaseUiConversationFactory getFactory(
            Conversation conversation, ConversationListViewModel viewModel) {
        boolean isGathered;
        String targetId = conversation.getTargetId();
        ConversationIdentifier conversationIdentifier =
                new ConversationIdentifier(conversation.getConversationType(), targetId);
        isGathered = viewModel.mDataFilter.isGathered(conversationIdentifier);
        // The gathered check runs first, so a gathered group gets the gathered factory; every
        // other non-group type, such as private or system, falls through to the single factory.
        if (isGathered) {
            return new GatheredConversationFactory(viewModel, targetId, true);
        } else if (Conversation.ConversationType.GROUP.equals(conversation.getConversationType())) {
            return new GroupConversationFactory(viewModel, targetId, false);
        } else {
            return new SingleConversationFactory(viewModel, targetId, false);
        }
    }
}
