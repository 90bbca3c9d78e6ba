package io.rong.imkit;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

/**
 * Loads the app's pictures with Glide: plain, circled portraits (with the default user or group portrait
 * while loading and when there is none), rounded and animated. The source may be a URL, a file path or a Uri.
 */
public class GlideKitImageEngine {

    private static final GlideKitImageEngine INSTANCE = new GlideKitImageEngine();

    private GlideKitImageEngine() {
    }

    public static GlideKitImageEngine getInstance() {
        return INSTANCE;
    }

    public void loadImage(Context context, Object source, ImageView imageView) {
        Glide.with(context).load(source).into(imageView);
    }

    public void loadImage(Context context, Object source, int defaultResId, ImageView imageView) {
        Glide.with(context).load(source).placeholder(defaultResId).error(defaultResId).into(imageView);
    }

    /** A user's portrait, circled. */
    public void loadCirclePortraitImage(Context context, Object source, ImageView imageView) {
        loadCircleImage(context, source, R.drawable.comm_default_portrait, imageView);
    }

    /** A group's portrait, circled. */
    public void loadCircleGroupPortraitImage(Context context, Object source, ImageView imageView) {
        loadCircleImage(context, source, R.drawable.comm_default_group_portrait, imageView);
    }

    public void loadCircleImage(Context context, Object source, int defaultResId, ImageView imageView) {
        Glide.with(context)
                .load(source)
                .placeholder(defaultResId)
                .error(defaultResId)
                .apply(RequestOptions.circleCropTransform())
                .into(imageView);
    }

    /** Corners rounded by radiusDp. */
    public void loadRoundImage(Context context, Object source, int defaultResId, ImageView imageView, int radiusDp) {
        int radius = Math.max(1, Math.round(radiusDp * context.getResources().getDisplayMetrics().density));
        Glide.with(context)
                .load(source)
                .placeholder(defaultResId)
                .error(defaultResId)
                .transform(new CenterCrop(), new RoundedCorners(radius))
                .into(imageView);
    }

    /** Plays a GIF. */
    public void loadAsGifImage(Context context, Object source, ImageView imageView) {
        Glide.with(context).asGif().load(source).into(imageView);
    }
}
