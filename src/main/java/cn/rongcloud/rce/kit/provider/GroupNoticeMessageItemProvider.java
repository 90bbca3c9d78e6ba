/*
 * Shows a group notice message in the conversation list and supplies its summary text. At bind
 * time the content is prefixed with an @-all tag chosen from the app language, and the tag is
 * colored blue. Long content is set after a short delay, guarded by a view tag so that stale text
 * is not applied. Two buttons open the group notice screen for the conversation's group and create
 * a task from the message's UId. A long press is passed on to the parent message view.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.util.LanguageUtil;
import cn.rongcloud.group.GroupNoticeActivity;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.task.TaskActivity;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider;
import io.rong.imkit.message.GroupNoticeMessage;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.model.MessageContent;

import java.util.List;

/**
 * Item provider for GroupNoticeMessage items in the message list; it holds no per-message state.
 */
public class GroupNoticeMessageItemProvider extends BaseMessageItemProvider<GroupNoticeMessage> {

    private static final String TAG = "GroupNoticeMessageItemProvider";

    public GroupNoticeMessageItemProvider() {
        // Read state is shown, and the default content bubble is turned off because the notice
        // layout draws its own frame.
        mConfig.showReadState = true;
        mConfig.showContentBubble = false;
    }

    @Override
    public int getItemLayoutId(int position) {
        return R.layout.rce_item_group_notice_message;
    }

    @Override
    protected void bindMessageContentViewHolder(
            RecyclerViewHolder holder,
            RecyclerViewHolder parentHolder,
            GroupNoticeMessage data,
            UiMessage uiMessage,
            int position,
            List<UiMessage> list,
            IViewProviderListener<UiMessage> listener
    ) {
        final TextView tvMessage = holder.findViewById(R.id.rce_notice_text);
        TextView tvGotoNotice = holder.findViewById(R.id.tv_goto_group_notice);
        TextView toTransToTask = holder.findViewById(R.id.tv_trans_to_task);

        // When the content is null, none of the views are updated and no listeners are set.
        if (data.getContent() != null) {
            // The length check uses only the content, not the prepended tag.
            int contentLength = data.getContent().length();
            final SpannableString str = filterAll(holder, getAllTag() + " " + data.getContent());
            // The tag holds this exact span object. The delayed runnable compares by identity, so
            // if the view is bound to another message within the 50 ms, the old text is not
            // applied.
            tvMessage.setTag(R.id.rce_notice_text, str);
            // Without a handler (the view is not attached) or for content of 500 characters or
            // less, the text is set at once.
            if (tvMessage.getHandler() != null && contentLength > 500) {//当消息内容超过500时，延时刷新
                tvMessage.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (tvMessage.getTag(R.id.rce_notice_text) == str) {
                            tvMessage.setText(str);
                        }
                    }
                }, 50);
            } else {
                tvMessage.setText(str);
            }

            tvGotoNotice.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    Intent intent = new Intent(v.getContext(), GroupNoticeActivity.class);
                    intent.putExtra(CommonConstant.ContactConst.GROUP_ID, uiMessage.getTargetId());
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the view's context
                    // is not an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    v.getContext().startActivity(intent);
                }
            });

            toTransToTask.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    String uId = uiMessage.getUId();
                    // The task is created from the message's unique id, so it can refer back to
                    // this message.
                    TaskActivity.createTask(v.getContext(), TaskActivity.class, uId);

                }
            });

            tvMessage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Passing the long press to the parent's rc_content view brings up the normal
                    // message long-press handling, and returning true consumes the event.
                    parentHolder.getView(R.id.rc_content).performLongClick();
                    return true;
                }
            });
        }
    }

    @Override
    public Spannable getSummarySpannable(Context context, GroupNoticeMessage message) {
        if (message == null) {
            return null;
        }
        String messageSummaryString = message.getContent();
        if (messageSummaryString != null) {
            // Summaries are capped at the first 100 characters; for example, a 250-character
            // notice yields characters 0 to 99.
            if (messageSummaryString.length() > 100) {
                messageSummaryString = messageSummaryString.substring(0, 100);
            }
            return new SpannableString(messageSummaryString);
        } else {
            return new SpannableString("");
        }
    }

    @Override
    protected boolean isMessageViewType(MessageContent messageContent) {
        return messageContent instanceof GroupNoticeMessage;
    }

    /**
     * The two @-all tags that getAllTag can prepend and filterAll colors.
     */
    private static final String USER_AT_ALL = "@所有人";
    private static final String USER_AT_ALL_RU = "@ALL";

    private SpannableString filterAll(RecyclerViewHolder holder, String originalText) {
        SpannableString str = new SpannableString(originalText);
        if (originalText.contains(USER_AT_ALL)) {
            int start = originalText.indexOf(USER_AT_ALL);
            str.setSpan(new
                            ForegroundColorSpan(holder.getContext()
                            .getResources()
                            .getColor(R.color.color_0088FF))
                    , start, start + USER_AT_ALL.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        } else if (originalText.contains(USER_AT_ALL_RU)) {
            int start = originalText.indexOf(USER_AT_ALL_RU);
            str.setSpan(new
                            ForegroundColorSpan(holder.getContext()
                            .getResources()
                            .getColor(R.color.color_0088FF))
                    , start, start + USER_AT_ALL_RU.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return str;
    }

    private String getAllTag() {
        String language = LanguageUtil.getInstance().getLocaleLanguageTagString();
        // Only the exact tag "en-US" selects @ALL; "zh" and every other language tag fall back to
        // the Chinese tag.
        if ("en-US".equals(language)) {
            return  USER_AT_ALL_RU;
        } else if ("zh".equals(language)) {//中文
            return  USER_AT_ALL;
        }
        return USER_AT_ALL;
    }
    @Override
    protected boolean onItemClick(RecyclerViewHolder recyclerViewHolder, GroupNoticeMessage groupNoticeMessage, UiMessage uiMessage, int i, List<UiMessage> list, IViewProviderListener<UiMessage> iViewProviderListener) {
        // Returning false leaves the item click unhandled here, so any default click handling can
        // still run.
        return false;
    }
}
