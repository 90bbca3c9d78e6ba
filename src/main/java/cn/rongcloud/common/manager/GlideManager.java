/*
 * Loads images into ImageViews with a circular crop through Glide, using one shared instance whose
 * context comes from init, so init must run before any load call. The String and Uri overloads
 * skip null or empty sources and leave the view as it was. When no network is connected, the Uri
 * overload uses CacheManager's offline Uri instead.
 */
package cn.rongcloud.common.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import cn.rongcloud.common.util.SystemUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;

public class GlideManager {
    private Context mContext;

    private GlideManager() {
    }

    private static class GlideManagerHelper {
        private static final GlideManager INSTANCE = new GlideManager();
    }

    public static GlideManager getInstance() {
        return GlideManager.GlideManagerHelper.INSTANCE;
    }

    public void init(Context context) {
        this.mContext = context;
    }

    /**
     * The bitmap goes straight to Glide, without the empty check that the other overloads make.
     */
    public void loadCircleImg(Bitmap bitmap, ImageView imageView) {
        Glide.with(mContext).load(bitmap).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(imageView);
    }

    public void loadCircleImg(String url, ImageView imageView) {
        if (url != null && !url.isEmpty()) {
            Glide.with(mContext).load(url).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(imageView);
        }
    }

    public void loadCircleImg(String url, int placeholder, int errorImg, ImageView imageView) {
        if (url != null && !url.isEmpty()) {
            // placeholder and errorImg are resource ids; neither is applied when url is null or
            // empty, because no request is made.
            Glide.with(mContext).load(url).apply(RequestOptions.bitmapTransform(new CircleCrop())).placeholder(placeholder).error(errorImg).into(imageView);
        }
    }

    public void loadCircleImg(Uri uri, ImageView imageView) {
        if (uri != null && !uri.toString().isEmpty()) {
            // With a connection the Uri goes through Glide; without one, the cached offline Uri is
            // set directly on the view, with no circle crop.
            boolean isNetAvailable = SystemUtil.isNetworkConnected(mContext);
            if (isNetAvailable) {
                Glide.with(mContext).load(uri).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(imageView);
            } else {
                String offlineUri = CacheManager.getInstance().getOffLineUri();
                // getOffLineUri defaults to an empty string, so when nothing is cached an offline
                // view keeps what it already showed.
                if (!offlineUri.isEmpty()) {
                    imageView.setImageURI(Uri.parse(offlineUri));
                }
            }
        }
    }
}
