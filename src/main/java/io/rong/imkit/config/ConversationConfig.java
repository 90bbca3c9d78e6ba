package io.rong.imkit.config;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

import io.rong.imkit.conversation.extension.component.moreaction.IClickActions;
import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Settings of the conversation screen: the message rows, the multi-select actions, read receipts and clicks. */
public class ConversationConfig {

    /** Whether the media picker also lists videos. */
    public boolean rc_media_selector_contain_video = true;

    private final List<BaseMessageItemProvider<? extends MessageContent>> messageProviders = new ArrayList<>();
    private final List<IClickActions> moreClickActions = new ArrayList<>();
    private ConversationClickListener conversationClickListener;
    private Conversation.ConversationType[] readReceiptConversationTypes = new Conversation.ConversationType[0];
    private boolean enableReadReceiptGroup = true;
    private int enableReadReceiptGroupMemberSize = 500;
    private boolean showJobTag;
    private boolean showNewMessageBar;
    private boolean showHistoryMessageBar;

    /**
     * Adds a row provider for a message type. A provider registered later for the same content class goes
     * before the earlier one, so the app's providers win over the kit's.
     */
    public void addMessageProvider(BaseMessageItemProvider<? extends MessageContent> provider) {
        if (provider != null) {
            messageProviders.add(0, provider);
        }
    }

    public List<BaseMessageItemProvider<? extends MessageContent>> getMessageListProvider() {
        return messageProviders;
    }

    /** The provider whose rows show this content, or null. */
    public BaseMessageItemProvider<? extends MessageContent> getMessageProvider(MessageContent content) {
        for (BaseMessageItemProvider<? extends MessageContent> provider : messageProviders) {
            if (provider.isSummaryType(content)) {
                return provider;
            }
        }
        return null;
    }

    /** The one-line text of the content shown in the conversation list and notifications. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Spannable getMessageSummary(Context context, MessageContent content) {
        if (content == null) {
            return new SpannableString("");
        }
        BaseMessageItemProvider provider = getMessageProvider(content);
        if (provider != null) {
            Spannable summary = provider.getSummarySpannable(context, content);
            if (summary != null) {
                return summary;
            }
        }
        return new SpannableString("");
    }

    public void addMoreClickAction(int index, IClickActions action) {
        if (action == null || moreClickActions.contains(action)) {
            return;
        }
        moreClickActions.add(Math.min(Math.max(index, 0), moreClickActions.size()), action);
    }

    public List<IClickActions> getMoreClickActions() {
        return moreClickActions;
    }

    public ConversationClickListener getConversationClickListener() {
        return conversationClickListener;
    }

    public void setConversationClickListener(ConversationClickListener conversationClickListener) {
        this.conversationClickListener = conversationClickListener;
    }

    public void setReadReceiptConversationTypes(Conversation.ConversationType[] types) {
        readReceiptConversationTypes = types == null ? new Conversation.ConversationType[0] : types.clone();
    }

    /** Whether messages of this conversation type carry read receipts. */
    public boolean isShowReadReceipt(Conversation.ConversationType type) {
        return Arrays.asList(readReceiptConversationTypes).contains(type);
    }

    /**
     * Whether messages of the conversation ask for read receipts: its type carries them and, for a group,
     * group receipts are on and the group (memberCount members, 0 when unknown) is not too large.
     */
    public boolean isShowReadReceiptRequest(Conversation.ConversationType type, int memberCount) {
        if (!isShowReadReceipt(type)) {
            return false;
        }
        return type != Conversation.ConversationType.GROUP
                || enableReadReceiptGroup && memberCount <= enableReadReceiptGroupMemberSize;
    }

    public boolean isEnableReadReceiptGroup() {
        return enableReadReceiptGroup;
    }

    public void setEnableReadReceiptGroup(boolean enableReadReceiptGroup) {
        this.enableReadReceiptGroup = enableReadReceiptGroup;
    }

    /** Groups with more members than this get no read receipts. */
    public int getEnableReadReceiptGroupMemberSize() {
        return enableReadReceiptGroupMemberSize;
    }

    public void setEnableReadReceiptGroupMemberSize(int enableReadReceiptGroupMemberSize) {
        this.enableReadReceiptGroupMemberSize = enableReadReceiptGroupMemberSize;
    }

    /** Whether senders' job tags are shown over their messages. */
    public boolean isShowJobTag() {
        return showJobTag;
    }

    public void setShowJobTag(boolean showJobTag) {
        this.showJobTag = showJobTag;
    }

    /** Whether a bar tells of new messages that arrived below the visible part of the list. */
    public boolean isShowNewMessageBar() {
        return showNewMessageBar;
    }

    public void setShowNewMessageBar(boolean showNewMessageBar) {
        this.showNewMessageBar = showNewMessageBar;
    }

    /** Whether a bar on opening tells how many unread messages lie above. */
    public boolean isShowHistoryMessageBar() {
        return showHistoryMessageBar;
    }

    public void setShowHistoryMessageBar(boolean showHistoryMessageBar) {
        this.showHistoryMessageBar = showHistoryMessageBar;
    }
}
