/*
 * Claims conversation-list rows whose conversation type is APP_PUBLIC_SERVICE or PUBLIC_SERVICE,
 * leaving layout and binding to the inherited base provider; other types are left to other
 * providers.
 */
package cn.rongcloud.rce.kit.ui.chat.provider;

import io.rong.imkit.conversationlist.model.BaseUiConversation;
import io.rong.imkit.conversationlist.provider.BaseConversationProvider;
import io.rong.imlib.model.Conversation;

public class RceGatherChatItemProvider extends BaseConversationProvider {
    @Override
    public boolean isItemViewType(BaseUiConversation data) {
        return Conversation.ConversationType.APP_PUBLIC_SERVICE.equals(data.mCore.getConversationType()) ||
                Conversation.ConversationType.PUBLIC_SERVICE.equals(data.mCore.getConversationType());
    }
}
