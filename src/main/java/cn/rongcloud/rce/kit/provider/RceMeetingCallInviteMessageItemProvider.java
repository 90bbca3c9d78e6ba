/*
 * Lists meeting call invite messages using the translate text item layout. The conversation
 * summary is the message's content, without the sender name. Binding writes nothing into the
 * layout, and clicks return false with no action.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

import cn.rongcloud.rce.kit.R;

import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.callkit.message.ZJMeetingCallInviteMessage;
import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.model.MessageContent;

import java.util.List;

/**
 * {@link ZJMeetingCallInviteMessage}消息的展示
 */
public class RceMeetingCallInviteMessageItemProvider extends BaseMessageItemProvider<ZJMeetingCallInviteMessage> {

    public RceMeetingCallInviteMessageItemProvider() {
        super();
        // Turns off the sender name prefix in the summary line.
        mConfig.showSummaryWithName = false;
    }

    @Override
    public int getItemLayoutId(int position) {
        return R.layout.rc_translate_text_message_item;
    }

    @Override
    protected boolean isMessageViewType(MessageContent msg) {
        return msg instanceof ZJMeetingCallInviteMessage;
    }

    @Override
    public Spannable getSummarySpannable(Context context, ZJMeetingCallInviteMessage msg) {
        // Wraps getContent() as it is, with no formatting or fallback text.
        return new SpannableString(msg.getContent());
    }

    @Override
    protected void bindMessageContentViewHolder(RecyclerViewHolder holder, RecyclerViewHolder rootHolder, ZJMeetingCallInviteMessage content, UiMessage message, int position, List<UiMessage> uiMessages, IViewProviderListener<UiMessage> listener) {
    }

    @Override
    protected boolean onItemClick(RecyclerViewHolder holder, ZJMeetingCallInviteMessage data, UiMessage message, int position, List<UiMessage> uiMessages, IViewProviderListener<UiMessage> listener) {
        return false;
    }
}
