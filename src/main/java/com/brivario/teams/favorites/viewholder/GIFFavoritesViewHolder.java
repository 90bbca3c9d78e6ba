/*
 * Shows a favorited GIF: it parses the stored content into a GIFMessage, loads its media URL as an
 * animated image and may show a status line. That line can appear only for media on the outer IM
 * host, based on the favorite's create date.
 */
package com.brivario.teams.favorites.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.common.util.TimeUtil;

import com.brivario.teams.R;
import com.brivario.teams.favorites.FavoritesUtils;
import com.brivario.teams.favorites.UIFavoritesInfo;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.utils.WebUrlUtils;
import io.rong.imlib.model.Message;
import io.rong.message.GIFMessage;

/**
 * GIF消息
 * 布局：基础信息+GIF图片布局
 */
public class GIFFavoritesViewHolder extends BaseFeedViewHolder {

    private ImageView imageView;
    private TextView fileStatus;
    public GIFFavoritesViewHolder(Context context, View inflate) {
        super(context, inflate);
        imageView = inflate.findViewById(R.id.rc_img);
        fileStatus = inflate.findViewById(R.id.rce_favorites_item_file_status);

    }

    @Override
    public void update(UIFavoritesInfo uiFavoritesInfo) {
        super.update(uiFavoritesInfo);

        Message message = renderMessage(uiFavoritesInfo);
        // The cast assumes this holder is only used for GIF favorites.
        GIFMessage gifMessage = (GIFMessage) FavoritesUtils.renderByteToMessageContent(getContext(), message, uiFavoritesInfo.getFavoritesInfo().getType(), uiFavoritesInfo.getFavoritesInfo().getFavoritesContentInfo().getContent().getBytes());

        message.setContent(gifMessage);

        uiFavoritesInfo.setMessage(message);

        // With no media URL nothing is loaded, so the image view keeps whatever it showed before.
        if (gifMessage.getMediaUrl() != null) {
            // 加载GIF图片
            GlideKitImageEngine.getInstance().loadAsGifImage(imageView.getContext(), gifMessage.getMediaUrl().toString(), imageView);
        }

        // Expiry applies only to media on the outer IM host. Other URLs hide fileStatus.
        if (WebUrlUtils.getInstance().isOuterIMHostUrl(gifMessage.getMediaUrl())) {
            // The sent time is the favorite's create date set by renderMessage, not the original
            // message time.
            if (TimeUtil.isBeforeTimeDuration(message.getSentTime())) {
                fileStatus.setVisibility(View.VISIBLE);
            } else {
                fileStatus.setVisibility(View.GONE);
            }
        } else {
            // Reset on every bind so a reused row doesn't show another item's status.
            fileStatus.setVisibility(View.GONE);
        }
    }
}
