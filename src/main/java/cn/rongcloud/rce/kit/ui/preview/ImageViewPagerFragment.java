/*
 * Shows one image message full-screen as a page of a pager. newInstance packs the message and its
 * page index into the arguments, onCreate unpacks them, and onCreateView inflates the page, wires
 * the click handlers and starts the first load. divideLoadImage picks the thumbnail or the
 * original URI, and loadImage hands it to the shared ImageLoader, whose callbacks switch the page
 * between thumbnail-with-progress, a retry prompt and the full bitmap in the zoomable view. Taps
 * on the background close the hosting activity, while taps and long presses on the image go to the
 * listener given to setPagerItemClickListener, and are ignored if none was set.
 */
package cn.rongcloud.rce.kit.ui.preview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.util.Utils;
import cn.rongcloud.common.util.log.SLog;
import io.rong.imageloader.core.DisplayImageOptions;
import io.rong.imageloader.core.ImageLoader;
import io.rong.imageloader.core.assist.FailReason;
import io.rong.imageloader.core.assist.ImageScaleType;
import io.rong.imageloader.core.listener.ImageLoadingListener;
import io.rong.imageloader.core.listener.ImageLoadingProgressListener;
import io.rong.imlib.model.Message;
import io.rong.message.ImageMessage;
import io.rong.subscaleview.SubsamplingScaleImageView;

import java.io.File;

/**
 * 预览图片
 */
public class ImageViewPagerFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener{

    /**
     * Filled from the arguments in onCreate; while it is null, divideLoadImage returns without
     * loading anything.
     */
    private Message message;
    /**
     * Page index, stored as the tag of each clickable view so the click handlers can read it back
     * from the view.
     */
    private int position;
    private final static String TAG = "ImageViewPagerAdapter";

    /**
     * Assigned in onCreateView; the loader callbacks write to these views, so a load may only
     * start after inflation.
     */
    SubsamplingScaleImageView subsamplingScaleImageView;
    ImageView refreshButton;
    CircleProgressView progressBar;
    TextView refreshDescrip;
    RelativeLayout pictureContainer;
    private OnViewPagerChangedListener mListener;

    /**
     * Passing the values through the arguments bundle lets them survive when the framework
     * recreates the fragment; the keys must match those read in onCreate.
     */
    public static ImageViewPagerFragment newInstance(int position, Message message) {
        Bundle args = new Bundle();
        args.putParcelable("message", message);
        args.putInt("position", position);
        ImageViewPagerFragment fragment = new ImageViewPagerFragment();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the fragment to be built through newInstance, since the arguments bundle is
        // read without a null check.
        Bundle args = getArguments();
        message = args.getParcelable("message");
        position = args.getInt("position");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rce_photo_viewpager_fragment_item, container, false);

        refreshButton = (ImageView) view.findViewById(R.id.refresh_loading);
        refreshDescrip = (TextView) view.findViewById(R.id.description);
        progressBar = (CircleProgressView) view.findViewById(R.id.rc_progress);
        pictureContainer = (RelativeLayout) view.findViewById(R.id.picture_container);
        subsamplingScaleImageView = (SubsamplingScaleImageView) view.findViewById(R.id.rc_photoView);
        refreshButton.setOnClickListener(this);
        pictureContainer.setOnClickListener(this);
        subsamplingScaleImageView.setOnClickListener(this);
        subsamplingScaleImageView.setOnLongClickListener(this);

        // Tags are boxed Integers; onClick and onLongClick cast them back to int, so every view
        // given these listeners needs a tag.
        subsamplingScaleImageView.setTag(position);
        refreshButton.setTag(position);
        pictureContainer.setTag(position);

        // First load, so isReload is false and the thumbnail is preferred when
        // Utils.isShowImageThumb allows it.
        divideLoadImage(position, false);
        return view;
    }
    /**
     * 执行图片加载
     */
    public void divideLoadImage(final int position, final boolean isReload) {
        if (message == null)
            return;

        Message currentMessage = null;
        currentMessage = message;

        // Assumes the message content is an ImageMessage; any other content type fails this cast.
        final ImageMessage imgMsg = (ImageMessage) currentMessage.getContent();
        Uri thumbUri = imgMsg.getThumUri();
        // A local copy of the original wins over the remote one.
        Uri originUri = imgMsg.getLocalUri() == null ? imgMsg.getRemoteUri() : imgMsg.getLocalUri();
        // Example: if isShowImageThumb is true, the first load fetches thumbUri and a retry
        // (isReload true) fetches originUri; if originUri is null, thumbUri is fetched in every
        // case.
        loadImage(position, thumbUri, (Utils.isShowImageThumb(message) && !isReload) || originUri == null ? thumbUri : originUri, new ImageLoadingProgressListener() {

            @Override
            public void onProgressUpdate(String imageUri, View view, int current, int total) {
                progressBar.setMax(total);
                progressBar.setProgress(current);
            }
        });
    }

    private void loadImage(final int position, final Uri thumUri, final Uri imageUri, final ImageLoadingProgressListener onProgressUpdateListener) {

        // Disk caching matters because onLoadingComplete looks the file up in the disk cache;
        // scale type NONE keeps full resolution, and RGB_565 uses 2 bytes per pixel instead of 4.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.NONE)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .build();

        // No target view is passed, so the loader only delivers the bitmap and the callbacks
        // update the views by hand.
        ImageLoader.getInstance().loadImage(imageUri.toString(), null, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

                // The thumbnail is decoded from its local path and shown as a placeholder while
                // the chosen image downloads.
                Bitmap bitmap = BitmapFactory.decodeFile(thumUri.getPath());
                subsamplingScaleImageView.setBitmapFitX(bitmap);
                progressBar.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);
                refreshDescrip.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // On failure the retry button and its description appear and the progress bar is
                // hidden.
                SLog.e("Teams-Log", TAG, "onLoadingFailed() failReason.getType() = " + failReason.getType());
                refreshButton.setVisibility(View.VISIBLE);
                refreshDescrip.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The cache is keyed by the same URI string that was loaded; if no file is found,
                // uri stays null and only the bitmap is given to the view.
                File file = ImageLoader.getInstance().getDiskCache().get(imageUri);
                Uri uri = null;
                if (file != null) {
                    uri = Uri.fromFile(file);
                }

                refreshButton.setVisibility(View.GONE);
                refreshDescrip.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);

                subsamplingScaleImageView.setBitmapAndFileUri(loadedImage, uri);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                // Cancelling hides the retry prompt but leaves the progress bar visibility as it
                // was.
                refreshButton.setVisibility(View.GONE);
                refreshDescrip.setVisibility(View.GONE);
            }
        }, onProgressUpdateListener);
    }

    @Override
    public void onClick(View v) {
        int tag = (int) v.getTag();
        if (v.getId() == R.id.refresh_loading) {
            reLoadImage(tag);
        } else if (v.getId() == R.id.picture_container) {
            // Closes the screen only when the view's context is an Activity.
            if (v.getContext() != null && v.getContext() instanceof Activity) {
                Activity activity = (Activity) v.getContext();
                activity.finish();
            }
        } else if (v.getId() == R.id.rc_photoView) {
            if (null != mListener) {
                mListener.onItemClick(v);
            }
        }
    }

    private void reLoadImage(int position) {
        divideLoadImage(position, true);
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns false, so the long press is reported to the listener but is not marked as
        // consumed.
        if (mListener != null) {
            int position = (int) v.getTag();
            mListener.onItemLongClick(v, position);
        }
        return false;
    }

    /**
     * Callbacks to the host; this class calls onItemClick and onItemLongClick but never
     * onPlayerCloseClicked.
     */
    public interface OnViewPagerChangedListener {
        void onItemClick(View v);

        void onItemLongClick(View v, int position);

        void onPlayerCloseClicked();
    }
    public void setPagerItemClickListener(OnViewPagerChangedListener listener) {
        this.mListener = listener;
    }

    public Message getMessage() {
        return this.message;
    }
}
