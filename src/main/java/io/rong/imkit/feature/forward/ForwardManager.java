package io.rong.imkit.feature.forward;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import io.rong.imkit.IMCenter;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.MessageTag;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.FileMessage;
import io.rong.message.MediaMessageContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Forwards messages to another conversation: one by one (index 0), each content sent again, or
 * combined (index 1) into one CombineMessage whose page holds them all. filterMessagesList picks
 * the selected messages that may be forwarded; the ones it had to leave out are kept until the
 * next call (getDisAllowedforwardMessagesList).
 */
public class ForwardManager {

    /** Forward each message on its own. */
    public static final int INDEX_STEP = 0;
    /** Forward the messages as one combined record. */
    public static final int INDEX_COMBINE = 1;

    /** How many "name: summary" lines the combined record's row shows. */
    private static final int SUMMARY_LINES = 4;

    /** The kinds of message that can be forwarded. */
    private static final Set<String> FORWARDABLE = new HashSet<>(Arrays.asList(
            "RC:TxtMsg", "RC:ImgMsg", "RC:GIFMsg", "RC:FileMsg", "RC:SightMsg", "RC:ImgTextMsg", "RC:LBSMsg",
            "RC:CardMsg", "RC:CombineMsg", "RC:PSImgTxtMsg", "RC:PSMultiImgTxtMsg", "RCE:ReferenceMsg",
            "RCE:GrpNoticeNtfy", "SK:RichTextMsg", "SK:Markdown", "SK:OgUrlMsg", "SK:QWorkSession",
            "SK:EmotionMsg", "SK:PSImgTxtMsg", "SK:RefContent", "SK:WORK_NOTICE"));

    private static final List<Message> disAllowedMessages = new ArrayList<>();

    private static class Holder {
        private static final ForwardManager INSTANCE = new ForwardManager();
    }

    public static ForwardManager getInstance() {
        return Holder.INSTANCE;
    }

    private ForwardManager() {
    }

    /** Whether a message of the object name may be forwarded. */
    public static boolean allowForwardForStep(String objectName) {
        return objectName != null && FORWARDABLE.contains(objectName);
    }

    /**
     * The messages of the selection that may be forwarded, oldest first. Failed, cancelled and
     * burn-after-reading messages, kinds that can't be forwarded and files not uploaded are left
     * out and kept in the disallowed list.
     */
    public static List<Message> filterMessagesList(Context context, List<Message> messages, int index) {
        disAllowedMessages.clear();
        List<Message> allowed = new ArrayList<>();
        if (messages == null) {
            return allowed;
        }
        List<Message> sorted = new ArrayList<>(messages);
        Collections.sort(sorted, (a, b) -> Long.compare(a.getSentTime(), b.getSentTime()));
        for (Message message : sorted) {
            if (message == null) {
                continue;
            }
            if (isForwardable(message)) {
                allowed.add(message);
            } else {
                disAllowedMessages.add(message);
            }
        }
        return allowed;
    }

    private static boolean isForwardable(Message message) {
        MessageContent content = message.getContent();
        if (content == null || content.isDestruct()) {
            return false;
        }
        Message.SentStatus status = message.getSentStatus();
        if (status == Message.SentStatus.FAILED || status == Message.SentStatus.CANCELED) {
            return false;
        }
        if (content instanceof FileMessage && ((FileMessage) content).getFileUrl() == null) {
            return false;
        }
        MessageTag tag = content.getClass().getAnnotation(MessageTag.class);
        return tag != null && allowForwardForStep(tag.value());
    }

    /** What the last filterMessagesList had to leave out. */
    public static List<Message> getDisAllowedforwardMessagesList() {
        return disAllowedMessages;
    }

    /** Sends the messages to the conversation: one by one (index 0) or as one combined record. */
    public void forwardMessages(int index, String targetId, Conversation.ConversationType conversationType,
                                List<Message> messages) {
        if (TextUtils.isEmpty(targetId) || conversationType == null || messages == null || messages.isEmpty()) {
            return;
        }
        if (index == INDEX_COMBINE) {
            forwardCombined(targetId, conversationType, messages);
            return;
        }
        for (Message message : messages) {
            MessageContent content = message.getContent();
            if (content == null) {
                continue;
            }
            // The copy goes out as the current user's own message: without the original sender's
            // info and without the original mentions.
            content.setUserInfo(null);
            content.setMentionedInfo(null);
            Message copy = Message.obtain(targetId, conversationType, content);
            if (content instanceof MediaMessageContent && ((MediaMessageContent) content).getMediaUrl() == null) {
                IMCenter.getInstance().sendMediaMessage(copy, null, null, (IRongCallback.ISendMediaMessageCallback) null);
            } else {
                IMCenter.getInstance().sendMessage(copy, null, null, (IRongCallback.ISendMessageCallback) null);
            }
        }
    }

    private void forwardCombined(String targetId, Conversation.ConversationType conversationType,
                                 List<Message> messages) {
        CombineMessageUtils utils = CombineMessageUtils.getInstance();
        Uri page = utils.getUrlFromMessageList(messages);
        if (page == null) {
            return;
        }
        CombineMessage combine = CombineMessage.obtain(page);
        Message first = messages.get(0);
        combine.setConversationType(first.getConversationType());
        List<String> names = new ArrayList<>();
        List<String> summaries = new ArrayList<>();
        Context context = IMCenter.getInstance().getContext();
        if (first.getConversationType() == Conversation.ConversationType.PRIVATE) {
            // A private chat's record is named after both sides.
            String me = RongIMClient.getInstance().getCurrentUserId();
            for (Message message : messages) {
                String name = utils.senderName(message);
                if (!names.contains(name)) {
                    names.add(name);
                }
            }
            if (names.size() == 1 && me != null && !TextUtils.equals(me, first.getTargetId())) {
                Message other = Message.obtain(first.getTargetId(), first.getConversationType(), first.getContent());
                other.setSenderUserId(TextUtils.equals(first.getSenderUserId(), me) ? first.getTargetId() : me);
                names.add(utils.senderName(other));
            }
        }
        for (int i = 0; i < messages.size() && i < SUMMARY_LINES; i++) {
            Message message = messages.get(i);
            summaries.add(utils.senderName(message) + ": " + utils.summary(context, message.getContent()));
        }
        combine.setNameList(names);
        combine.setSummaryList(summaries);
        Message message = Message.obtain(targetId, conversationType, combine);
        IMCenter.getInstance().sendMediaMessage(message, null, null, (IRongCallback.ISendMediaMessageCallback) null);
    }
}
