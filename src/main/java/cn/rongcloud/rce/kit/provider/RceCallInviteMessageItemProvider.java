/*
 * Registers a view type for call-invite messages. It inflates the shared text-message layout but
 * binds nothing into it, and it handles no clicks. Its conversation summary is the message content
 * alone, without the sender's name.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

import cn.rongcloud.rce.kit.R;

import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.callkit.message.ZJCallInviteMessage;
import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.model.MessageContent;

import java.util.List;

public class RceCallInviteMessageItemProvider extends BaseMessageItemProvider<ZJCallInviteMessage> {

    public RceCallInviteMessageItemProvider() {
        mConfig.showSummaryWithName = false;
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.rc_translate_text_message_item;
    }

    @Override
    protected boolean isMessageViewType(MessageContent messageContent) {
        return messageContent instanceof ZJCallInviteMessage;
    }

    @Override
    public Spannable getSummarySpannable(Context context,ZJCallInviteMessage message) {
        // The summary is the message content exactly as stored.
        return new SpannableString(message.getContent());

    }

    @Override
    protected boolean onItemClick(RecyclerViewHolder recyclerViewHolder, ZJCallInviteMessage zjCallInviteMessage, UiMessage uiMessage, int i, List<UiMessage> list, IViewProviderListener<UiMessage> iViewProviderListener) {
        // Taps do nothing here and return false.
        return false;
    }

    /**
     * The body is empty, so no field of the message is written into the views.
     */
    @Override
    protected void bindMessageContentViewHolder(RecyclerViewHolder recyclerViewHolder, RecyclerViewHolder recyclerViewHolder1, ZJCallInviteMessage zjCallInviteMessage, UiMessage uiMessage, int i, List<UiMessage> list, IViewProviderListener<UiMessage> iViewProviderListener) {

    }
}
