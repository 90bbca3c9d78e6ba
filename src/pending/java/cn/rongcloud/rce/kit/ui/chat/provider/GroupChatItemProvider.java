/*
 * Draws one group conversation in the conversation list. newView inflates the row and caches its
 * child views in a ViewHolder. bindView fills the title, formatted time, a group-type tag, a
 * one-line preview, a send-status icon and a do-not-disturb marker. The preview is chosen in a
 * fixed order: with no draft and no mention it shows recall text or the latest content, a mention
 * gets a coloured prefix, and otherwise the draft is shown with its own coloured prefix. Previews
 * are ellipsized to the text view's width minus 60 pixels, and when the view has not been measured
 * yet that work is posted to run after layout.
 */
package cn.rongcloud.rce.kit.ui.chat.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.rongcloud.common.application.MultiDexApp;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.common.util.log.SLog;
import io.rong.imkit.message.GroupNoticeMessage;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.imenum.GroupType;
import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.ConversationProviderTag;
import io.rong.imkit.model.GroupUserInfo;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIConversation;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imkit.utils.RongDateUtils;
import io.rong.imkit.widget.SpannableTextView;
import io.rong.imkit.widget.provider.GroupConversationProvider;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.message.RecallNotificationMessage;

@ConversationProviderTag(conversationType = "group", portraitPosition = 1)
public class GroupChatItemProvider extends GroupConversationProvider {

    /**
     * Log tag passed to SLog when the preview text is empty.
     */
    protected final String TAG = "GroupChatItemProvider";

    @Override
    public View newView(Context context, ViewGroup group) {
        // Inflated without a parent; bindView relies on the ViewHolder stored as the tag here.
        View view = LayoutInflater.from(context).inflate(R.layout.rce_fragment_group_chat_provider, null);
        GroupChatItemProvider.ViewHolder holder = new GroupChatItemProvider.ViewHolder();
        holder.title = (SpannableTextView) view.findViewById(R.id.tv_user_name);
        holder.time = (TextView) view.findViewById(R.id.rc_conversation_time);
        holder.type = (TextView) view.findViewById(R.id.iv_group_type);
        holder.content = (SpannableTextView) view.findViewById(R.id.rc_conversation_content);
        holder.notificationBlockImage = (ImageView) view.findViewById(R.id.rc_conversation_msg_block);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View v, int position, final UIConversation data) {

        final GroupChatItemProvider.ViewHolder holder = (GroupChatItemProvider.ViewHolder) v.getTag();

        // Without data, only the title, time and preview are cleared; the type tag and the icons
        // keep what the recycled row last showed.
        if (data == null) {
            holder.title.setText(null);
            holder.time.setText(null);
            holder.content.setText(null);
        } else {

            holder.title.setText(data.getUIConversationTitle());
            // Formats the conversation time with RongDateUtils for the conversation list, using
            // the row's context.
            String time = RongDateUtils.getConversationListFormatDate(data.getUIConversationTime(),
                    v.getContext());
            holder.time.setText(time);

            GroupType groupType = null;
            // The extra must be null or the exact name of a GroupType constant; valueOf throws
            // IllegalArgumentException for any other string.
            String groupExtra = data.getExtra();
            if (groupExtra != null) {
                groupType = GroupType.valueOf(data.getExtra());
            }
            // A missing extra and CUSTOM both get the self-created tag style.
            if (groupType == null || groupType.equals(GroupType.CUSTOM)) {
                holder.type.setText(cn.rongcloud.contact.R.string.rce_group_tag_self);
                holder.type.setBackgroundResource(cn.rongcloud.contact.R.drawable.rce_tag_button_shape_self);
                holder.type.setTextColor(ContextCompat.getColor(holder.type.getContext(), cn.rongcloud.contact.R.color.color_tag_button_self));
                holder.type.setVisibility(View.VISIBLE);
            } else {
                holder.type.setVisibility(View.VISIBLE);
                // Each recognised type sets text, background and text colour together, so a
                // recycled row carries none of the previous style.
                if (groupType.equals(GroupType.DEPARTMENT)) {
                    holder.type.setText(cn.rongcloud.contact.R.string.rce_group_tag_department);
                    holder.type.setBackgroundResource(cn.rongcloud.contact.R.drawable.rce_tag_button_shape_depart);
                    holder.type.setTextColor(ContextCompat.getColor(holder.type.getContext(), cn.rongcloud.contact.R.color.color_tag_button_depart));
                } else if (groupType.equals(GroupType.COMPANY)) {
                    holder.type.setText(cn.rongcloud.contact.R.string.rce_group_tag_company);
                    // COMPANY shares the department shape and colour and differs only in its text.
                    holder.type.setBackgroundResource(cn.rongcloud.contact.R.drawable.rce_tag_button_shape_depart);
                    holder.type.setTextColor(ContextCompat.getColor(holder.type.getContext(), cn.rongcloud.contact.R.color.color_tag_button_depart));
                } else if (groupType.equals(GroupType.ALL)) {
                    holder.type.setText(cn.rongcloud.contact.R.string.rce_group_tag_all);
                    holder.type.setBackgroundResource(cn.rongcloud.contact.R.drawable.rce_tag_button_shape_all);
                    holder.type.setTextColor(ContextCompat.getColor(holder.type.getContext(), cn.rongcloud.contact.R.color.color_tag_button_all));
                }
            }


            // A mention is checked before a draft, so a mentioned conversation that also has a
            // draft shows the mention preview; the normal path runs only when both are absent.
            if (TextUtils.isEmpty(data.getDraft()) && !data.getMentionedFlag()) {
                // Recalled messages get a sentence naming who recalled them instead of the message
                // content.
                if (data.getMessageContent() instanceof RecallNotificationMessage) {
                    handleRecallMessage(holder, data);
                } else {
                    final SpannableStringBuilder builder = new SpannableStringBuilder();
                    CharSequence showStr;
                    if (data.getMessageContent() instanceof GroupNoticeMessage) {
                        // Group notices show the localized notice label, a colon and the notice
                        // text.
                        showStr = v.getContext().getString(R.string.rce_group_notice)
                                + ": " + ((GroupNoticeMessage) data.getMessageContent()).getContent();
                    } else {
                        showStr = data.getConversationContent();
                    }

                    // Null or empty content is logged and leaves a blank preview.
                    if (showStr != null && !TextUtils.isEmpty(showStr.toString())) {
                        // A width above 60 means the view has been measured. The text is cut to
                        // width minus 60 pixels with a trailing ellipsis, so a 500-pixel view fits
                        // the preview into 440 pixels.
                        if (holder.content.getWidth() > 60) {
                            CharSequence str = TextUtils.ellipsize(showStr, holder.content.getPaint(), holder.content.getWidth() - 60, TextUtils.TruncateAt.END);
                            builder.append(str);
                            // toString drops any spans, so the normal preview is plain text.
                            holder.content.setText(builder.toString());
                        } else {
                            final CharSequence finalShowStr = showStr;
                            // An unmeasured view gets the same work after layout via post; if it
                            // is still 60 pixels or narrower, the full text is used without
                            // ellipsizing.
                            holder.content.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (holder.content.getWidth() > 60) {
                                        CharSequence str = TextUtils.ellipsize(finalShowStr, holder.content.getPaint(), holder.content.getWidth() - 60, TextUtils.TruncateAt.END);
                                        builder.append(str);
                                    } else {
                                        builder.append(finalShowStr);
                                    }
                                    holder.content.setText(builder.toString());
                                }
                            });
                        }

                    } else {
                        SLog.e("Teams-Log", TAG, "showStr is empty");
                        holder.content.setText("");
                    }

                }
            } else if (data.getMentionedFlag()) {
                handleMentionedContent(v, holder, data);
            } else {
                handleDraftContent(v, holder, data);
            }
            ProviderTag tag = null;

            // The message provider tag decides whether this content type may show a send warning;
            // without a context or content it stays null and no icon is shown.
            if (RongContext.getInstance() != null && data.getMessageContent() != null) {
                tag = RongContext.getInstance().getMessageProviderTag(data.getMessageContent().getClass());
            }
            // A status icon is considered only while the last message is failed or sending, its
            // provider allows warnings, and the current user sent it.
            if (data.getSentStatus() != null && (data.getSentStatus() == Message.SentStatus.FAILED
                    || data.getSentStatus() == Message.SentStatus.SENDING) && tag != null && tag.showWarning()
                    && data.getConversationSenderId() != null && data.getConversationSenderId().equals(RongIM.getInstance().getCurrentUserId())) {
                // The failure bitmap is decoded only to read its width, which sets square bounds
                // for whichever icon is used, sending or failed.
                Bitmap bitmap = BitmapFactory.decodeResource(v.getResources(), io.rong.imkit.R.drawable.rc_conversation_list_msg_send_failure);
                int w = bitmap.getWidth();
                Drawable drawable = null;
                // A pending draft suppresses the icon, so the draft preview stands alone.
                if (data.getSentStatus() == Message.SentStatus.FAILED && TextUtils.isEmpty(data.getDraft())) {
                    drawable = v.getContext().getResources().getDrawable(io.rong.imkit.R.drawable.rc_conversation_list_msg_send_failure);
                } else if (data.getSentStatus() == Message.SentStatus.SENDING && TextUtils.isEmpty(data.getDraft())) {
                    drawable = v.getContext().getResources().getDrawable(io.rong.imkit.R.drawable.rc_conversation_list_msg_sending);
                }
                if (drawable != null) {
                    // Compound drawables need explicit bounds, here w by w, with a 10-pixel gap
                    // before the text.
                    drawable.setBounds(0, 0, w, w);
                    holder.content.setCompoundDrawablePadding(10);
                    holder.content.setCompoundDrawables(drawable, null, null, null);
                } else {
                    holder.content.setCompoundDrawables(null, null, null, null);
                }
            } else {
                // Icons are cleared in every other case because rows are reused.
                holder.content.setCompoundDrawables(null, null, null, null);
            }

            Conversation.ConversationNotificationStatus notificationStatus = data.getNotificationStatus();

            // The block icon shows only for DO_NOT_DISTURB; a null status hides it.
            if (notificationStatus != null && notificationStatus.equals(Conversation.ConversationNotificationStatus.DO_NOT_DISTURB))
                holder.notificationBlockImage.setVisibility(View.VISIBLE);
            else
                holder.notificationBlockImage.setVisibility(View.GONE);

        }
    }

    /**
     * Builds the recall sentence from the operator. If the current user recalled it, the admin or
     * "you recalled" text is used. For someone else in a group, the group nickname comes first,
     * then the cached user name, then the raw operator id; outside a group the nickname step is
     * skipped. When a nickname or name is available, an admin recall shows the admin text instead
     * of the name.
     */
    private void handleRecallMessage(final GroupChatItemProvider.ViewHolder holder, final UIConversation data) {
        RecallNotificationMessage recallNotificationMessage = (RecallNotificationMessage) data.getMessageContent();
        if (recallNotificationMessage == null || data == null)
            return;
        String conversationTitle;
        String id = recallNotificationMessage.getOperatorId();
        if (id != null && id.equals(RongIM.getInstance().getCurrentUserId())) {
            if (recallNotificationMessage.isAdmin()) {
                conversationTitle = MultiDexApp.getContext().getString(io.rong.imkit.R.string.rc_admin_recalled_a_message);
            } else {
                conversationTitle = MultiDexApp.getContext().getString(io.rong.imkit.R.string.rc_you_recalled_a_message);
            }
        } else {
            // Cached user info is looked up before the branch so both the group and non-group
            // paths can fall back to the name.
            UserInfo userInfo = RongUserInfoManager.getInstance().getUserInfo(recallNotificationMessage.getOperatorId());
            if (data.getConversationType() == Conversation.ConversationType.GROUP) {
                GroupUserInfo groupUserInfo = RongUserInfoManager.getInstance().getGroupUserInfo(data.getConversationTargetId(), recallNotificationMessage.getOperatorId());
                if (groupUserInfo != null && !TextUtils.isEmpty(groupUserInfo.getNickname())) {
                    if (recallNotificationMessage.isAdmin()) {
                        conversationTitle = MultiDexApp.getContext().getString(io.rong.imkit.R.string.rc_admin_recalled_a_message);
                    } else {
                        conversationTitle = groupUserInfo.getNickname() + MultiDexApp.getContext().getString(io.rong.imkit.R.string.rc_recalled_a_message);
                    }
                } else if (userInfo != null && userInfo.getName() != null) {
                    if (recallNotificationMessage.isAdmin()) {
                        conversationTitle = MultiDexApp.getContext().getString(io.rong.imkit.R.string.rc_admin_recalled_a_message);
                    } else {
                        conversationTitle = userInfo.getName() + MultiDexApp.getContext().getString(io.rong.imkit.R.string.rc_recalled_a_message);
                    }
                } else {
                    // With neither nickname nor name, the operator id is shown followed by the
                    // recalled text, whether or not an admin did the recall.
                    conversationTitle = recallNotificationMessage.getOperatorId() + MultiDexApp.getContext().getString(io.rong.imkit.R.string.rc_recalled_a_message);
                }
            } else {
                if (userInfo != null && userInfo.getName() != null) {
                    if (recallNotificationMessage.isAdmin()) {
                        conversationTitle = MultiDexApp.getContext().getString(io.rong.imkit.R.string.rc_admin_recalled_a_message);
                    } else {
                        conversationTitle = userInfo.getName() + MultiDexApp.getContext().getString(io.rong.imkit.R.string.rc_recalled_a_message);
                    }
                } else {
                    conversationTitle = recallNotificationMessage.getOperatorId() + MultiDexApp.getContext().getString(io.rong.imkit.R.string.rc_recalled_a_message);
                }

            }
        }
        holder.content.setText(conversationTitle);
    }

    /**
     * Prefixes the preview with the mentioned label and colours only that prefix. For a group
     * notice the label is joined directly to the notice label and text; other content is separated
     * from it by one space.
     */
    private void handleMentionedContent(View view, final GroupChatItemProvider.ViewHolder holder, final UIConversation data) {
        final SpannableStringBuilder builder = new SpannableStringBuilder();
        final String mentionedContentStr = view.getContext().getString(io.rong.imkit.R.string.rc_message_content_mentioned);
        CharSequence showStr;
        if (data.getMessageContent() instanceof GroupNoticeMessage) {
            showStr = mentionedContentStr + view.getContext().getString(R.string.rce_group_notice)
                    + ": " + ((GroupNoticeMessage) data.getMessageContent()).getContent();
        } else {
            showStr = mentionedContentStr + " " + data.getConversationContent();
        }
        //show mentioned content and change color
        if (holder.content.getWidth() > 60) {
            CharSequence str = TextUtils.ellipsize(showStr, holder.content.getPaint(), holder.content.getWidth() - 60, TextUtils.TruncateAt.END);
            SpannableString spannableString = new SpannableString(str);
            // The span covers the first mentionedContentStr.length() characters, which is the
            // prefix, in the mentioned colour, and the rest keeps the default colour. Unlike the
            // normal path, setText receives the builder, so the colour survives.
            spannableString.setSpan(new ForegroundColorSpan(view.getContext().getResources().getColor(io.rong.imkit.R.color.rc_mentioned_color)), 0, mentionedContentStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(spannableString);
            holder.content.setText(builder);
        } else {
            final CharSequence finalShowStr = showStr;
            // Deferred until layout for an unmeasured view; a view still 60 pixels or narrower
            // gets the full, unellipsized text with the same coloured prefix.
            holder.content.post(new Runnable() {
                @Override
                public void run() {
                    if (holder.content.getWidth() > 60) {
                        CharSequence str = TextUtils.ellipsize(finalShowStr, holder.content.getPaint(), holder.content.getWidth() - 60, TextUtils.TruncateAt.END);
                        SpannableString spannableString = new SpannableString(str);
                        spannableString.setSpan(new ForegroundColorSpan(view.getContext().getResources().getColor(io.rong.imkit.R.color.rc_mentioned_color)), 0, mentionedContentStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        builder.append(spannableString);
                    } else {
                        SpannableString spannableString = new SpannableString(finalShowStr);
                        spannableString.setSpan(new ForegroundColorSpan(view.getContext().getResources().getColor(io.rong.imkit.R.color.rc_mentioned_color)), 0, mentionedContentStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        builder.append(spannableString);
                    }
                    holder.content.setText(builder);
                }
            });
        }

    }

    /**
     * Shows the draft after the draft label and a space, colouring the label with the draft
     * colour; width handling matches the mention preview.
     */
    private void handleDraftContent(View view, final GroupChatItemProvider.ViewHolder holder, final UIConversation data) {
        final SpannableStringBuilder builder = new SpannableStringBuilder();
        final String draftStr = view.getContext().getString(io.rong.imkit.R.string.rc_message_content_draft);
        // Built once and read by the posted Runnable, which is why it is never reassigned.
        String str = draftStr + " " + data.getDraft();

        if (holder.content.getWidth() > 60) {
            CharSequence string = TextUtils.ellipsize(str, holder.content.getPaint(), holder.content.getWidth() - 60, TextUtils.TruncateAt.END);
            SpannableString spannableString = new SpannableString(string);
            spannableString.setSpan(new ForegroundColorSpan(view.getContext().getResources().getColor(io.rong.imkit.R.color.rc_draft_color)), 0, draftStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(spannableString);
            holder.content.setText(builder);
        } else {
            holder.content.post(new Runnable() {
                @Override
                public void run() {
                    if (holder.content.getWidth() > 60) {
                        CharSequence string = TextUtils.ellipsize(str, holder.content.getPaint(), holder.content.getWidth() - 60, TextUtils.TruncateAt.END);
                        SpannableString spannableString = new SpannableString(string);
                        spannableString.setSpan(new ForegroundColorSpan(view.getContext().getResources().getColor(io.rong.imkit.R.color.rc_draft_color)), 0, draftStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        builder.append(spannableString);
                    } else {

                        SpannableString spannableString = new SpannableString(str);
                        spannableString.setSpan(new ForegroundColorSpan(view.getContext().getResources().getColor(io.rong.imkit.R.color.rc_draft_color)), 0, draftStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        builder.append(spannableString);
                    }
                    holder.content.setText(builder);
                }
            });
        }
    }

    /**
     * Child views found once in newView and reused on every bind of the row.
     */
    class ViewHolder {
        SpannableTextView title;

        TextView time;

        TextView type;

        SpannableTextView content;

        ImageView notificationBlockImage;


    }
}
