/*
 * Renders TextMessage items as a fixed work-notice approval card. newView inflates the card,
 * caches four child views in a ViewHolder tag and installs a touch listener that consumes every
 * touch. bindView sets the bubble background, sizes the bubble to the screen width minus a margin
 * chosen by conversation type and sender, and shows the same approval string whatever the message
 * text is. Both summary methods return null, and a click does nothing.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import io.rong.imkit.rcelib.FeatureConfigManager;
import cn.rongcloud.widget.ListItemTextView;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.utilities.RongUtils;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Conversation;
import io.rong.message.TextMessage;

/**
 * Binds to TextMessage with read state shown.
 */
@ProviderTag(messageContent = TextMessage.class, showReadState = true)
public class RceWorkNoticeApprovalItemProvider extends IContainerItemProvider.MessageProvider<TextMessage> {

    private static final String TAG = "RceWorkNoticeApprovalItemProvider";

    @Override
    public View newView(Context context, ViewGroup viewGroup) {
        View v = LayoutInflater.from(context).inflate(R.layout.rce_item_worknotice_approval_text_message, null);

        RceWorkNoticeApprovalItemProvider.ViewHolder holder = new RceWorkNoticeApprovalItemProvider.ViewHolder();
        holder.llyContent = (LinearLayout) v.findViewById(R.id.lly_content);
        holder.tvTitle = (TextView) v.findViewById(R.id.tv_title);
        holder.tvText = (TextView) v.findViewById(R.id.tv_text);
        holder.livSubmit = (ListItemTextView) v.findViewById(R.id.liv_submit);
        v.setTag(holder);


        // Returning true consumes every touch event, so the view's own touch handling, and with it
        // clicks and long presses, never runs for this item.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                return true;
            }
        });

        return v;
    }

    /**
     * Intentionally empty, so tapping the card starts no action.
     */
    @Override
    public void onItemClick(View view, int position, TextMessage data, final UIMessage message) {
    }

    @Override
    public void bindView(View view, int position, TextMessage data, UIMessage message) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // The layout adjustments apply only when the content container exists in the inflated
        // layout.
        if (holder.llyContent != null) {
            //设置气泡完背景样式，且适当的图片宽度
            holder.llyContent.setBackgroundResource(R.drawable.comm_ic_bubble_work_notice);

            //私聊单方向显示的通知
            if (message.getConversationType() == Conversation.ConversationType.PRIVATE
                    && isPortraitINVisible(message.getSenderUserId())) {
                int width = RongUtils.getScreenWidth() - RongUtils.dip2px(32);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                holder.llyContent.setLayoutParams(layoutParams);
            } else {
                //显示头像的通知
                int width = RongUtils.getScreenWidth() - RongUtils.dip2px(98);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
                holder.llyContent.setLayoutParams(layoutParams);
            }
        }

        processText(view.getContext(), position, data, holder);
    }

    /**
     * Returns true when the sender id is in the no-avatar robot list from FeatureConfigManager.
     */
    private boolean isPortraitINVisible(String senderId) {
        return FeatureConfigManager.getInstance().getRobotNoAvatarUids().contains(senderId);
    }

    /**
     * Ignores the message text and position and always shows the fixed approval string.
     */
    private void processText(Context context, int position, TextMessage data, ViewHolder holder) {

        holder.tvText.setText(R.string.rce_worknotice_approval);

    }

    /**
     * No list summary is produced for this item.
     */
    @Override
    public Spannable getContentSummary(TextMessage textMessage) {
        return null;
    }

    /**
     * No list summary is produced for this item, with or without a Context.
     */
    @Override
    public Spannable getContentSummary(Context context, TextMessage textMessage) {
        return null;
    }

    /**
     * tvTitle and livSubmit are looked up in newView but are not written by bindView.
     */
    private static class ViewHolder {
        LinearLayout llyContent;
        TextView tvTitle;
        TextView tvText;
        ListItemTextView livSubmit;
    }
}
