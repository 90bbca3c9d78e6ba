/*
 * Shows a fixed unknown-message notice in the recall-message layout and uses the same string as
 * its summary. isMessageViewType returns true for any content, so this provider claims whatever
 * message reaches it.
 */
package io.rong.imkit.conversation.messgelist.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;

import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.R;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.model.MessageContent;

import java.util.List;

/** A message no provider knows: a notice that this version can't show it. */
public class UnknownMessageItemProvider extends BaseNotificationMessageItemProvider<MessageContent> {

    @Override
    protected int getItemChildLayoutId(int viewType) {
        return R.layout.rc_item_recall_message;
    }

    @Override
    protected boolean isMessageViewType(MessageContent messageContent) {
        return true;
    }

    @Override
    protected void bindMessageContentViewHolder(RecyclerViewHolder holder, RecyclerViewHolder parentHolder,
                                                MessageContent content, UiMessage uiMessage, int position,
                                                List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        holder.text(R.id.rc_msg, holder.getContext().getString(R.string.rc_message_unknown));
        // The layout's rc_edit view is hidden because it has no use for this notice.
        holder.visible(R.id.rc_edit, android.view.View.GONE);
    }

    @Override
    public Spannable getSummarySpannable(Context context, MessageContent content) {
        return new SpannableString(context.getString(R.string.rc_message_unknown));
    }
}
