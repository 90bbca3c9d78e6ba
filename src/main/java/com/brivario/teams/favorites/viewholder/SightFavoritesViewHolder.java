/*
 * Binds a favorited short-video entry. The stored content is decoded into a SightMessage, attached
 * to the Message from renderMessage and saved into the UIFavoritesInfo. Whether NetIsolationUtil
 * flags the media URL decides what goes into the thumbnail view, the duration label and the play
 * icon. The file-status label follows the same host and sent-time rule as the image holder.
 * getSightDuration and unitFormat turn the clip length into a clock string.
 */
package com.brivario.teams.favorites.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.rongcloud.common.util.TimeUtil;

import com.brivario.teams.R;
import com.brivario.teams.favorites.FavoritesUtils;
import com.brivario.teams.favorites.UIFavoritesInfo;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.rcelib.utils.NetIsolationUtil;
import io.rong.imkit.utils.WebUrlUtils;
import io.rong.imlib.model.Message;
import io.rong.message.SightMessage;

public class SightFavoritesViewHolder extends BaseFeedViewHolder {

    private ImageView imageView;
    private TextView textView;
    private ImageView startImageView;
    private TextView fileStatus;

    public SightFavoritesViewHolder(Context context, View itemView) {
        super(context, itemView);
        imageView = itemView.findViewById(R.id.rc_sight_thumb);
        textView = itemView.findViewById(R.id.rc_sight_time);
        startImageView = itemView.findViewById(R.id.rc_sight_start);
        fileStatus = itemView.findViewById(R.id.rce_favorites_item_file_status);
    }

    @Override
    public void update(UIFavoritesInfo info) {
        super.update(info);
        Message message = renderMessage(info);
        // The favorite must decode as a SightMessage; content of any other class fails this cast
        // with ClassCastException.
        SightMessage sightMessage =
                (SightMessage)
                        FavoritesUtils.renderByteToMessageContent(
                                getContext(),
                                message,
                                info.getFavoritesInfo().getType(),
                                info.getFavoritesInfo().getFavoritesContentInfo().getContent()
                                        .getBytes());
        message.setContent(sightMessage);
        info.setMessage(message);

        // A null media URL becomes the empty string, so isIMIsolation always receives a non-null
        // argument.
        String imageUrl =
                sightMessage.getMediaUrl() != null ? sightMessage.getMediaUrl().toString() : "";
        if (NetIsolationUtil.isIMIsolation(imageUrl)) {
            GlideKitImageEngine.getInstance()
                    .loadImage(
                            imageView.getContext(),
                            sightMessage.getMediaUrl().toString(),
                            imageView);
            // In the isolation branch, the grey isolation drawable is set on the thumbnail view
            // right after the load call is issued, and the duration label is hidden.
            imageView.setImageDrawable(
                    ContextCompat.getDrawable(
                            imageView.getContext(), R.drawable.rce_fg_grey_isolation));
            textView.setVisibility(View.GONE);
        } else {
            // Otherwise the thumbnail URI is loaded, and the formatted duration and the play icon
            // are both made visible.
            GlideKitImageEngine.getInstance()
                    .loadImage(
                            imageView.getContext(),
                            sightMessage.getThumbUri().toString(),
                            imageView);
            textView.setText(getSightDuration(sightMessage.getDuration()));
            textView.setVisibility(View.VISIBLE);
            startImageView.setVisibility(View.VISIBLE);
        }

        // Same rule as the image holder: the status label is only shown for media on the outer
        // IM host.
        if (WebUrlUtils.getInstance().isOuterIMHostUrl(sightMessage.getMediaUrl())) {
            if (TimeUtil.isBeforeTimeDuration(message.getSentTime())) {
                fileStatus.setVisibility(View.VISIBLE);
            } else {
                fileStatus.setVisibility(View.GONE);
            }
        } else {
            fileStatus.setVisibility(View.GONE);
        }
    }

    /**
     * Formats a duration in seconds as MM:SS below one hour and HH:MM:SS from one hour up, capped
     * at 99:59:59. Zero or a negative value gives 00:00. For 125, minute is 2 and second is 5,
     * giving 02:05.
     */
    public String getSightDuration(int duration) {
        if (duration <= 0) {
            return "00:00";
        }

        int minute = duration / 60;
        if (minute < 60) {
            int second = duration % 60;
            return unitFormat(minute) + ":" + unitFormat(second);
        }

        // For 3725, minute 62 gives hour 1, then minute becomes 2 and second is 3725 - 3600 - 120
        // = 5, giving 01:02:05. Hour first exceeds 99 at 360000 seconds, which returns the cap.
        int hour = minute / 60;
        if (hour > 99) {
            return "99:59:59";
        }
        minute = minute % 60;
        int second = duration - hour * 3600 - minute * 60;
        return unitFormat(hour) + ":" + unitFormat(minute) + ":" + unitFormat(second);
    }

    /**
     * Pads 0 through 9 with one leading zero, so 5 becomes 05. Negative numbers and values of 10
     * or more are returned unpadded, so 42 stays 42.
     */
    public String unitFormat(int i) {
        String retStr;
        if (i >= 0 && i < 10) {
            retStr = "0" + i;
        } else {
            retStr = "" + i;
        }
        return retStr;
    }
}
