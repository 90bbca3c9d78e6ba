/*
 * Callbacks for a conversation list's total unread count and per-tag unread counts.
 */
package cn.rongcloud.rce.kit.ui.chat;

import io.rong.imkit.conversationlist.model.BaseUiConversation;

public interface IUnreadMessageListener {
    void onAllCountChanged(int unreadCount);

    void onCountChanged(BaseUiConversation.MessageDirectTag tag, int unreadCount);
}
