/*
 * Static checks on messages, built around the MessageTag annotation of their content type. One
 * check recognises the group member resign notification by its object name. The other decides
 * whether a message can be skipped.
 */
package io.rong.imkit.conversation;

import android.text.TextUtils;

import io.rong.imkit.message.GroupMemResignNotifyMessage;
import io.rong.imkit.message.GroupNotifyMessage;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

public class MessageUtils {

    private static final String TAG = "MessageUtils";

    /**
     * Compares the message's object name with the value in GroupMemResignNotifyMessage's
     * MessageTag. A null message yields false.
     */
    public static boolean isSKGrpMemResign(Message message) {
        if(message == null) return false;
        return TextUtils.equals(
                GroupMemResignNotifyMessage.class.getAnnotation(MessageTag.class).value(),
                message.getObjectName());
    }

    /** 判断是否为不需要处理的消息 */
    public static boolean isNotNeedDealMessage(Message message) {
        // A null message or null content counts as needing handling, so the caller gets false
        // rather than a skip.
        if (message == null || message.getContent() == null) {
            return false;
        }

        MessageContent messageContent = message.getContent();
        MessageTag tag = messageContent.getClass().getAnnotation(MessageTag.class);
        // Content classes without a MessageTag, or whose tag flag is 0 or 16, are skipped
        // outright.
        if (tag == null || tag.flag() == 0 || tag.flag() == 16) {
            return true;
        }

        // A group notification is skipped only when its action is a dismissal. Any other action
        // returns false before the resign check is reached.
        if (messageContent instanceof GroupNotifyMessage) {
            GroupNotifyMessage groupNotifyMessage = (GroupNotifyMessage) messageContent;
            return groupNotifyMessage.getActionType()
                    == GroupNotifyMessage.GroupActionType.ACTION_DISMISS;
        }

        if (messageContent instanceof GroupMemResignNotifyMessage) {
            return true;
        }
        return false;
    }
}
