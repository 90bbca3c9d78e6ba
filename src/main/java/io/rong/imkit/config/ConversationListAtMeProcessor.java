/*
 * Narrows a conversation list to conversations with unread mentions by running the parent's
 * filtering and then dropping any conversation whose unread mentioned count is zero.
 */
package io.rong.imkit.config;

import io.rong.imlib.model.Conversation;

import java.util.LinkedList;
import java.util.List;

public class ConversationListAtMeProcessor extends DefaultConversationListProcessor {

    @Override
    public List<Conversation> filtered(List<Conversation> data) {
        super.filtered(data);
        List<Conversation> temp = new LinkedList<>();
        for (Conversation item : data) {
            if (item.getUnreadMentionedCount() == 0) {
                temp.add(item);
            }
        }
        // Matches are collected during the loop and removed afterwards, because removing from the
        // list while iterating it would throw. The caller's list is changed and returned.
        data.removeAll(temp);
        return data;
    }
}
