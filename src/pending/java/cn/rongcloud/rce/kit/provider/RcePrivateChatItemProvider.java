/*
 * Renders one row of the private-conversation list. newView inflates the row and caches its child
 * views in a ViewHolder stored as the view tag, and bindView casts that tag back, so it needs a
 * view made by newView. bindView first sets the two app reminder badges, then builds the summary
 * from a mention, a draft or the plain content. When the latest message's provider tag shows read
 * state, bindView may replace that summary with an approval text, a read or unread prefix, or a
 * work-notice label, and it sets the send-status and do-not-disturb icons. getTitle and
 * getPortraitUri resolve a user id through RongUserInfoManager.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.provider.model.WorkNoticeConst;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.message.WorkNoticeContentMessage;
import com.google.gson.Gson;

import io.rong.common.RLog;
import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.AppNotificationInfo;
import io.rong.imkit.model.AppNotificationStatus;
import io.rong.imkit.model.ConversationProviderTag;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIConversation;
import io.rong.imkit.resend.ResendManager;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imkit.utils.RongDateUtils;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.message.TextMessage;

import java.util.List;

/**
 * 单聊回话列表展示
 */
@ConversationProviderTag(conversationType = "private", portraitPosition = 1)
public class RcePrivateChatItemProvider implements IContainerItemProvider.ConversationProvider<UIConversation> { // 单聊回话列表界面展示的provider

    /**
     * Log tag used when the rc_read_receipt boolean resource cannot be found.
     */
    private static final String TAG = "PrivateConversationProvider";

    @Override
    public View newView(Context context, ViewGroup group) {
        // Inflating with a null parent means the root's layout_ attributes take effect only once
        // the list attaches the row.
        View result = LayoutInflater.from(context)
                .inflate(R.layout.rce_fragment_private_chat_provider, null);
        // The holder saves repeated findViewById calls, because bindView reads every child view
        // through it.
        RcePrivateChatItemProvider.ViewHolder holder = new RcePrivateChatItemProvider.ViewHolder();
        holder.title = (TextView) result.findViewById(io.rong.imkit.R.id.rc_conversation_title);
        holder.time = (TextView) result.findViewById(io.rong.imkit.R.id.rc_conversation_time);
        holder.content = (TextView) result.findViewById(io.rong.imkit.R.id.rc_conversation_content);
        holder.notificationBlockImage = (ImageView) result.findViewById(io.rong.imkit.R.id.rc_conversation_msg_block);
        // These two badges are hidden or shown only by dealAppUpdateNotice.
        holder.flRemindOkr = (FrameLayout) result.findViewById(R.id.fl_okr);
        holder.flRemindWeekly = (FrameLayout) result.findViewById(R.id.fl_weekly);
        result.setTag(holder);

        return result;
    }

    /**
     * 处理@的消息
     *
     * @param holder
     * @param view
     * @param data
     */
    private void handleMentionedContent(RcePrivateChatItemProvider.ViewHolder holder, View view, UIConversation data) { // 处理@的消息
        SpannableStringBuilder builder = new SpannableStringBuilder();
        String prefix = view.getContext().getString(io.rong.imkit.R.string.rc_message_content_mentioned);
        // The text is shortened to fit the content width minus 60 px; for example, a width of 300
        // allows 240 px of text. A width of 60 or less, such as 0 before the first layout, takes
        // the unshortened branch.
        if (holder.content.getWidth() > 60) { // 仅当展示控件content的宽度大于60时截断@内容
            CharSequence ellipsizeStr = TextUtils.ellipsize(
                    prefix + " " + data.getConversationContent(), holder.content.getPaint(),
                    holder.content.getWidth() - 60, TextUtils.TruncateAt.END);

            SpannableString spannableString = new SpannableString(ellipsizeStr);

            // The colour span must not end past the shortened text, since setSpan rejects an end
            // beyond the length; a 4-character prefix shortened to a 1-character ellipsis gets a
            // span of 0..1.
            int length = prefix.length();
            if (length > ellipsizeStr.length()) {
                length = ellipsizeStr.length();
            }
            spannableString.setSpan(
                    new ForegroundColorSpan(view.getContext().getResources()
                            .getColor(io.rong.imkit.R.color.rc_mentioned_color)), 0, length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            builder.append(spannableString);
            holder.content.setText(builder);
        } else { // 宽度不足时不做截断
            // The full string is set as is, and the TextView's own layout handles any overflow.
            String content = prefix + " " + data.getConversationContent();
            SpannableString spannableString = new SpannableString(content);
            spannableString.setSpan(
                    new ForegroundColorSpan(view.getContext().getResources()
                            .getColor(io.rong.imkit.R.color.rc_mentioned_color)), 0,
                    prefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(spannableString);
            holder.content.setText(builder);
        }
    }

    /**
     * 处理回话草稿
     *
     * @param holder
     * @param view
     * @param data
     */
    private void handleDraftContent(RcePrivateChatItemProvider.ViewHolder holder, View view, UIConversation data) { // 处理回话草稿
        SpannableStringBuilder builder = new SpannableStringBuilder();// 构建回话内容
        String prefix = view.getContext().getString(io.rong.imkit.R.string.rc_message_content_draft); // 取草稿前缀
        // This uses the same 60 px reserve and prefix-clamping scheme as the mention summary, but
        // with the draft colour and the draft text.
        if (holder.content.getWidth() > 60) {
            CharSequence ellipsizeStr = TextUtils.ellipsize(prefix + " " + data.getDraft(),
                    holder.content.getPaint(), holder.content.getWidth() - 60,
                    TextUtils.TruncateAt.END);
            SpannableString spannableString = new SpannableString(ellipsizeStr);

            // This clamps the span end to the shortened length so setSpan stays in range.
            int length = prefix.length();
            if (length > ellipsizeStr.length()) {
                length = ellipsizeStr.length();
            }
            spannableString.setSpan(
                    new ForegroundColorSpan(view.getContext().getResources()
                            .getColor(io.rong.imkit.R.color.rc_draft_color)), 0, length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 为草稿前缀设置颜色

            builder.append(spannableString);
            holder.content.setText(builder);
        } else {
            String content = prefix + " " + data.getDraft();
            SpannableString spannableString = new SpannableString(content);
            spannableString.setSpan(
                    new ForegroundColorSpan(view.getContext().getResources()
                            .getColor(io.rong.imkit.R.color.rc_draft_color)), 0, prefix.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  // 为草稿前缀设置颜色
            builder.append(spannableString);
            holder.content.setText(builder);
        }
    }

    /**
     * 处理普通content消息(非草稿/非@)
     *
     * @param holder
     * @param data
     */
    private void handleCommonContent(RcePrivateChatItemProvider.ViewHolder holder, UIConversation data) { // 处理常规内容
        // The content may be null; the else branch then sets null, which blanks the summary.
        Spannable spannable = data.getConversationContent();
        if (holder.content.getWidth() > 60 && spannable != null) { // 控件宽度大于60且content不为空时
            CharSequence ellipsizeStr = TextUtils
                    .ellipsize(spannable, holder.content.getPaint(),
                            holder.content.getWidth() - 60, TextUtils.TruncateAt.END);

            // BufferType.SPANNABLE keeps the spans that the shortened text carries over from the
            // original content.
            holder.content.setText(ellipsizeStr, TextView.BufferType.SPANNABLE);
        } else {
            holder.content.setText(spannable); // 将消息的展示内容显示在content控件中
        }
    }

    @Override
    public void bindView(View v, int position, UIConversation data) { // 绑定消息至UI控件
        RcePrivateChatItemProvider.ViewHolder holder = (RcePrivateChatItemProvider.ViewHolder) v.getTag();// 获取页面控件
        // This runs before the null check, so the reminder badges are reset even for a null item.
        this.dealAppUpdateNotice(holder, data);
        if (data == null) { // 上传参数为空时,会将页面控件重置
            holder.title.setText((String) null);
            holder.time.setText((String) null);
            holder.content.setText((String) null);
        } else { // 上传参数不为空时
            holder.title.setText(data.getUIConversationTitle()); // 会话界面标题

            String time = RongDateUtils.getConversationListFormatDate(data.getUIConversationTime(), v.getContext());
            holder.time.setText(time); // 回话创建的时间

            // A mention takes priority over a draft: when both are present, the mention branch
            // runs, and the plain branch runs only when neither is present.
            if (TextUtils.isEmpty(data.getDraft()) && !data.getMentionedFlag()) { // 若不存在草稿,且不存在@的需求
                boolean readReceipt = false;
                try {
                    readReceipt = v.getResources()
                            .getBoolean(io.rong.imkit.R.bool.rc_read_receipt); // 是否配置已读未读
                } catch (Resources.NotFoundException e) {
                    RLog.e(TAG,
                            "rc_read_receipt not configure in rc_config.xml");
                    e.printStackTrace();
                }

                this.handleCommonContent(holder, data); // 处理常规类型回话
            } else if (data.getMentionedFlag()) { // 处理@的回话
                /**
                 * 当前会话是否有@消息
                 */
                this.handleMentionedContent(holder, v, data); // 当前消息被@时
            } else { // 仅存在草稿
                this.handleDraftContent(holder, v, data); // 处理回话草稿
            }

            /**
             * 最新消息类型对应的 ProviderTag
             */
            ProviderTag tag = null;

            // The tag is looked up by the class of the latest message content. If there is no
            // content or no RongContext, tag stays null. Without a tag that shows read state,
            // everything below is skipped and the status icon and the block icon are cleared.
            if (RongContext.getInstance() != null && data.getMessageContent() != null) {
                tag = RongContext.getInstance().getMessageProviderTag(data.getMessageContent().getClass());
            }
            if (tag != null && tag.showReadState()) {  // tag不为空且显示已读状态
                // For a message class whose MessageTag value is "RCE:ApprovalMsg", the summary is
                // replaced by the approval prefix string plus the content, parsed as HTML; this
                // discards any colour spans set by the builders above.
                if (!TextUtils.isEmpty(tag.messageContent().getAnnotation(MessageTag.class).value()) && "RCE:ApprovalMsg".equals(tag.messageContent().getAnnotation(MessageTag.class).value())) {
                    holder.content.setText(Html.fromHtml(v.getContext().getString(R.string.rce_approval_prefix) + data.getConversationContent()));
                }
                // The status icon is shown only for the current user's own latest message that is
                // FAILED or SENDING, whose provider allows warnings, and that has no draft; every
                // other case clears the icon, so a recycled row keeps no stale icon.
                if (data.getSentStatus() != null && (data.getSentStatus() == Message.SentStatus.FAILED
                        || data.getSentStatus() == Message.SentStatus.SENDING) && tag != null && tag.showWarning()
                        && data.getConversationSenderId() != null
                        && data.getConversationSenderId().equals(RongIM.getInstance().getCurrentUserId())
                        && TextUtils.isEmpty(data.getDraft())) {
                    // The failure bitmap's pixel width sets both the width and the height of the
                    // square icon bounds.
                    int width = BitmapFactory.decodeResource(v.getResources(),
                            io.rong.imkit.R.drawable.rc_conversation_list_msg_send_failure).getWidth();
                    Drawable drawable = null;

                    if (data.getSentStatus() == Message.SentStatus.FAILED
                            && TextUtils.isEmpty(data.getDraft())) {
                        // A failed message that ResendManager still plans to resend shows the
                        // sending icon instead of the failure icon.
                        if (ResendManager.getInstance()
                                .needResend(data.getLatestMessageId())) {
                            drawable = v.getContext().getResources()
                                    .getDrawable(R.drawable.rc_conversation_list_msg_sending);
                        } else {
                            drawable = v.getContext().getResources()
                                    .getDrawable(R.drawable.rc_conversation_list_msg_send_failure);
                        }
                    } else if (data.getSentStatus() == Message.SentStatus.SENDING
                            && TextUtils.isEmpty(data.getDraft())) {
                        drawable = v.getContext().getResources()
                                .getDrawable(R.drawable.rc_conversation_list_msg_sending);
                    }

                    if (drawable != null) {
                        // setCompoundDrawables draws with the bounds already set on the drawable,
                        // so the bounds must be set first.
                        drawable.setBounds(0, 0, width, width);
                        holder.content.setCompoundDrawablePadding(10);
                        holder.content.setCompoundDrawables(drawable,
                                null, null, null);
                    }
                } else {
                    holder.content.setCompoundDrawables(null, null, null, null);
                }

                Conversation.ConversationNotificationStatus status /* 通知级别 */ = data.getNotificationStatus();
                if (status != null && status.equals(Conversation.ConversationNotificationStatus.DO_NOT_DISTURB)) { // 若通知级别为免打扰时
                    holder.notificationBlockImage.setVisibility(View.VISIBLE);
                } else {
                    holder.notificationBlockImage.setVisibility(View.GONE);
                }

                // For the current user's own SENT or READ message with no draft or mention, the
                // summary is rebuilt with a read or unread prefix, which overwrites any approval
                // text set above.
                if (TextUtils.isEmpty(data.getDraft())
                        && !data.getMentionedFlag() && data.getConversationSenderId() != null && data.getConversationSenderId().equals(IMTask.IMKitApi.getCurrentUserId())
                        && (Message.SentStatus.SENT.equals(data.getSentStatus()) || Message.SentStatus.READ.equals(data.getSentStatus()))) { // 自己发送且已发送或已读的消息
                    // Rows whose target is the file-transfer robot keep their earlier summary.
                    if (!data.getConversationTargetId().equals(FeatureConfigManager.getInstance().getFileTransferRobotId())) {
                        if (data.getSentStatus() == Message.SentStatus.READ) { // 此消息是否已读
                            this.handleReadContent(v, holder, data.getConversationContent()); // 将消息详情内容封装后设置至text控件中
                        } else {
                            this.handleUnreadContent(v, holder, data.getConversationContent(), data.getDraft());
                        }
                    }
                }

                // Only a row whose title is exactly "worknotice" gets its summary replaced by the
                // WorkNoticeConst.transfer label.
                if (TextUtils.equals(data.getUIConversationTitle(), "worknotice")) {

                    if (data.getMessageContent() instanceof TextMessage) {
                        String extra = ((TextMessage) data.getMessageContent()).getExtra();
                        if (!TextUtils.isEmpty(extra)) {
                            // The extra JSON is mapped onto Extra, and only its typeId feeds the
                            // label.
                            String typeId = (new Gson()).fromJson(extra, RcePrivateChatItemProvider.Extra.class).typeId;
                            holder.content.setText(WorkNoticeConst.transfer(typeId));
                        }
                    } else if (data.getMessageContent() instanceof WorkNoticeContentMessage) {
                        WorkNoticeContentMessage content = (WorkNoticeContentMessage) data.getMessageContent();
                        holder.content.setText(WorkNoticeConst.transfer(content.getTitle()));
                    }
                }
            } else {
                // Without a tag that shows read state, both icons are cleared so a recycled row
                // keeps nothing from an earlier bind.
                holder.content.setCompoundDrawables(null, null, null, null);
                holder.notificationBlockImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both badges are hidden first so a recycled row never keeps a stale badge. Then, only for
     * user type 0 or 1, each entry signed "okr" or "weekly" with UNREAD status shows its badge.
     * With duplicate entries, any unread one shows the badge, and a later non-unread entry does
     * not hide it again.
     */
    private void dealAppUpdateNotice(RcePrivateChatItemProvider.ViewHolder holder, UIConversation data) {
        holder.flRemindOkr.setVisibility(View.GONE);
        holder.flRemindWeekly.setVisibility(View.GONE);

        if (data == null) return;
        int appNoticeType = data.getUserType();
        if (appNoticeType == 0 || appNoticeType == 1) {
            List<AppNotificationInfo> infos = data.getAppNotificationInfos();
            if (infos == null || infos.size() == 0) return;

            for (AppNotificationInfo info : infos) {
                String appSign = info.getAppSign();
                AppNotificationStatus status = info.getAppNotificationStatus();
                if (TextUtils.equals(appSign, "okr")) {
                    if (status == AppNotificationStatus.UNREAD) {
                        holder.flRemindOkr.setVisibility(View.VISIBLE);
                    }
                    // An "okr" entry skips the "weekly" check.
                    continue;
                }

                if (TextUtils.equals(appSign, "weekly")) {
                    if (status == AppNotificationStatus.UNREAD) {
                        holder.flRemindWeekly.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    @Override
    public String getTitle(String userId) { // 设置聊天列表Item标题的显示: 根据用户ID从 RongUserInfoManager 获取用户信息，获得用户名

        UserInfo info = RongUserInfoManager.getInstance().getUserInfo(userId);
        // When the user is unknown to the cache, the raw id becomes the title.
        return info == null /* 获取不到用户信息时 */ ? userId /* 则显示此用户的ID */ : info.getName() /*否则显示其用户名*/;
    }

    @Override
    public Uri getPortraitUri(String userId) { // 根据用户ID从 RongUserInfoManager 获取用户信息，获得头像信息
        // Returns null when the user is not cached or has no portrait.
        UserInfo user = RongUserInfoManager.getInstance().getUserInfo(userId);
        Uri uri = null;
        if (user != null) {
            uri = user.getPortraitUri();
        }
        return uri;
    }

    /**
     * Always returns null; bindView builds the summary itself.
     */
    public Spannable getSummary(UIConversation data) {
        return null;
    }

    /**
     * Builds the summary for the user's own read message. If rc_read_receipt is false or missing,
     * the prefix stays empty and the text becomes a single space followed by the content.
     */
    private void handleReadContent(View v, RcePrivateChatItemProvider.ViewHolder holder, Spannable content) {
        boolean readReceipt = false;
        try {
            readReceipt = v.getResources().getBoolean(io.rong.imkit.R.bool.rc_read_receipt);
        } catch (Resources.NotFoundException e) {
            RLog.e(TAG, "rc_read_receipt not configure in rc_config.xml");
            e.printStackTrace();
        }
        String prefix = "";

        if (readReceipt) {
            prefix = v.getContext().getString(R.string.rce_read_receipt_read);
        }

        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (holder.content.getWidth() > 60) {
            // Here only 40 px is reserved; for example, a width of 300 allows 260 px of text,
            // while the other builders allow 240.
            CharSequence ellipsizeStr = TextUtils.ellipsize(
                    prefix + " " + content, holder.content.getPaint(),
                    holder.content.getWidth() - 40, TextUtils.TruncateAt.END);
            SpannableString spannableString = new SpannableString(ellipsizeStr);
            // The span covers the prefix, clamped to the shortened length. An empty prefix gives
            // a zero-length span.
            int length = Math.min(prefix.length(), ellipsizeStr.length());
            spannableString.setSpan(new ForegroundColorSpan(v.getContext()
                    .getResources().getColor(R.color.color_gray_text)), 0,
                    length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(spannableString);
            holder.content.setText(builder, TextView.BufferType.SPANNABLE);
        } else {
            String tempContent = prefix + " " + content;
            SpannableString spannableString = new SpannableString(tempContent);
            // The span covers exactly the prefix; an empty prefix gives a zero-length span.
            spannableString.setSpan(new ForegroundColorSpan(v.getContext()
                    .getResources().getColor(R.color.color_gray_text)), 0, prefix
                    .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(spannableString);
            holder.content.setText(builder);
        }
    }

    /**
     * Builds the unread counterpart of handleReadContent, with the unread string and colour. Its
     * wide branch reserves 60 px and clamps the span like the other builders.
     */
    private void handleUnreadContent(View v, RcePrivateChatItemProvider.ViewHolder holder, Spannable content, String draft) {
        boolean readReceipt = false;
        try {
            readReceipt = v.getResources().getBoolean(io.rong.imkit.R.bool.rc_read_receipt);
        } catch (Resources.NotFoundException e) {
            RLog.e(TAG, "rc_read_receipt not configure in rc_config.xml");
            e.printStackTrace();
        }
        String prefix = "";

        if (readReceipt) {
            prefix = v.getContext().getString(R.string.rce_read_receipt_unread);
        }

        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (holder.content.getWidth() > 60) {
            CharSequence ellipsizeStr = TextUtils.ellipsize(
                    prefix + " " + content, holder.content.getPaint(),
                    holder.content.getWidth() - 60, TextUtils.TruncateAt.END);
            SpannableString spannableString = new SpannableString(ellipsizeStr);
            int length = Math.min(prefix.length(), ellipsizeStr.length());
            spannableString.setSpan(new ForegroundColorSpan(v.getContext()
                    .getResources().getColor(R.color.color_read_receipt_unread)), 0,
                    length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(spannableString);
            holder.content.setText(builder);
        } else {
            // In this narrow branch the prefix is added without a colour span.
            String tempContent = prefix + " " + content;
            SpannableString spannableString = new SpannableString(tempContent);
            builder.append(spannableString);
            holder.content.setText(builder);
        }
    }

    /**
     * Filled once in newView and read back by every bindView through the view tag.
     */
    protected class ViewHolder {
        public TextView title;
        public TextView time;
        public TextView content;
        public ImageView notificationBlockImage;
        public FrameLayout flRemindOkr;
        public FrameLayout flRemindWeekly;
    }

    /**
     * Gson target for a TextMessage extra; the field names must match the JSON keys, and only
     * typeId is read.
     */
    private class Extra {
        String typeId;
        String source;
    }
}
