package io.rong.imkit.conversation.messgelist.provider;

import android.content.Context;
import android.text.Spannable;
import android.view.ViewGroup;

import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.model.UiMessage;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;

import java.util.List;

/**
 * Draws the rows of one kind of message and gives that kind's one-line summary (for the
 * conversation list, notifications and forwarded records).
 */
public interface IMessageProvider<T extends MessageContent> {

    boolean isItemViewType(UiMessage item);

    RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

    void bindViewHolder(RecyclerViewHolder holder, UiMessage uiMessage, int position, List<UiMessage> list,
                        IViewProviderListener<UiMessage> listener);

    boolean isSummaryType(MessageContent messageContent);

    Spannable getSummarySpannable(Context context, T t);

    Spannable getSummarySpannable(Context context, Conversation conversation);

    /** Whether a summary in a group names the sender before it. */
    boolean showSummaryWithName();
}
