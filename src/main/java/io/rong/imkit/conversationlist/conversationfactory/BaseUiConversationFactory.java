/*
 * Contract for factories that fold one SDK Conversation into the conversation list's UI items.
 */
package io.rong.imkit.conversationlist.conversationfactory;

import io.rong.imlib.model.Conversation;

/**
 * BaseUiConversationFactory
 *
 * <p>会话列表中元素的处理工厂接口
 */
public interface BaseUiConversationFactory {

    void handleConversation(Conversation conversation);
}
