/*
 * Filters a conversation list down to work-notice entries. The parent's filtering runs first, then
 * conversations are dropped by target id and by type. The caller's list is changed in place and
 * returned.
 */
package io.rong.imkit.config;

import android.text.TextUtils;

import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imlib.model.Conversation;

import java.util.LinkedList;
import java.util.List;

public class ConversationListWorkNoticeProcessor extends DefaultConversationListProcessor {

    @Override
    public List<Conversation> filtered(List<Conversation> data) {
        super.filtered(data);
        List<Conversation> temp = new LinkedList<>();
        for (Conversation item : data) {
            String targetId = item.getTargetId();
            Conversation.ConversationType conversationType = item.getConversationType();
            // Because && binds tighter than ||, an item is dropped if its target id contains MDEP,
            // or if it equals the file transfer robot id, or if its type is neither PRIVATE nor
            // one isGathered accepts. A private chat with any other id is kept.
            if (targetId.contains("MDEP")
                    || TextUtils.equals(
                            targetId,
                            FeatureConfigManager.getInstance().getFileTransferRobotId())
                    || conversationType != Conversation.ConversationType.PRIVATE
                            && !isGathered(conversationType)) {
                temp.add(item);
            }
        }
        data.removeAll(temp);
        return data;
    }
}
