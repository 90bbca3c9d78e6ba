package io.rong.imkit.feature.publicservice.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.R;
import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.publicservice.message.PublicServiceMultiRichContentMessage;
import io.rong.message.RichContentItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Several articles in one message: the first large (picture and title), the others listed below
 * it (rc_list shows the second and later ones). A tap on the first or a listed one opens it.
 */
public class PublicServiceMultiRichContentMessageProvider
        extends BaseMessageItemProvider<PublicServiceMultiRichContentMessage> {

    public PublicServiceMultiRichContentMessageProvider() {
        mConfig.showContentBubble = false;
        mConfig.showReadState = false;
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.rc_item_public_service_multi_rich_content_message;
    }

    @Override
    protected boolean isMessageViewType(MessageContent messageContent) {
        return messageContent instanceof PublicServiceMultiRichContentMessage;
    }

    @Override
    protected void bindMessageContentViewHolder(RecyclerViewHolder holder, RecyclerViewHolder parentHolder,
                                                PublicServiceMultiRichContentMessage content, UiMessage uiMessage,
                                                int position, List<UiMessage> list,
                                                IViewProviderListener<UiMessage> listener) {
        final ArrayList<RichContentItem> items = content.getMessages();
        RichContentItem first = items == null || items.isEmpty() ? null : items.get(0);
        holder.text(R.id.rc_title, first == null ? "" : first.getTitle());
        ImageView image = holder.findViewById(R.id.rc_img);
        if (image != null && first != null && !TextUtils.isEmpty(first.getImageUrl())) {
            Glide.with(image).load(first.getImageUrl()).into(image);
        } else if (image != null) {
            Glide.with(image).clear(image);
            image.setImageDrawable(null);
        }
        ListView listView = holder.findViewById(R.id.rc_list);
        if (listView == null) {
            return;
        }
        final List<RichContentItem> rest = items == null || items.size() < 2
                ? new ArrayList<>() : new ArrayList<>(items.subList(1, items.size()));
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return rest.size();
            }

            @Override
            public Object getItem(int i) {
                return rest.get(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View convertView, ViewGroup parent) {
                View view = convertView != null ? convertView : LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.rc_item_public_service_list, parent, false);
                RichContentItem item = rest.get(i);
                TextView title = view.findViewById(R.id.rc_title);
                if (title != null) {
                    title.setText(item.getTitle());
                }
                ImageView image = view.findViewById(R.id.rc_img);
                if (image != null && !TextUtils.isEmpty(item.getImageUrl())) {
                    Glide.with(image).load(item.getImageUrl()).into(image);
                } else if (image != null) {
                    Glide.with(image).clear(image);
                    image.setImageDrawable(null);
                }
                return view;
            }
        });
        listView.setOnItemClickListener((parent, view, i, id) -> {
            String url = rest.get(i).getUrl();
            if (!TextUtils.isEmpty(url)) {
                RouteUtils.routeToWebActivity(view.getContext(), url);
            }
        });
    }

    @Override
    protected boolean onItemClick(RecyclerViewHolder holder, PublicServiceMultiRichContentMessage content,
                                  UiMessage uiMessage, int position, List<UiMessage> list,
                                  IViewProviderListener<UiMessage> listener) {
        ArrayList<RichContentItem> items = content.getMessages();
        if (items == null || items.isEmpty() || TextUtils.isEmpty(items.get(0).getUrl())) {
            return false;
        }
        RouteUtils.routeToWebActivity(holder.getContext(), items.get(0).getUrl());
        return true;
    }

    @Override
    public Spannable getSummarySpannable(Context context, PublicServiceMultiRichContentMessage content) {
        ArrayList<RichContentItem> items = content.getMessages();
        String title = items == null || items.isEmpty() ? null : items.get(0).getTitle();
        return new SpannableString(title == null ? "" : title);
    }
}
