/*
 * Shows one image message inside a pager. The fragment reads the message and page index from its
 * arguments, draws the local thumbnail at once, then loads a full or thumbnail URI through Glide
 * while a circular progress view tracks the download. On failure a refresh button and text appear,
 * and tapping the button repeats the load. Taps and long presses are routed by view id, with the
 * page index stored as each view's tag, to a listener set from outside. A tap on the surrounding
 * container finishes the host activity.
 */
package io.rong.picture.preview;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.rongcloud.rce.kit.ui.preview.CircleProgressView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import io.rong.imkit.glide.ProgressInterceptor;
import io.rong.imkit.glide.ProgressListener;
import io.rong.imkit.picture.widget.longimage.SubsamplingScaleImageView;
import io.rong.imkit.rcelib.utils.Utils;
import io.rong.imlib.model.Message;
import io.rong.message.ImageMessage;
import io.rong.sight.R;

public class ImageViewPagerFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {
    private static final String TAG = "ImageViewPagerAdapter";

    private Message message;
    private int position;
    private OnViewPagerChangedListener mListener;
    SubsamplingScaleImageView subsamplingScaleImageView;
    ImageView refreshButton;
    TextView refreshDescrip;
    CircleProgressView progressBar;
    RelativeLayout pictureContainer;

    /**
     * Arguments go in a Bundle so the message and position survive recreation of the fragment by
     * the framework. onCreate reads them back.
     */
    public static ImageViewPagerFragment newInstance(int position, Message message) {
        ImageViewPagerFragment fragment = new ImageViewPagerFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("message", message);
        bundle.putInt("position", position);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Requires the arguments set by newInstance.
        message = bundle.getParcelable("message");
        position = bundle.getInt("position");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.preview_pic_viewpager_fragment_item, container, false);
        refreshButton = view.findViewById(R.id.refresh_loading);
        refreshDescrip = view.findViewById(R.id.description);
        progressBar = view.findViewById(R.id.rce_progress);
        pictureContainer = view.findViewById(R.id.picture_container);
        subsamplingScaleImageView = view.findViewById(R.id.rc_photoView);
        refreshButton.setOnClickListener(this);
        pictureContainer.setOnClickListener(this);
        subsamplingScaleImageView.setOnClickListener(this);
        subsamplingScaleImageView.setOnLongClickListener(this);

        // Tags carry the page index that onClick and onLongClick cast back to int. That cast needs
        // every clickable view here to have the tag.
        subsamplingScaleImageView.setTag(position);
        refreshButton.setTag(position);
        pictureContainer.setTag(position);
        // The first load never asks for the original image.
        divideLoadImage(position, false);
        return view;
    }

    /**
     * Chooses what to show. The local URI is preferred over the remote one. The thumbnail is used
     * when Utils.isShowImageThumb is true and isOriginal is false, or when neither full URI
     * exists. Example: local null, remote set, thumb rule true and isOriginal false give the
     * thumbnail. With isOriginal true the same message gives the remote URI.
     */
    public void divideLoadImage(int position, boolean isOriginal) {
        // With no message the views keep their inflated state and nothing loads.
        if (message == null) {
            return;
        }
        // Assumes the content is an ImageMessage. Any other content type fails this cast.
        ImageMessage imageMessage = (ImageMessage) message.getContent();
        Uri thumUri = imageMessage.getThumUri();
        Uri remoteUri;
        if (imageMessage.getLocalUri() == null) {
            remoteUri = imageMessage.getRemoteUri();
        } else {
            remoteUri = imageMessage.getLocalUri();
        }
        Uri displayUri;
        if (Utils.isShowImageThumb(message) && !isOriginal || remoteUri == null) {
            displayUri = thumUri;
        } else {
            displayUri = remoteUri;
        }
        loadImage(position, thumUri, displayUri);
    }

    private void loadImage(int position, Uri thumUri, Uri displayUri) {
        final Uri showUri = displayUri;
        // The thumbnail is decoded from its file path and shown first, so something is visible
        // while the display URI loads. This needs thumUri to be non-null. decodeFile returns null
        // when the file cannot be decoded.
        Bitmap bitmap = BitmapFactory.decodeFile(thumUri.getPath());
        subsamplingScaleImageView.setBitmapFitX(bitmap);

        // Resets the state for this attempt: progress shown, retry controls hidden. This also
        // applies when reloading after a failure.
        progressBar.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.GONE);
        refreshDescrip.setVisibility(View.GONE);

        // Progress is keyed by the display URI's path. Both Glide callbacks remove that same key,
        // so the listener ends with the request.
        ProgressInterceptor.addListener(showUri.getPath(), new ProgressListener() {
            @Override
            public void onProgress(int progress) {
                // Progress values are treated as percentages of 100.
                progressBar.setMax(100);
                progressBar.setProgress(progress);
            }
        });

        // Both listener callbacks return false, so Glide still goes on to the target. The picture
        // is actually set in the listener's onResourceReady. The empty SimpleTarget only gives the
        // request somewhere to deliver.
        Glide.with(this).asBitmap().load(showUri).addListener(new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                ProgressInterceptor.removeListener(showUri.getPath());
                refreshButton.setVisibility(View.VISIBLE);
                refreshDescrip.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                ProgressInterceptor.removeListener(showUri.getPath());
                refreshButton.setVisibility(View.GONE);
                refreshDescrip.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                // Hands the image view the display URI together with the bitmap.
                subsamplingScaleImageView.setBitmapAndFileUri(resource, showUri);
                return false;
            }
        }).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
            }
        });
    }

    @Override
    public void onClick(View view) {
        // The tag set in onCreateView holds the page index.
        int position = (int) view.getTag();
        if (view.getId() == R.id.refresh_loading) {
            reLoadImage(position);
        } else if (view.getId() == R.id.picture_container) {
            // Closes the preview only when the view's context is an Activity.
            if (view.getContext() != null && view.getContext() instanceof Activity) {
                ((Activity) view.getContext()).finish();
            }
        } else if (view.getId() == R.id.rc_photoView) {
            if (mListener != null) {
                mListener.onItemClick(view);
            }
        }
    }

    /**
     * A retry always reloads with isOriginal false, so a failed load of the original image retries
     * the default choice.
     */
    private void reLoadImage(int position) {
        divideLoadImage(position, false);
    }

    @Override
    public boolean onLongClick(View view) {
        if (mListener != null) {
            int position = (int) view.getTag();
            mListener.onItemLongClick(view, position);
        }
        // Returning false leaves the long press unconsumed.
        return false;
    }

    public void setPagerItemClickListener(OnViewPagerChangedListener listener) {
        mListener = listener;
    }

    /**
     * Implemented by the host to react to a tap on the picture and to a long press with its page
     * index.
     */
    public interface OnViewPagerChangedListener {
        void onItemClick(View view);

        void onItemLongClick(View view, int position);

        void onPlayerCloseClicked();
    }

    public Message getMessage() {
        return message;
    }
}
