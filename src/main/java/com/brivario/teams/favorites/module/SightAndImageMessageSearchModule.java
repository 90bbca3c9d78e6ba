/*
 * Shows favorited short videos ("RC:SightMsg") and images ("RC:ImgMsg") in one search category.
 * getItemViewType maps each item's type to a layout id, and onCreateViewHolder reads that id back
 * from the row view's tag to pick the sight or image holder, so the two must stay in step. Each
 * holder decodes the stored content, attaches it to the item's Message, loads the thumbnail and
 * sets a file-status label. The sight holder also prints the duration through getSightDuration and
 * unitFormat. The offset, count and attach-tag methods return fixed values or do nothing.
 */
package com.brivario.teams.favorites.module;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.util.TimeUtil;

import com.brivario.teams.R;
import com.brivario.teams.favorites.FavoritesUtils;
import com.brivario.teams.favorites.UIFavoritesInfo;
import com.brivario.teams.favorites.viewholder.BaseSearchViewHolder;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.utils.WebUrlUtils;
import io.rong.imlib.model.Message;
import io.rong.message.ImageMessage;
import io.rong.message.SightMessage;

import java.util.List;

public class SightAndImageMessageSearchModule extends FavoritesSimpleSearchModule {

    @Override
    public void changeOffset() {

    }

    /**
     * Formats a duration in seconds as MM:SS under one hour and HH:MM:SS from one hour up. For
     * example, 125 gives minutes 2 and "02:05". 3725 gives hours 1, minutes 2 and seconds
     * 3725-3600-120=5, so "01:02:05". Zero or negative input gives "00:00", and 360000 seconds or
     * more (hours above 99) is capped at "99:59:59".
     */
    public String getSightDuration(int seconds) {
        if (seconds <= 0) {
            return "00:00";
        } else {
            int minutes = seconds / 60;
            int hours;
            int remainingMinutes;
            if (minutes < 60) {
                int remainingSeconds = seconds % 60;
                return this.unitFormat(minutes) + ":" + this.unitFormat(remainingSeconds);
            } else {
                hours = minutes / 60;
                if (hours > 99) {
                    return "99:59:59";
                } else {
                    remainingMinutes = minutes % 60;
                    int remainingSeconds = seconds - hours * 3600 - remainingMinutes * 60;
                    return this.unitFormat(hours) + ":" + this.unitFormat(remainingMinutes) + ":" + this.unitFormat(remainingSeconds);
                }
            }
        }
    }

    /**
     * Pads 0 to 9 to two digits, so 7 becomes "07"; values of 10 and above, and negatives, are
     * printed as they are.
     */
    public String unitFormat(int value) {
        String result;
        if (0 <= value && value < 10) {
            result = "0" + Integer.toString(value);
        } else {
            result = "" + value;
        }

        return result;
    }

    @Override
    public String getHint(Context context) {
        return context.getString(R.string.favorites_search_sight_image_category_hint);
    }

    @Override
    public int getItemViewType(UIFavoritesInfo info, int position) {
        // Any type other than the two search types yields -1, which matches neither layout in
        // onCreateViewHolder.
        return info.getFavoritesInfo().getType().equals("RC:ImgMsg") ? R.layout.rce_favorites_item_image: info.getFavoritesInfo().getType().equals("RC:SightMsg") ? R.layout.rce_favorites_item_sight: -1;
    }

    @Override
    public String getCategoryName(Context context) {
        return context.getString(R.string.favorites_search_sight_image_category);
    }

    @Override
    public int getPageOffset() {
        return 0;
    }

    @Override
    public void resetOffset() {

    }

    @Override
    public String getSearchWord() {
        return null;
    }

    @Override
    public int getTotalSearchResultCount(List list) {
        return 0;
    }

    @Override
    public int getItemCount(List list) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view) {
        // The tag must hold the Integer layout id. A view tagged with neither layout id gets a
        // null holder.
        int layoutId = (Integer)view.getTag();
        if (layoutId == R.layout.rce_favorites_item_sight) {
            return new SightFavoritesSearchViewHolder(context, view);
        } else {
            return layoutId == R.layout.rce_favorites_item_image ? new ImageFavoritesSearchViewHolder(context, view): null;
        }
    }

    @Override
    public long getAttachTag() {
        return 0;
    }

    @Override
    public void setAttachTag(long attachTag) {

    }

    @Override
    public List<String> getSearchType() {
        // Clears the shared typesList first, so each call returns exactly these two types in this
        // order.
        this.typesList.clear();
        this.typesList.add("RC:SightMsg");
        this.typesList.add("RC:ImgMsg");
        return this.typesList;
    }

    /**
     * Binds a sight row with a thumbnail, a formatted duration and a file-status label, all taken
     * from the decoded SightMessage.
     */
    class SightFavoritesSearchViewHolder extends BaseSearchViewHolder{

        private ImageView imageView;

        private TextView textView;

        private TextView fileStatus;

        public SightFavoritesSearchViewHolder(Context context, View itemView) {
            super(context, itemView);
            this.imageView = (ImageView)itemView.findViewById(R.id.rc_sight_thumb);
            this.textView = (TextView)itemView.findViewById(R.id.rc_sight_time);
            this.fileStatus = (TextView)itemView.findViewById(R.id.rce_favorites_item_file_status);
        }

        @Override
        public void update(UIFavoritesInfo data) {
            super.update(data);
            Message message = renderMessage(data);
            // The cast expects the content decoded from the item's stored bytes to be a
            // SightMessage, the type that getItemViewType maps to this holder's layout.
            SightMessage sightMessage = (SightMessage)FavoritesUtils.renderByteToMessageContent(getContext(), message, data.getFavoritesInfo().getType(), data.getFavoritesInfo().getFavoritesContentInfo().getContent().getBytes());
            message.setContent(sightMessage);
            data.setMessage(message);
            GlideKitImageEngine.getInstance().loadImage(this.imageView.getContext(), sightMessage.getThumbUri(), this.imageView);
            // Reaches the outer module's formatter through the qualified this, because the holder
            // is an inner class.
            this.textView.setText(SightAndImageMessageSearchModule.this.getSightDuration(sightMessage.getDuration()));
            // File status is only shown when the media URL is on the outer IM host. For other URLs
            // it is hidden.
            if (WebUrlUtils.getInstance().isOuterIMHostUrl(sightMessage.getMediaUrl())) {
                // Both GONE branches matter because RecyclerView reuses holders, so a row that was
                // VISIBLE for an earlier item must be reset.
                if (TimeUtil.isBeforeTimeDuration(message.getSentTime())) {
                    this.fileStatus.setVisibility(View.VISIBLE);
                } else {
                    this.fileStatus.setVisibility(View.GONE);
                }
            } else {
                this.fileStatus.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Follows the same flow as the sight holder but has no duration. The thumbnail comes from
     * getThumUri, and the same outer-host and sent-time checks decide the file-status label.
     */
    class ImageFavoritesSearchViewHolder extends BaseSearchViewHolder{
        private ImageView imageView;

        private TextView fileStatus;

        public ImageFavoritesSearchViewHolder(Context context, View itemView) {
            super(context, itemView);
            this.imageView = (ImageView)itemView.findViewById(R.id.rc_img);
            this.fileStatus = (TextView)itemView.findViewById(R.id.rce_favorites_item_file_status);
        }

        @Override
        public void update(UIFavoritesInfo data) {
            super.update(data);
            Message message = renderMessage(data);
            ImageMessage imageMessage = (ImageMessage)FavoritesUtils.renderByteToMessageContent(getContext(), message, data.getFavoritesInfo().getType(), data.getFavoritesInfo().getFavoritesContentInfo().getContent().getBytes());
            message.setContent(imageMessage);
            data.setMessage(message);
            GlideKitImageEngine.getInstance().loadImage(this.imageView.getContext(), imageMessage.getThumUri(), this.imageView);
            if (WebUrlUtils.getInstance().isOuterIMHostUrl(imageMessage.getMediaUrl())) {
                if (TimeUtil.isBeforeTimeDuration(message.getSentTime())) {
                    this.fileStatus.setVisibility(View.VISIBLE);
                } else {
                    this.fileStatus.setVisibility(View.GONE);
                }
            } else {
                this.fileStatus.setVisibility(View.GONE);
            }
        }
    }
}
