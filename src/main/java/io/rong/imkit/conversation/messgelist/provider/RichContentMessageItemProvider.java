/*
 * Draws a link card with a title, a description and a picture, and on a tap hands the card's URL
 * to the same link handler that text messages use. A missing picture URL shows a default drawable,
 * and a missing URL makes the tap do nothing. The summary is a link label followed by the title.
 */
package io.rong.imkit.conversation.messgelist.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.R;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.model.MessageContent;
import io.rong.message.RichContentMessage;

import java.util.List;

/** A link card: title, description and picture; a tap opens the page. */
public class RichContentMessageItemProvider extends BaseMessageItemProvider<RichContentMessage> {

    /**
     * Turns on the read mark, which the config leaves off by default.
     */
    public RichContentMessageItemProvider() {
        mConfig.showReadState = true;
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.rc_item_rich_content_message;
    }

    @Override
    protected boolean isMessageViewType(MessageContent messageContent) {
        return messageContent instanceof RichContentMessage;
    }

    @Override
    protected void bindMessageContentViewHolder(RecyclerViewHolder holder, RecyclerViewHolder parentHolder,
                                                RichContentMessage content, UiMessage uiMessage, int position,
                                                List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        // A null title or description shows as empty text.
        holder.text(R.id.rc_rich_title, content.getTitle() == null ? "" : content.getTitle());
        holder.text(R.id.rc_rich_content, content.getContent() == null ? "" : content.getContent());
        ImageView image = holder.findViewById(R.id.rc_rich_image);
        if (image != null) {
            // An empty or null picture URL gets the built-in default drawable with no load;
            // otherwise Glide loads the URL and shows the same drawable as a placeholder until the
            // load ends.
            if (TextUtils.isEmpty(content.getImgUrl())) {
                image.setImageResource(R.drawable.rc_ic_def_rich_content);
            } else {
                Glide.with(image).load(content.getImgUrl()).placeholder(R.drawable.rc_ic_def_rich_content).into(image);
            }
            // Set on each bind, so a reused row whose picture view was hidden shows it again.
            image.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean onItemClick(RecyclerViewHolder holder, RichContentMessage content, UiMessage uiMessage,
                                  int position, List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        // A card with no URL has nowhere to go, so it returns false and opens nothing.
        if (TextUtils.isEmpty(content.getUrl())) {
            return false;
        }
        // Links from cards and from text messages go through one shared handler, which also gets
        // the message.
        TextMessageItemProvider.onLinkClick(holder.getContext(), content.getUrl(), uiMessage.getMessage());
        return true;
    }

    @Override
    public Spannable getSummarySpannable(Context context, RichContentMessage content) {
        // A null title leaves just the link label.
        return new SpannableString(context.getString(R.string.rc_reference_link)
                + (content.getTitle() == null ? "" : content.getTitle()));
    }
}
