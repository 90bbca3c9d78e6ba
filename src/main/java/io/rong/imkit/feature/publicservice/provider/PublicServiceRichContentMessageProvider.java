package io.rong.imkit.feature.publicservice.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.R;
import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.publicservice.message.PublicServiceRichContentMessage;
import io.rong.message.RichContentItem;

import java.util.List;

/** An article an account sent: its picture, title and digest; a tap opens it. */
public class PublicServiceRichContentMessageProvider extends BaseMessageItemProvider<PublicServiceRichContentMessage> {

    public PublicServiceRichContentMessageProvider() {
        mConfig.showContentBubble = false;
        mConfig.showReadState = false;
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.rc_item_public_service_rich_content_message;
    }

    @Override
    protected boolean isMessageViewType(MessageContent messageContent) {
        return messageContent instanceof PublicServiceRichContentMessage;
    }

    @Override
    protected void bindMessageContentViewHolder(RecyclerViewHolder holder, RecyclerViewHolder parentHolder,
                                                PublicServiceRichContentMessage content, UiMessage uiMessage,
                                                int position, List<UiMessage> list,
                                                IViewProviderListener<UiMessage> listener) {
        RichContentItem item = content.getMessage();
        holder.text(R.id.rc_title, item == null ? "" : item.getTitle());
        holder.text(R.id.rc_content, item == null ? "" : item.getDigest());
        ImageView image = holder.findViewById(R.id.rc_img);
        if (image != null) {
            if (item == null || TextUtils.isEmpty(item.getImageUrl())) {
                image.setVisibility(View.GONE);
            } else {
                image.setVisibility(View.VISIBLE);
                Glide.with(image).load(item.getImageUrl()).into(image);
            }
        }
    }

    @Override
    protected boolean onItemClick(RecyclerViewHolder holder, PublicServiceRichContentMessage content,
                                  UiMessage uiMessage, int position, List<UiMessage> list,
                                  IViewProviderListener<UiMessage> listener) {
        RichContentItem item = content.getMessage();
        if (item == null || TextUtils.isEmpty(item.getUrl())) {
            return false;
        }
        RouteUtils.routeToWebActivity(holder.getContext(), item.getUrl());
        return true;
    }

    @Override
    public Spannable getSummarySpannable(Context context, PublicServiceRichContentMessage content) {
        RichContentItem item = content.getMessage();
        return new SpannableString(item == null || item.getTitle() == null ? "" : item.getTitle());
    }
}
