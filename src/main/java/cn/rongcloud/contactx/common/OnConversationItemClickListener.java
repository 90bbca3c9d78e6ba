/*
 * Callback for a tapped conversation item, with its target id, conversation type and title.
 */
package cn.rongcloud.contactx.common;

import io.rong.imlib.model.Conversation;

public interface OnConversationItemClickListener {
    void onConversationItemClick(String targetId, Conversation.ConversationType conversationType, String title);
}
