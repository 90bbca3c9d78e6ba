/*
 * Draws a forwarded bundle of messages as a titled card with its summary lines, and on a tap opens
 * the whole record as a page. The same title is built by title() both for the card and for the
 * page that opens, so the two always agree. A tap prefers a local copy of the page over the remote
 * one.
 */
package io.rong.imkit.conversation.messgelist.provider;

import android.content.Context;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;

import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.R;
import io.rong.imkit.feature.forward.CombineMessage;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;

import java.io.File;
import java.util.List;

/**
 * Messages forwarded together: "group chat record" or "A and B's chat record", the first lines of
 * it, and a tap opens the whole record.
 */
public class CombineMessageItemProvider extends BaseMessageItemProvider<CombineMessage> {

    /**
     * Turns on the read mark, which the config leaves off by default; the bubble, portrait and
     * send state keep their defaults.
     */
    public CombineMessageItemProvider() {
        mConfig.showReadState = true;
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.rc_item_combine_message;
    }

    @Override
    protected boolean isMessageViewType(MessageContent messageContent) {
        return messageContent instanceof CombineMessage;
    }

    @Override
    protected void bindMessageContentViewHolder(RecyclerViewHolder holder, RecyclerViewHolder parentHolder,
                                                CombineMessage content, UiMessage uiMessage, int position,
                                                List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        // Summary lines are joined with newlines, so a list such as ["A: hi", "B: ok"] shows as
        // two lines in the card.
        holder.text(R.id.rc_combine_title, title(holder.getContext(), content));
        holder.text(R.id.rc_combine_summary, TextUtils.join("\n", content.getSummaryList()));
    }

    /**
     * Only a private chat that carries at least one name gets a personal title; any other type, or
     * a null or empty name list, falls back to the group-record string. With one name, that name
     * is used alone; with two or more, only the first two are joined, so ["Ann", "Bo", "Cy"]
     * becomes the joiner of Ann and Bo, and Cy is dropped.
     */
    static String title(Context context, CombineMessage content) {
        List<String> names = content.getNameList();
        if (content.getConversationType() == Conversation.ConversationType.PRIVATE && names != null && !names.isEmpty()) {
            String between = names.size() == 1 ? names.get(0)
                    : context.getString(R.string.rc_combine_names_joiner, names.get(0), names.get(1));
            return context.getString(R.string.rc_combine_chat_record_of, between);
        }
        return context.getString(R.string.rc_combine_group_chat_record);
    }

    @Override
    protected boolean onItemClick(RecyclerViewHolder holder, CombineMessage content, UiMessage uiMessage,
                                  int position, List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        // The local page is used only while its file still exists on disk; otherwise the media URL
        // is tried.
        Uri page = content.getLocalPath();
        if (page == null || page.getPath() == null || !new File(page.getPath()).exists()) {
            page = content.getMediaUrl();
        }
        // With neither a local page nor a media URL there is nothing to open, so no screen is
        // started.
        if (page == null) {
            return false;
        }
        RouteUtils.routeToCombineWebViewActivity(holder.getContext(), uiMessage.getMessage(), page.toString(), "combine",
                title(holder.getContext(), content));
        return true;
    }

    @Override
    public Spannable getSummarySpannable(Context context, CombineMessage content) {
        return new SpannableString(context.getString(R.string.rc_message_content_combine));
    }
}
