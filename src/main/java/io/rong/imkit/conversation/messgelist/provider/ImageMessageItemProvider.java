/*
 * Shows a picture message within a square box of a fixed size in dp, and on a tap opens it in a
 * single-picture preview. sourceOf picks what to load in a fixed order of preference, down to an
 * inline Base64 thumbnail and finally the remote URI. The row has no bubble, and its summary is
 * the shared image string.
 */
package io.rong.imkit.conversation.messgelist.provider;

import android.content.Context;
import android.net.Uri;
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
import io.rong.message.ImageMessage;

import java.io.File;
import java.util.List;

/** A picture: the local file while it is there, else the thumbnail or the uploaded picture; a tap opens it large. */
public class ImageMessageItemProvider extends BaseMessageItemProvider<ImageMessage> {

    /**
     * The largest width and height of the picture, in dp.
     */
    private static final int MAX_SIZE_DP = 160;

    /**
     * The picture stands without a bubble; the read mark is turned on.
     */
    public ImageMessageItemProvider() {
        mConfig.showContentBubble = false;
        mConfig.showReadState = true;
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.rc_item_image_message;
    }

    @Override
    protected boolean isMessageViewType(MessageContent messageContent) {
        return messageContent instanceof ImageMessage;
    }

    @Override
    protected void bindMessageContentViewHolder(RecyclerViewHolder holder, RecyclerViewHolder parentHolder,
                                                ImageMessage content, UiMessage uiMessage, int position,
                                                List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        ImageView image = holder.findViewById(R.id.rc_image);
        if (image == null) {
            return;
        }
        // 160 dp times density, truncated: at density 2.625 this is 420 px.
        int max = (int) (MAX_SIZE_DP * holder.getContext().getResources().getDisplayMetrics().density);
        // Max width, max height and adjustViewBounds together keep the picture's aspect ratio
        // while no side exceeds max; a wide picture fills the width and gets shorter.
        image.setMaxWidth(max);
        image.setMaxHeight(max);
        image.setAdjustViewBounds(true);
        // The source may be a Uri or a byte array; Glide takes either as its model.
        Object source = sourceOf(content);
        Glide.with(image).load(source).placeholder(R.drawable.comm_ic_emotion_placeholder).override(max).into(image);
    }

    /** The best picture there is: a local file, the thumbnail, the uploaded one, or the Base64 thumbnail. */
    static Object sourceOf(ImageMessage content) {
        Uri local = content.getLocalUri();
        // A local file counts only while it still exists on disk, so a sent picture whose file was
        // deleted falls through to the next source.
        if (local != null && local.getPath() != null && new File(local.getPath()).exists()) {
            return local;
        }
        if (content.getThumUri() != null) {
            return content.getThumUri();
        }
        if (content.getMediaUrl() != null) {
            return content.getMediaUrl();
        }
        // The thumbnail bytes are decoded from Base64 text; malformed text makes decode throw
        // IllegalArgumentException, and the remote URI is used instead.
        if (!TextUtils.isEmpty(content.getBase64())) {
            try {
                return Base64.decode(content.getBase64(), Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                return content.getRemoteUri();
            }
        }
        // Reached with no local file, thumbnail, media URL or Base64; the remote URI may itself be
        // null.
        return content.getRemoteUri();
    }

    @Override
    protected boolean onItemClick(RecyclerViewHolder holder, ImageMessage content, UiMessage uiMessage,
                                  int position, List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        RouteUtils.routeToSinglePicturePreviewActivity(holder.getContext(), uiMessage.getMessage(), true, true);
        return true;
    }

    @Override
    public Spannable getSummarySpannable(Context context, ImageMessage content) {
        return new SpannableString(context.getString(R.string.rce_reference_image));
    }
}
