/*
 * Renders group notification messages as a single text row and builds their summaries.
 * bindMessageContentViewHolder asks getSummarySpannable for the text, which delegates to the
 * subclass's getContentSummary, so the list row and the conversation summary show the same
 * spannable. The two getBlueClickableSpan helpers let subclasses turn user names inside that text
 * into colored tap targets that open the user's detail page. Those taps only register because
 * binding sets a link movement method on the text view before the text.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.widget.QMUITouchableSpan;

import com.brivario.teamslib.widget.SpannableTextView;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.conversation.messgelist.provider.BaseNotificationMessageItemProvider;
import io.rong.imkit.message.BaseGroupNotifyMessage;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;

import java.util.List;

/**
 * Subclasses bind T to one concrete notification type and supply getContentSummary, optionally
 * building it with the span helpers below.
 */
public abstract class AbsGroupNotifyMessageProvider<T extends BaseGroupNotifyMessage> extends BaseNotificationMessageItemProvider<T> {

    private static final String SUPERADMIN_ID = "fGpg5fuCsF2PWCD4uZ8Dzh";
    private static final String SUPERADMIN_NAME = "superadmin";

    @Override
    protected int getItemChildLayoutId(int i) {
        return R.layout.rce_item_group_notify_message;
    }

    @Override
    protected void bindMessageContentViewHolder(RecyclerViewHolder baseViewHolder, RecyclerViewHolder adapterViewHolder, T t, UiMessage uiMessage, int i, List<UiMessage> list, IViewProviderListener<UiMessage> iViewProviderListener) {
        SpannableTextView contentTextView = baseViewHolder.findViewById(R.id.rce_msg);
        if (contentTextView != null) {
            // Set before the text so click spans in the summary, such as those from
            // getBlueClickableSpan, receive taps; without it they are drawn but ignore touches.
            contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
            Spannable spannable = getSummarySpannable(baseViewHolder.getContext(), t);
            // A null or empty summary hides the row with GONE, so a notification with nothing to
            // show takes no space; since holders are reused, the other branch must set VISIBLE
            // again.
            if (spannable != null && !spannable.toString().isEmpty()) {
                contentTextView.setVisibility(View.VISIBLE);
                contentTextView.setText(spannable);
            } else {
                contentTextView.setVisibility(View.GONE);
            }
        } else {
            SLog.e("Teams-Log", this.getClass().getSimpleName(), "contentTextView is null");
        }
    }

    @Override
    public Spannable getSummarySpannable(Context context, T message) {
        return getContentSummary(context, message);
    }

    @Override
    public boolean isItemViewType(UiMessage uiMessage) {
        return super.isItemViewType(uiMessage);
    }

    @Override
    protected boolean isMessageViewType(MessageContent messageContent) {
        // Accepts any BaseGroupNotifyMessage, not only the subclass's T.
        return messageContent instanceof BaseGroupNotifyMessage;
    }

    @Override
    public Spannable getSummarySpannable(Context context, Conversation conversation) {
        return super.getSummarySpannable(context, conversation);
    }

    public abstract Spannable getContentSummary(Context context, T message);

    protected SpannableString getBlueClickableSpan(final Context context, String content, ClickSpanUserInfo userInfo) {
        SpannableString spannableString = new SpannableString(content);
        String targetName = userInfo.name;
        String userId = userInfo.userId;

        // A name that does not occur in the text, or one containing "superadmin", yields the plain
        // text with no span.
        if (!content.contains(targetName) || targetName.contains(SUPERADMIN_NAME)) {
            return spannableString;
        }
        int startIndex = content.indexOf(targetName);
        // Only the first occurrence is linked. Example: content "Tom invited Tom2" with name "Tom"
        // gives start 0 and end 3, so the later "Tom" inside "Tom2" stays plain.
        int endIndex = content.indexOf(targetName) + targetName.length();

        int blueColor = Color.parseColor("#4273F6");
        // INCLUSIVE_EXCLUSIVE makes text inserted at the start of the name join the span, while
        // text appended right after the name does not.
        spannableString.setSpan(new QMUITouchableSpan(blueColor) {
            @Override
            public void onSpanClick(View widget) {
                RouteUtils.routeToUserDetailActivity(BaseApplication.getContext(), userId);
            }
        }, startIndex, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Builds one builder over the content and adds one span per entry; an entry whose name is
     * absent or contains "superadmin" is skipped while the rest are still linked, and an empty
     * list returns the content unstyled.
     */
    protected SpannableStringBuilder getBlueClickableSpan(final Context context, String content, List<ClickSpanUserInfo> userInfos) {
        SpannableStringBuilder spannableString = new SpannableStringBuilder(content);
        for (ClickSpanUserInfo clickSpanUserInfo : userInfos) {
            String targetName = clickSpanUserInfo.name;
            String userId = clickSpanUserInfo.userId;

            if (!content.contains(targetName) || targetName.contains(SUPERADMIN_NAME)) {
                continue;
            }
            // Each name is searched from the start of the whole content, so two entries with the
            // same name both mark that name's first occurrence.
            int startIndex = content.indexOf(targetName);
            int endIndex = content.indexOf(targetName) + targetName.length();

            int blueColor = Color.parseColor("#4273F6");
            int greyColor = Color.parseColor("#9A9A9A");

            spannableString.setSpan(new QMUITouchableSpan(blueColor) {
                @Override
                public void onSpanClick(View widget) {
                    // userId is captured per loop iteration, so each span opens the detail page of
                    // its own user.
                    RouteUtils.routeToUserDetailActivity(BaseApplication.getContext(), userId);
                }
            }, startIndex, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    /**
     * Pairs a user id with the display name searched for in the text; as an inner (non-static)
     * class its instances are created from a provider instance.
     */
    class ClickSpanUserInfo {
        public String userId;
        public String name;

        public ClickSpanUserInfo(String id, String name) {
            this.userId = id;
            this.name = name;
        }
    }

}
