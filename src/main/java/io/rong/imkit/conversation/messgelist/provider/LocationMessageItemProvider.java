/*
 * Shows a shared place as its name and, when there is one, a map snapshot, and on a tap opens the
 * map preview screen with the whole location content. The snapshot view is shown or hidden on each
 * bind according to whether the content has an image URI.
 */
package io.rong.imkit.conversation.messgelist.provider;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.R;
import io.rong.imkit.feature.location.AMapPreviewActivity3D;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.model.MessageContent;
import io.rong.message.LocationMessage;

import java.util.List;

/** A place: its name and map snapshot; a tap shows it on the map screen. */
public class LocationMessageItemProvider extends BaseMessageItemProvider<LocationMessage> {

    /**
     * Turns on the read mark, which the config leaves off by default.
     */
    public LocationMessageItemProvider() {
        mConfig.showReadState = true;
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.rc_item_location_message;
    }

    @Override
    protected boolean isMessageViewType(MessageContent messageContent) {
        return messageContent instanceof LocationMessage;
    }

    @Override
    protected void bindMessageContentViewHolder(RecyclerViewHolder holder, RecyclerViewHolder parentHolder,
                                                LocationMessage content, UiMessage uiMessage, int position,
                                                List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        // A null place name shows as empty text, not as the word null.
        holder.text(R.id.rc_location_poi, content.getPoi() == null ? "" : content.getPoi());
        ImageView image = holder.findViewById(R.id.rc_location_image);
        // A layout without the snapshot view just shows the name.
        if (image != null) {
            if (content.getImgUri() != null) {
                // Setting VISIBLE on each bind matters because a reused row may have been hidden
                // for an earlier message that had no snapshot.
                image.setVisibility(View.VISIBLE);
                Glide.with(image).load(content.getImgUri()).into(image);
            } else {
                // With no image URI the view is removed from the layout, so the row shrinks to the
                // name alone.
                image.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected boolean onItemClick(RecyclerViewHolder holder, LocationMessage content, UiMessage uiMessage,
                                  int position, List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        Context context = holder.getContext();
        Intent intent = new Intent(context, AMapPreviewActivity3D.class);
        // The whole location content travels in the intent under the screen's own extra key, so
        // the screen gets the coordinates and name with no lookup.
        intent.putExtra(AMapPreviewActivity3D.EXTRA_LOCATION, content);
        context.startActivity(intent);
        return true;
    }

    @Override
    public Spannable getSummarySpannable(Context context, LocationMessage content) {
        // The summary is a fixed label and does not include the place name.
        return new SpannableString(context.getString(R.string.rc_message_content_location));
    }
}
