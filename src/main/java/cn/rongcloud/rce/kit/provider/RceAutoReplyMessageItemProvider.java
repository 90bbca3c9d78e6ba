/*
 * Renders auto-reply messages in a conversation list. The title goes into one text view, a tips
 * view appears only in group conversations, and the body text gets coloured, tappable spans over
 * each @name mention. bindMessageContentViewHolder hands the body to dealAt. For a partial mention
 * list, dealAt calls requestUserInfoSetData once per mentioned user ID. That method finds every
 * occurrence of "@" plus the cached staff name through getChildIndexFromString and spans each one.
 * The conversation summary is a localized prefix followed by the raw content.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.rongcloud.common.application.MultiDexApp;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.utils.GsonUtil;

import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider;
import io.rong.imkit.message.AutoReplyMessage;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.widget.AutoLinkTextView;
import io.rong.imkit.widget.CustomClickableSpan;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MentionedInfo;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.List;

public class RceAutoReplyMessageItemProvider extends BaseMessageItemProvider<AutoReplyMessage> {

    private final String CALL_TARGET_USER_SYMBOL = "@";

    public RceAutoReplyMessageItemProvider() {
        mConfig.showReadState = true;
        mConfig.showContentBubble = true;
    }

    @Override
    protected void bindMessageContentViewHolder(RecyclerViewHolder holder, RecyclerViewHolder messageHolder, AutoReplyMessage content, UiMessage message, int position, List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        TextView title = (TextView) holder.findViewById(R.id.tv_title);
        TextView tips = (TextView) holder.findViewById(R.id.tv_tips);

        title.setText(content.getTitle());

        // Tips are visible only for GROUP conversations; any other conversation type sets the view
        // to GONE, so it takes no space.
        tips.setVisibility(message.getConversationType()== Conversation.ConversationType.GROUP?View.VISIBLE:View.GONE);

        dealAt(holder, content, message);
    }

    /**
     * 高亮并可点击 @ 提及的成员名
     */
    private void dealAt(RecyclerViewHolder holder, AutoReplyMessage content, UiMessage message) {
        AutoLinkTextView tvContent = (AutoLinkTextView) holder.findViewById(R.id.tv_content);

        // Without LinkMovementMethod, the CustomClickableSpan ranges added later would not receive
        // taps.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());

        String originContent = content.getContent();

        MentionedInfo mentionedInfo = content.getMentionedInfo();

        // The plain text is set before any checks, so the body still shows when there is no
        // mention info or the type is not PART. It also replaces any spans the view held from an
        // earlier bind.
        tvContent.setText(originContent);
        if (mentionedInfo == null || mentionedInfo.getType() == null) {
            return;
        }
        // Only PART mentions get spans; every other type keeps the plain text set above.
        if (mentionedInfo.getType() == MentionedInfo.MentionedType.PART) {
            List<String> mentionIds = mentionedInfo.getMentionedUserIdList();
            if (mentionIds != null && !mentionIds.isEmpty()) {
                SpannableStringBuilder builder = new SpannableStringBuilder(originContent);

                // Spans from all IDs accumulate on one builder. Its text never changes, so indices
                // found for one ID stay valid for the next.
                for (String strAt : mentionIds) {
                    requestUserInfoSetData(builder,strAt);
                }
                tvContent.setText(builder);
            }
        }
    }


    @Override
    protected boolean isMessageViewType(MessageContent messageContent) {
        return messageContent instanceof AutoReplyMessage;
    }

    @Override
    protected boolean onItemClick(RecyclerViewHolder recyclerViewHolder, AutoReplyMessage autoReplyMessage, UiMessage uiMessage, int i, List<UiMessage> list, IViewProviderListener<UiMessage> iViewProviderListener) {
        return false;
    }

    @Override
    public Spannable getSummarySpannable(Context context, AutoReplyMessage autoReplyMessage) {
        String title = context.getString(io.rong.imkit.R.string.rc_conversation_summary_content_auto_reply);

        // The content is appended straight after the localized auto-reply label, with no
        // separator.
        return new SpannableString(title+autoReplyMessage.getContent());
    }

    @Override
    public int getItemLayoutId(int i) {
        return R.layout.rce_auto_reply_message_item;
    }


    /**
     * Looks up the staff record for one mentioned ID. If none is found, or the text lacks "@" plus
     * that name, the builder is left unchanged. Otherwise each match gets a blue colour span and a
     * CustomClickableSpan carrying the ID, both over the same range.
     */
    private void requestUserInfoSetData(SpannableStringBuilder builder,String strAt){
        String originalTextMessageContent = builder.toString();

        StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfoOnlyCache(strAt, false);
        Log.d("1213", "dealAt: requestUserInfoSetData: "+ GsonUtil.getInstance().objToJson(staffInfo));
        if (staffInfo != null){
            String atFlag ="@" + staffInfo.getName();
            if (originalTextMessageContent.contains(atFlag)) {
                List<Integer> atChildIndexList = getChildIndexFromString(originalTextMessageContent, atFlag);
                for (Integer index : atChildIndexList) {
                    // Example: in "@Li and @Li" with the name Li, the ranges [0,3) and [8,11) are
                    // spanned. SPAN_INCLUSIVE_EXCLUSIVE lets text inserted at the start join the
                    // span, but not text inserted at the end.
                    builder.setSpan(
                            new ForegroundColorSpan(
                                    ContextCompat.getColor(
                                            MultiDexApp.getContext(), io.rong.imkit.R.color.rce_change_text_blue)),
                            index, index + atFlag.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                    builder.setSpan(
                            new CustomClickableSpan(strAt), index, index + atFlag.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }
        }
    }

    /**
     * Returns the start index of each non-overlapping occurrence of child, scanning left to right;
     * each search resumes just past the previous match. child is always at least "@" here, so pos
     * always advances and the loop ends.
     */
    private List<Integer> getChildIndexFromString(String content, String child) {
        List<Integer> index = new ArrayList<>();
        int pos = 0;
        while (content.indexOf(child, pos) != -1) {
            int start = content.indexOf(child, pos);
            pos = start + child.length();
            index.add(start);
        }
        return index;
    }
}
