/*
 * Shows a short video as its first frame and its length in minutes and seconds, without a bubble,
 * and on a tap opens it in the single-picture preview. The frame comes from the thumbnail URI, or
 * else from Base64 thumbnail bytes in the content. The length is set before the frame view is
 * looked up, so it is shown even when the layout lacks that view.
 */
package io.rong.imkit.conversation.messgelist.provider;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.R;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.model.MessageContent;
import io.rong.message.SightMessage;

import java.util.List;
import java.util.Locale;

/** A short video: its first frame and length; a tap plays it. */
public class SightMessageItemProvider extends BaseMessageItemProvider<SightMessage> {

    /**
     * The largest side of the first frame, in dp.
     */
    private static final int MAX_SIZE_DP = 160;

    /**
     * The frame stands without a bubble; the read mark is turned on.
     */
    public SightMessageItemProvider() {
        mConfig.showContentBubble = false;
        mConfig.showReadState = true;
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.rc_item_sight_message;
    }

    @Override
    protected boolean isMessageViewType(MessageContent messageContent) {
        return messageContent instanceof SightMessage;
    }

    @Override
    protected void bindMessageContentViewHolder(RecyclerViewHolder holder, RecyclerViewHolder parentHolder,
                                                SightMessage content, UiMessage uiMessage, int position,
                                                List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        int seconds = content.getDuration();
        // Seconds become m:ss: 75 gives 1:15 and 9 gives 0:09; minutes are not capped, so 3700
        // gives 61:40.
        holder.text(R.id.rc_sight_duration, String.format(Locale.getDefault(), "%d:%02d", seconds / 60, seconds % 60));
        ImageView thumb = holder.findViewById(R.id.rc_sight_thumb);
        if (thumb == null) {
            return;
        }
        // 160 dp times density, truncated to whole pixels: 480 at density 3.0.
        int max = (int) (MAX_SIZE_DP * holder.getContext().getResources().getDisplayMetrics().density);
        Object source = content.getThumbUri();
        // Base64 is decoded only when there is no thumbnail URI; malformed text throws
        // IllegalArgumentException and leaves the source null.
        if (source == null && !TextUtils.isEmpty(content.getBase64())) {
            try {
                source = Base64.decode(content.getBase64(), Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                source = null;
            }
        }
        // With a null source Glide has nothing to load, and with only a placeholder set, that
        // placeholder is what stays in the frame.
        Glide.with(thumb).load(source).placeholder(R.drawable.comm_ic_emotion_placeholder).override(max).into(thumb);
    }

    @Override
    protected boolean onItemClick(RecyclerViewHolder holder, SightMessage content, UiMessage uiMessage,
                                  int position, List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        // Opens the same single-picture preview as GIFs, with the same two flags.
        RouteUtils.routeToSinglePicturePreviewActivity(holder.getContext(), uiMessage.getMessage(), false, true);
        return true;
    }

    @Override
    public Spannable getSummarySpannable(Context context, SightMessage content) {
        // The summary is a fixed video label and does not include the length.
        return new SpannableString(context.getString(R.string.rc_message_content_sight));
    }
}
