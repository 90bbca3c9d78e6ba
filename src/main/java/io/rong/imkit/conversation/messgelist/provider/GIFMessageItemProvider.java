/*
 * Plays an animated picture inside the row, without a bubble, capped to a square box of a fixed
 * size in dp, and on a tap opens a single-picture preview. The picture is loaded from the first
 * source that is there: a local file that exists, then the remote URI, then the media URL.
 */
package io.rong.imkit.conversation.messgelist.provider;

import android.content.Context;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.R;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.model.MessageContent;
import io.rong.message.GIFMessage;

import java.io.File;
import java.util.List;

/** An animated picture, played in the row; a tap opens it large. */
public class GIFMessageItemProvider extends BaseMessageItemProvider<GIFMessage> {

    /**
     * The largest side of the played picture, in dp; it is turned into pixels for each bind.
     */
    private static final int MAX_SIZE_DP = 160;

    /**
     * The picture stands on its own, so the bubble is off; the read mark is turned on.
     */
    public GIFMessageItemProvider() {
        mConfig.showContentBubble = false;
        mConfig.showReadState = true;
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.rc_item_gif_message;
    }

    @Override
    protected boolean isMessageViewType(MessageContent messageContent) {
        return messageContent instanceof GIFMessage;
    }

    @Override
    protected void bindMessageContentViewHolder(RecyclerViewHolder holder, RecyclerViewHolder parentHolder,
                                                GIFMessage content, UiMessage uiMessage, int position,
                                                List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        ImageView image = holder.findViewById(R.id.rc_gif);
        // If the layout has no picture view, nothing is loaded.
        if (image == null) {
            return;
        }
        // dp times screen density, cut to an int: 160 dp at density 3.0 gives 480 px, at 2.625 it
        // gives 420.
        int max = (int) (MAX_SIZE_DP * holder.getContext().getResources().getDisplayMetrics().density);
        Uri local = content.getLocalUri();
        // Unlike images, there is no thumbnail step here: a missing local file goes straight to
        // the remote URI, then to the media URL.
        Uri source = local != null && local.getPath() != null && new File(local.getPath()).exists()
                ? local : content.getRemoteUri() != null ? content.getRemoteUri() : content.getMediaUrl();
        // asGif makes Glide decode the source as an animation, and override asks it to size the
        // request to max by max pixels.
        Glide.with(image).asGif().load(source).placeholder(R.drawable.comm_ic_emotion_placeholder).override(max).into(image);
    }

    @Override
    protected boolean onItemClick(RecyclerViewHolder holder, GIFMessage content, UiMessage uiMessage,
                                  int position, List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        RouteUtils.routeToSinglePicturePreviewActivity(holder.getContext(), uiMessage.getMessage(), false, true);
        return true;
    }

    @Override
    public Spannable getSummarySpannable(Context context, GIFMessage content) {
        // Uses the same summary string as plain images, so a GIF and a picture look alike in a
        // summary.
        return new SpannableString(context.getString(R.string.rce_reference_image));
    }
}
