/*
 * Draws a file message as its name and a short, readable size, and on a tap opens the file's
 * preview screen with the message and its current transfer progress. A null name shows as empty
 * text, both in the row and in the one-line summary.
 */
package io.rong.imkit.conversation.messgelist.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.Formatter;

import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.R;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.model.MessageContent;
import io.rong.message.FileMessage;

import java.util.List;

/** A file: its name and size; a tap opens its preview (from where it can be downloaded and saved). */
public class FileMessageItemProvider extends BaseMessageItemProvider<FileMessage> {

    /**
     * Turns on the read mark, which the config leaves off by default.
     */
    public FileMessageItemProvider() {
        mConfig.showReadState = true;
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.rc_item_file_message;
    }

    @Override
    protected boolean isMessageViewType(MessageContent messageContent) {
        return messageContent instanceof FileMessage;
    }

    @Override
    protected void bindMessageContentViewHolder(RecyclerViewHolder holder, RecyclerViewHolder parentHolder,
                                                FileMessage content, UiMessage uiMessage, int position,
                                                List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        holder.text(R.id.rc_file_name, content.getName() == null ? "" : content.getName());
        // The raw byte count is turned into a short size string for the device's locale, such as a
        // few kB or MB.
        holder.text(R.id.rc_file_size, Formatter.formatShortFileSize(holder.getContext(), content.getSize()));
    }

    @Override
    protected boolean onItemClick(RecyclerViewHolder holder, FileMessage content, UiMessage uiMessage,
                                  int position, List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        // Passes the content's progress field along, so the preview can pick up a transfer that is
        // already under way.
        RouteUtils.routeToFilePreviewActivity(holder.getContext(), uiMessage.getMessage(), content, content.progress);
        return true;
    }

    @Override
    public Spannable getSummarySpannable(Context context, FileMessage content) {
        // The summary is the file label followed directly by the name, with no separator; a null
        // name leaves the label alone.
        return new SpannableString(context.getString(R.string.rc_message_content_file)
                + (content.getName() == null ? "" : content.getName()));
    }
}
