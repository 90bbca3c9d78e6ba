/*
 * Binds a favorited image entry to a list row. The stored content string is turned into bytes and
 * decoded by FavoritesUtils into an ImageMessage. That message is attached to the Message built by
 * renderMessage and written back into the UIFavoritesInfo. The picture is then loaded through
 * GlideKitImageEngine, and a file-status label is shown or hidden based on the media URL's host
 * and the message's sent time.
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
import io.rong.imkit.rcelib.utils.NetIsolationUtil;
import io.rong.imkit.utils.WebUrlUtils;
import io.rong.imlib.model.Message;
import io.rong.message.ImageMessage;

public class ImageFavoritesViewHolder extends BaseFeedViewHolder {

    private ImageView imageView;
    private TextView fileStatus;

    public ImageFavoritesViewHolder(Context context, View itemView) {
        super(context, itemView);
        imageView = itemView.findViewById(R.id.rc_img);
        fileStatus = itemView.findViewById(R.id.rce_favorites_item_file_status);
    }

    @Override
    public void update(UIFavoritesInfo info) {
        super.update(info);
        Message message = renderMessage(info);
        // The cast assumes the favorite's type decodes to an ImageMessage; content of any other
        // class throws ClassCastException here. The content string is converted with getBytes(),
        // which uses the platform default charset.
        ImageMessage imageMessage =
                (ImageMessage)
                        FavoritesUtils.renderByteToMessageContent(
                                getContext(),
                                message,
                                info.getFavoritesInfo().getType(),
                                info.getFavoritesInfo().getFavoritesContentInfo().getContent()
                                        .getBytes());
        message.setContent(imageMessage);
        // Writing the message back stores the decoded content in the same UIFavoritesInfo, so code
        // that holds this info after binding reads the full message rather than only the raw
        // content string.
        info.setMessage(message);
        // A null media URL becomes the empty string, so isIMIsolation always receives a non-null
        // argument.
        String imageUrl =
                imageMessage.getMediaUrl() != null ? imageMessage.getMediaUrl().toString() : "";
        // When NetIsolationUtil flags the media URL, the full media URL is loaded into the row;
        // otherwise the smaller thumbnail URI is used.
        if (NetIsolationUtil.isIMIsolation(imageUrl)) {
            GlideKitImageEngine.getInstance()
                    .loadImage(
                            imageView.getContext(),
                            imageMessage.getMediaUrl().toString(),
                            imageView);
        } else {
            GlideKitImageEngine.getInstance()
                    .loadImage(
                            imageView.getContext(),
                            imageMessage.getThumUri().toString(),
                            imageView);
        }
        // The file-status label is only shown for media on the outer IM host. It is shown when
        // TimeUtil reports the sent time as before its duration, and hidden otherwise.
        if (WebUrlUtils.getInstance().isOuterIMHostUrl(imageMessage.getMediaUrl())) {
            if (TimeUtil.isBeforeTimeDuration(message.getSentTime())) {
                fileStatus.setVisibility(View.VISIBLE);
            } else {
                fileStatus.setVisibility(View.GONE);
            }
        } else {
            fileStatus.setVisibility(View.GONE);
        }
    }
}
