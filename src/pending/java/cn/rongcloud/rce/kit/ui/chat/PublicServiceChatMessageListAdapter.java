/*
 * Renders public-service messages as list rows and opens their detail page on tap. newView
 * inflates a row and stores a PublicServiceViewHolder as its tag. bindView reads that holder back
 * and fills the date, title, image, sender portrait and name for rich-content or image messages,
 * and does nothing for other content types. The tapped row's name and URL are kept as keyed view
 * tags and passed to RceWebBridgeActivity. isFastDoubleClick shares one timestamp and view id
 * across all rows to drop repeat taps, and sortBySentTimeDecs reorders the backing list and
 * refreshes it.
 */
package cn.rongcloud.rce.kit.ui.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.web.RceWebBridgeActivity;

import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imkit.widget.adapter.BaseAdapter;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ImageMessage;
import io.rong.message.PublicServiceRichContentMessage;
import io.rong.message.RichContentItem;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class PublicServiceChatMessageListAdapter
        extends io.rong.imkit.widget.adapter.BaseAdapter<UIMessage> {

    private final Context mContext;
    /**
     * Time and view id of the last accepted tap; isFastDoubleClick reads and updates them for
     * every row of this adapter.
     */
    long lastClickTime;
    int lastClickViewId;
    /**
     * Length in milliseconds of the window in which a second tap on the same view id is dropped.
     */
    final long durTime = 1000L;

    public PublicServiceChatMessageListAdapter(Context context) {
        super(context);
        mContext = context;
        // The inflater field is declared below but assigned here, before any newView call can use
        // it.
        mInflater = LayoutInflater.from(context);
    }

    private LayoutInflater mInflater;

    @Override
    protected View newView(Context context, int position, ViewGroup group) {
        // Inflated without a parent; the holder set as the tag is what bindView casts back, so
        // every row passed to bindView must come from here.
        View convertView = mInflater.inflate(R.layout.rce_item_public_service, null);
        PublicServiceViewHolder publicServiceViewHolder = new PublicServiceViewHolder();
        publicServiceViewHolder.ivPortrait = (AsyncImageView) convertView.findViewById(R.id.iv_portrait);
        publicServiceViewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
        publicServiceViewHolder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
        publicServiceViewHolder.ivContent = (AsyncImageView) convertView.findViewById(R.id.iv_content);
        publicServiceViewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
        convertView.setTag(publicServiceViewHolder);

        return convertView;
    }

    @Override
    protected void bindView(View view, int position, UIMessage data) {

        if (data == null)
            return;

        PublicServiceViewHolder holder = (PublicServiceViewHolder) view.getTag();

        MessageContent messageContent = data.getContent();
        boolean isRichContent = messageContent instanceof PublicServiceRichContentMessage;
        boolean isImageContent = messageContent instanceof ImageMessage;

        if (isRichContent) {
            PublicServiceRichContentMessage publicServiceRichContentMessage = (PublicServiceRichContentMessage) messageContent;
            RichContentItem richContentItem = publicServiceRichContentMessage.getMessage();
            // A rich message without an item clears the date, title, image and click listener, so
            // a recycled row neither shows nor opens the previous message.
            if (richContentItem == null) {
                holder.tvTitle.setText("");
                holder.tvDate.setText("");
                holder.ivContent.setImageDrawable(null);
                view.setOnClickListener(null);
                return;
            }
            // The pattern gives month and day with Chinese unit characters, e.g. a message sent on
            // 5 March at 14:07 shows as 03月05日 14:07.
            String date = formatDate(data.getSentTime(), "MM月dd日 HH:mm");

            holder.tvDate.setText(date);
            // The title is made visible again here because the image branch hides it and rows are
            // recycled.
            holder.tvTitle.setVisibility(View.VISIBLE);
            holder.tvTitle.setText(richContentItem.getTitle());
            holder.ivContent.setResource(richContentItem.getImageUrl(), 0);
            String name = "";
            UserInfo userInfo = data.getUserInfo();
            if (userInfo != null) {
                holder.ivPortrait.setAvatar(userInfo.getPortraitUri());
                name = userInfo.getName();
                holder.tvName.setText(userInfo.getName());
            } else {
                holder.ivPortrait.setImageDrawable(null);
                holder.tvName.setText("");
            }
            // Keyed tags leave the holder in the plain tag intact, and the listener reads name and
            // URL from the tapped view at click time rather than from captured locals.
            view.setTag(R.id.public_service_content_name, name);
            view.setTag(R.id.public_service_content_url, richContentItem.getUrl());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Drops the tap if the same view id was accepted less than a second ago.
                    if (isFastDoubleClick(v.getId()))
                        return;
                    String name = (String) v.getTag(R.id.public_service_content_name);
                    String url = (String) v.getTag(R.id.public_service_content_url);
                    RceWebBridgeActivity.startActivity(mContext, RceWebBridgeActivity.class, "public_service_details", name, url, false);
                }
            });
        } else if (isImageContent) {
            ImageMessage imageMessage = (ImageMessage) messageContent;
            if (imageMessage != null) {
                // Image rows have no title.
                holder.tvTitle.setVisibility(View.GONE);
                String date = formatDate(data.getSentTime(), "MM月dd日 HH:mm");
                holder.tvDate.setText(date);
                holder.ivContent.setAvatar(imageMessage.getRemoteUri());
                String name = "";
                UserInfo userInfo = data.getUserInfo();
                if (userInfo != null) {
                    holder.ivPortrait.setAvatar(userInfo.getPortraitUri());
                    name = userInfo.getName();
                    holder.tvName.setText(userInfo.getName());
                } else {
                    holder.ivPortrait.setImageDrawable(null);
                    holder.tvName.setText("");
                }
                view.setTag(R.id.public_service_content_name, name);
                // The image's remote URI becomes the page opened on tap, through the same web
                // activity as rich content.
                final String url = imageMessage.getRemoteUri().toString();
                view.setTag(R.id.public_service_content_url, url);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isFastDoubleClick(v.getId()))
                            return;
                        String name = (String) v.getTag(R.id.public_service_content_name);
                        String url = (String) v.getTag(R.id.public_service_content_url);
                        RceWebBridgeActivity.startActivity(mContext, RceWebBridgeActivity.class, "public_service_details", name, url, false);
                    }
                });

            }
        }
    }


    /**
     * Returns true for a tap on the same view id within durTime of the last accepted tap; only
     * accepted taps update the stored time. Example: taps at 0 ms, 600 ms and 1100 ms on one id
     * give false, true, false, since 1100 - 0 is not below 1000. Math.abs makes a clock that moved
     * back by under a second also count as a repeat.
     */
    protected boolean isFastDoubleClick(int viewId) {
        long time = System.currentTimeMillis();
        if (lastClickViewId == viewId && Math.abs(time - lastClickTime) < durTime) {
            return true;
        }
        lastClickTime = time;
        lastClickViewId = viewId;
        return false;
    }


    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever the list is re-sorted.
        return position;
    }


    public void sortBySentTimeDecs() {
        // Swapping the arguments reverses UIMessage's own compareTo order.
        Comparator<UIMessage> uiMessageComparator = new Comparator<UIMessage>() {
            @Override
            public int compare(UIMessage o1, UIMessage o2) {
                return o2.compareTo(o1);
            }
        };

        // Sorts mList in place; the refresh after it makes rows rebind in the new order.
        Collections.sort(this.mList, uiMessageComparator);
        notifyDataSetChanged();
    }


    private String formatDate(long time, String format) {
        // A new formatter is built on each call and uses the default locale and time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        return simpleDateFormat.format(new Date(time));
    }

    class ImageViewHolder {
        public LinearLayout llyTop;
        public AsyncImageView ivPortrait;
        public TextView tvName;
        public TextView tvDate;
        public AsyncImageView ivContent;
    }

    /**
     * Child views looked up once in newView so bindView does not search the layout again.
     */
    class PublicServiceViewHolder {
        public LinearLayout llyTop;
        public AsyncImageView ivPortrait;
        public TextView tvName;
        public TextView tvDate;
        public AsyncImageView ivContent;
        public TextView tvTitle;
    }
}
