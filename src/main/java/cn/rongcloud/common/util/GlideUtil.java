/*
 * Loads images into views through Glide. Every overload first asks SystemUtil whether the Context
 * or Fragment is still usable and returns silently if it is not. Resource ids and URL strings are
 * passed straight to Glide. Uri loads run only on the main thread, clear the view's earlier
 * request, and then pick file loading keyed by modification time or bitmap decoding. The last
 * overload fetches a URL without a view and reports only through a RequestListener. A single
 * instance comes from a lazily initialised holder class.
 */
package cn.rongcloud.common.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;

public class GlideUtil {
    private final static String TAG = "GlideUtil";

    private static class Instance {
        static GlideUtil sIns = new GlideUtil();
    }

    public static GlideUtil getInstance() {
        return Instance.sIns;
    }

    /**
     * The int goes to Glide's Integer overload, which treats it as an Android resource id.
     */
    public void loadImage(Context context, int url, ImageView view) {
        if (!SystemUtil.checkContextValid(context)) {
            return;
        }
        Glide.with(context).load(url).into(view);

    }

    public void loadImage(Fragment fragment, int url, ImageView view) {
        if (!SystemUtil.checkFragmentValid(fragment)) {
            return;
        }
        // Binding through the fragment ties the request to the fragment's lifecycle, so Glide
        // stops it when the fragment does.
        Glide.with(fragment).load(url).into(view);

    }

    public void loadImage(Context context, String url, ImageView view) {
        if (!SystemUtil.checkContextValid(context)) {
            return;
        }
        Glide.with(context).load(url).into(view);
    }

    public void loadImage(Fragment fragment, String url, ImageView view) {
        if (!SystemUtil.checkFragmentValid(fragment)) {
            return;
        }
        Glide.with(fragment).load(url).into(view);
    }

    public void loadImage(Context context, Uri uri, ImageView view) {
        if (!SystemUtil.checkContextValid(context)) {
            return;
        }
        // 仅在主线程中加载
        if (!Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            // A call from a background thread is dropped, not posted to the main thread, and the
            // view keeps whatever it showed before.
            return;
        }
        // A null Uri returns before clear runs, so the current image stays on screen.
        if (uri == null) return;
        // Clearing cancels any pending request for this view, so an older, slower load cannot
        // overwrite the new image.
        Glide.with(context).clear(view);
        if (FileUtil.isValidateLocalUri(uri)) {
            File file = new File(uri.getPath());
            // The file's last-modified time is part of the cache key. A file rewritten at the same
            // path gets a new timestamp, so the new content is loaded instead of the stale cached
            // entry.
            Glide.with(context)
                    .load(file)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .signature(new ObjectKey(file.lastModified()))
                    .into(view);
        } else {
            // Uris that are not valid local files are decoded with asBitmap, so an animated image
            // shows a single frame.
            Glide.with(context)
                    .asBitmap()
                    .load(uri)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(view);
        }
    }

    /**
     * Fragment counterpart of the Uri overload above: same validity check, main-thread rule, clear
     * step and file-or-bitmap choice.
     */
    public void loadImage(Fragment fragment, Uri uri, ImageView view) {
        if (!SystemUtil.checkFragmentValid(fragment)) {
            return;
        }
        // 仅在主线程中加载
        if (!Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            return;
        }
        if (uri == null) return;
        Glide.with(fragment).clear(view);
        if (FileUtil.isValidateLocalUri(uri)) {
            File file = new File(uri.getPath());
            Glide.with(fragment)
                    .load(file)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .signature(new ObjectKey(file.lastModified()))
                    .into(view);
        } else {
            Glide.with(fragment)
                    .asBitmap()
                    .load(uri)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(view);
        }
    }

    public void loadImage(Context context, String url, RequestListener<Drawable> listener) {
        if (!SystemUtil.checkContextValid(context)) {
            return;
        }
        // No view is involved. submit() starts the load in the background, the returned
        // FutureTarget is not kept, and the result reaches the caller only through the listener's
        // callbacks.
        Glide.with(context).load(url).listener(listener).submit();
    }

}
