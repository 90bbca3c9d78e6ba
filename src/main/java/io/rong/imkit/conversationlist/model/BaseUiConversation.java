/*
 * Holds one conversation-list row: the Conversation and a preview Spannable built from it. The
 * constructor, onConversationUpdate and change all end in buildConversationContent. That method
 * shows a draft in place of everything else; otherwise it puts a coloured mention tag before the
 * latest message's summary from MessageProviderManager. Subclasses whose showSenderName returns
 * true also get the sender's name. That name comes from the user cache, alias first, and falls
 * back to the user info carried by the latest message.
 */
package io.rong.imkit.conversationlist.model;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import androidx.core.content.ContextCompat;

import io.rong.imkit.R;
import io.rong.imkit.conversation.messgelist.provider.MessageProviderManager;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

/**
 * One row of the conversation list: the SDK conversation (mCore) and the preview line built from
 * it (mConversationContent). A draft shows as "[草稿] text", an unread mention as "[有人@我]" before
 * the latest message's summary.
 */
public abstract class BaseUiConversation {

    protected final Context mContext;
    public Conversation mCore;
    /**
     * Rebuilt as a whole on each change and set by the constructor, so it is never null
     * afterwards.
     */
    public Spannable mConversationContent;

    public BaseUiConversation(Context context, Conversation conversation) {
        // The application context keeps a long-lived row from holding an activity.
        mContext = context.getApplicationContext();
        mCore = conversation;
        // Runs inside the super constructor before any subclass field is set, so an override of
        // showSenderName must not read subclass fields.
        buildConversationContent();
    }

    /** Takes the newer state of the same conversation. */
    public void onConversationUpdate(Conversation conversation) {
        // For the same object only the preview is rebuilt. A new object with an empty title or
        // portrait takes the old one, e.g. an update with an empty title keeps the title already
        // shown.
        if (conversation != mCore) {
            if (TextUtils.isEmpty(conversation.getConversationTitle())) {
                // The incoming conversation object is changed in place.
                conversation.setConversationTitle(mCore.getConversationTitle());
            }
            if (TextUtils.isEmpty(conversation.getPortraitUrl())) {
                conversation.setPortraitUrl(mCore.getPortraitUrl());
            }
            mCore = conversation;
        }
        buildConversationContent();
    }

    /** The conversation's latest message or draft changed in place: builds the preview again. */
    public void change() {
        buildConversationContent();
    }

    /** Whether the preview shows who sent the latest message. */
    protected boolean showSenderName() {
        return false;
    }

    protected void buildConversationContent() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        String draft = mCore.getDraft();
        // A draft replaces the whole preview, the mention tag included.
        if (!TextUtils.isEmpty(draft)) {
            builder.append(colored(mContext.getString(R.string.rc_message_content_draft),
                    R.color.rc_draft_color));
            builder.append(draft);
            mConversationContent = builder;
            return;
        }
        // The mention tag is added even when the latest message gives no summary.
        if (mCore.getUnreadMentionedCount() > 0) {
            builder.append(colored(mContext.getString(R.string.rc_message_content_mentioned),
                    R.color.rc_mentioned_color));
        }
        MessageContent content = mCore.getLatestMessage();
        if (content != null) {
            Spannable summary = MessageProviderManager.getInstance().getMessageSummary(mContext, content);
            // An empty summary adds nothing, not even the sender's name.
            if (summary != null && summary.length() > 0) {
                if (showSenderName() && !TextUtils.isEmpty(mCore.getSenderUserId())) {
                    String name = senderName(mCore.getSenderUserId());
                    if (!TextUtils.isEmpty(name)) {
                        builder.append(name).append(": ");
                    }
                }
                builder.append(summary);
            }
        }
        mConversationContent = builder;
    }

    private String senderName(String userId) {
        UserInfo userInfo = UserDataCacheManager.getInstance().getUserInfo(userId);
        if (userInfo != null) {
            // A non-empty alias wins over the name; the name returned may still be null.
            return !TextUtils.isEmpty(userInfo.getAlias()) ? userInfo.getAlias() : userInfo.getName();
        }
        MessageContent content = mCore.getLatestMessage();
        // When the cache has no entry, the name carried on the latest message's content is used.
        if (content != null && content.getUserInfo() != null) {
            return content.getUserInfo().getName();
        }
        return null;
    }

    private SpannableString colored(String text, int colorRes) {
        SpannableString span = new SpannableString(text);
        // The colour covers the whole tag, from index 0 to its length.
        span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, colorRes)), 0, text.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }
}
