/*
 * Shows a list of chat messages as ViewPager pages, covering still images, GIFs and short video
 * (sight) messages. instantiateItem inflates a fresh page, stores its views in one of four
 * reusable ViewHolder slots chosen by position modulo 4, and divideLoadImage then picks a source
 * and loads it through Glide or hands a video to the player. Clicks, player callbacks and the
 * host's pause and stop calls find their slot from the page position, so they act on whichever
 * page last bound that slot. Only the video at the start position begins loading by itself, and
 * only once; other videos wait for a tap on the play button.
 */
package io.rong.picture.preview.adapters;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.rongcloud.rce.kit.ui.preview.CircleProgressView;
import cn.rongcloud.web.image.down.PermissionCheckUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import io.rong.common.FileUtils;
import io.rong.imkit.RongIM;
import io.rong.imkit.glide.ProgressInterceptor;
import io.rong.imkit.glide.ProgressListener;
import io.rong.imkit.picture.widget.longimage.SubsamplingScaleImageView;
import io.rong.imkit.rcelib.utils.Utils;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.GIFMessage;
import io.rong.message.ImageMessage;
import io.rong.message.SightMessage;
import io.rong.sight.R;
import io.rong.sight.player.EasyVideoCallback;
import io.rong.sight.player.EasyVideoPlayer;
import io.rong.sight.util.SightUtils;

import java.util.ArrayList;

public class ImageViewPagerAdapter extends PagerAdapter
        implements View.OnClickListener, EasyVideoCallback, View.OnLongClickListener {
    private static final String TAG = "ImageViewPagerAdapter";
    private Context context;
    private ArrayList<Message> data;
    private Message currentMessage;
    private OnViewPagerChangedListener mListener;
    /**
     * Page whose video is loaded without a tap. It is set to -1 after that first automatic load,
     * so rebinding the same page later does not start the video again.
     */
    private int mStartPosition;
    /**
     * Four holders shared by all positions through getViewHolder. For example, positions 1 and 5
     * both use slot 1, so binding page 5 replaces the views that slot held for page 1.
     */
    private ViewHolder[] cache = new ViewHolder[4];
    private OnImageLoaderListener onImageLoaderListener;
    private int mCurrentPosition;

    /**
     * position is the page the pager opens on. It is kept in mStartPosition so a video on that
     * page starts loading as soon as the page is bound.
     */
    public ImageViewPagerAdapter(Context context, ArrayList<Message> data, int position) {
        this.context = context;
        this.data = data;
        this.mStartPosition = position;
        this.mCurrentPosition = position;

        // Holders are created up front so getViewHolder never returns null. Their view fields stay
        // null until bindView fills them.
        for (int i = 0; i < 4; i++) {
            cache[i] = new ViewHolder();
        }
    }

    public void setOnImageLoaderListener(OnImageLoaderListener onImageLoaderListener) {
        this.onImageLoaderListener = onImageLoaderListener;
    }

    public void setData(ArrayList<Message> data) {
        this.data = data;
    }

    public void setCurrentMessage(Message currentMessage) {
        this.currentMessage = currentMessage;
    }

    @Override
    public int getCount() {
        // data must not be null; setData replaces the list but does not notify the pager.
        return data.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy and rebuild every page on notifyDataSetChanged, so
        // a new list from setData is rebound from scratch.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page view passed in is removed and its player released. The holder slot may already
        // belong to a newer page, so its references are cleared only when they point at this view.
        View itemView = (View) object;
        ViewHolder holder = getViewHolder(position);
        EasyVideoPlayer player = (EasyVideoPlayer) itemView.findViewById(R.id.playbackView);
        if (player != null) {
            player.release();
        }
        if (holder.itemView == itemView) {
            holder.easyVideoPlayer = null;
        }
        container.removeView(itemView);
    }

    @NonNull
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // The slot is overwritten here. Any earlier page that shared it keeps its views in the
        // container until destroyItem, but the holder no longer points at them.
        ViewHolder holder = getViewHolder(position);
        bindView(container, holder, position);
        container.addView(holder.itemView);
        return holder.itemView;
    }

    private void bindView(ViewGroup container, ViewHolder holder, int position) {
        // A new view is inflated for every page; the holder only caches lookups into it.
        holder.itemView =
                LayoutInflater.from(context)
                        .inflate(R.layout.preview_pic_viewpager_item, container, false);
        holder.refreshButton = (ImageView) holder.itemView.findViewById(R.id.refresh_loading);
        holder.refreshDescrip = (TextView) holder.itemView.findViewById(R.id.description);
        holder.progressBar = (CircleProgressView) holder.itemView.findViewById(R.id.rc_progress);
        holder.playSight = (ImageView) holder.itemView.findViewById(R.id.play_sight_message);
        holder.pictureContainer =
                (RelativeLayout) holder.itemView.findViewById(R.id.picture_container);
        holder.easyVideoPlayer = (EasyVideoPlayer) holder.itemView.findViewById(R.id.playbackView);
        // Hides the player's sight-list button.
        holder.easyVideoPlayer.getImageViewSightList().setVisibility(View.GONE);
        holder.smoothImageView =
                (SubsamplingScaleImageView) holder.itemView.findViewById(R.id.rc_photoView);
        // Each page starts in picture mode, with the player hidden until a video is ready to play.
        holder.pictureContainer.setVisibility(View.VISIBLE);
        holder.easyVideoPlayer.setVisibility(View.GONE);

        // The adapter itself handles every click. It tells the sources apart by view id and reads
        // the page position from the tags set below.
        holder.refreshButton.setOnClickListener(this);
        holder.pictureContainer.setOnClickListener(this);
        holder.easyVideoPlayer.setCallback(this);
        holder.playSight.setOnClickListener(this);
        holder.smoothImageView.setOnClickListener(this);
        holder.smoothImageView.setOnLongClickListener(this);

        // The tags carry the position so onClick, onLongClick and onCompletion can find the
        // message and holder slot.
        holder.smoothImageView.setTag(position);
        holder.refreshButton.setTag(position);
        holder.playSight.setTag(position);
        holder.easyVideoPlayer.setTag(position);
        holder.pictureContainer.setTag(position);

        divideLoadImage(holder, position, false);
    }

    /**
     * Chooses what to show for the message at position. The three content checks are independent
     * ifs, and each matching type sets up its own media.
     */
    public void divideLoadImage(final ViewHolder holder, int position, boolean isForceOriginal) {
        Message msg = data.get(position);
        if (msg != null) {
            MessageContent content = msg.getContent();

            if (content instanceof ImageMessage) {
                holder.playSight.setVisibility(View.GONE);
                ImageMessage imageMessage = (ImageMessage) msg.getContent();
                Uri localUri = imageMessage.getLocalUri();
                Uri originalUri = imageMessage.getRemoteUri();
                Uri thumbnailUri = imageMessage.getThumUri();
                Uri finalUri = originalUri;

                // Source order for images: the thumbnail if Utils.isShowImageThumb allows it, no
                // original was forced and the thumbnail file exists; otherwise the local file if
                // it exists; otherwise the remote URI. For example, with isForceOriginal true and
                // no local file, the remote URI is used.
                if (Utils.isShowImageThumb(msg)
                        && !isForceOriginal
                        && FileUtils.isFileExistsWithUri(context, thumbnailUri)) {
                    finalUri = thumbnailUri;
                } else if (FileUtils.isFileExistsWithUri(context, localUri)) {
                    finalUri = localUri;
                }
                loadImage(holder, finalUri);
            }

            if (content instanceof GIFMessage) {
                holder.playSight.setVisibility(View.GONE);
                GIFMessage gifMessage = (GIFMessage) msg.getContent();
                Uri originalUri = gifMessage.getRemoteUri();
                Uri gifUri = gifMessage.getLocalUri();
                Uri finalUri = originalUri;
                // A GIF uses its local file when that file exists and falls back to the remote
                // URI.
                if (FileUtils.isFileExistsWithUri(context, gifUri)) {
                    finalUri = gifUri;
                }
                loadGif(holder, finalUri);
            }

            if (content instanceof SightMessage) {
                SightMessage sightMessage = (SightMessage) content;
                // The thumbnail is decoded on the calling thread and shown as a fixed,
                // non-zoomable still with the play button over it.
                Bitmap bitmap =
                        BitmapFactory.decodeFile(sightMessage.getThumbUri().getEncodedPath());
                holder.smoothImageView.setBitmapFitX(bitmap);
                holder.smoothImageView.setZoomEnabled(false);
                holder.playSight.setVisibility(View.VISIBLE);
                // Only the start page loads its video here. Resetting mStartPosition makes this
                // happen at most once per adapter.
                if (mStartPosition == position) {
                    loadMedia(position, holder, msg);
                    mStartPosition = -1;
                }
            }
        }
    }

    /**
     * 加载视频文件
     */
    public void loadMedia(final int position, final ViewHolder holder, Message message) {
        // Callers pass a message whose content is a SightMessage; the cast below relies on that.
        if (message == null || message.getContent() == null) {
            return;
        }

        SightMessage sightMessage = (SightMessage) message.getContent();

        String[] permissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        // context must be an Activity. When the permission check returns false, nothing more
        // happens until a later call, such as a tap on play.
        if (PermissionCheckUtil.requestPermissions((Activity) context, permissions)) {
            final boolean isSightDownloaded =
                    SightUtils.isSightDownloaded(holder.itemView.getContext(), sightMessage);
            // A video that is not yet on disk is downloaded first, with progress shown. A
            // downloaded video goes straight to the player.
            if (!isSightDownloaded) {
                // 隐藏播放,加载进度
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.refreshButton.setVisibility(View.GONE);
                holder.refreshDescrip.setVisibility(View.GONE);
                holder.playSight.setVisibility(View.GONE);
                // The callbacks below update the holder captured at call time. If that slot has
                // been rebound since, the updates land on the views it now holds.
                RongIM.getInstance()
                        .downloadMediaMessage(
                                message,
                                new IRongCallback.IDownloadMediaMessageCallback() {

                                    @Override
                                    public void onSuccess(Message message) {
                                        holder.playSight.setVisibility(View.GONE);
                                        holder.easyVideoPlayer.setVisibility(View.VISIBLE);
                                        holder.progressBar.setVisibility(View.GONE);
                                        SightMessage sightMessage =
                                                (SightMessage) message.getContent();
                                        initSightPlayer(holder, sightMessage);
                                    }

                                    @Override
                                    public void onProgress(Message message, int i) {
                                        // i is the download progress passed to the bar.
                                        holder.progressBar.setProgress(i);
                                    }

                                    @Override
                                    public void onError(
                                            Message message,
                                            RongIMClient.ErrorCode errorCode) {
                                        // On failure the refresh controls appear. Tapping them
                                        // goes through reLoadImage back into loadMedia.
                                        holder.refreshButton.setVisibility(View.VISIBLE);
                                        holder.refreshDescrip.setVisibility(View.VISIBLE);
                                        holder.progressBar.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onCanceled(Message message) {
                                        // A cancelled download, for example through stopPlay,
                                        // brings the play button back.
                                        holder.playSight.setVisibility(View.VISIBLE);
                                        holder.progressBar.setVisibility(View.GONE);
                                    }
                                });
            } else {
                initSightPlayer(holder, sightMessage);
            }
        }
    }

    /**
     * A null uri returns at once, leaving the page as it was.
     */
    private void loadImage(final ViewHolder holder, Uri uri) {
        if (uri == null) {
            return;
        }

        holder.progressBar.setVisibility(View.VISIBLE);
        // The bar's maximum is set to 100 so the progress values read as percentages.
        holder.progressBar.setMax(100);
        holder.refreshButton.setVisibility(View.GONE);
        holder.refreshDescrip.setVisibility(View.GONE);
        // Registers a listener keyed by the URI's path that moves this page's progress bar as
        // values arrive.
        ProgressInterceptor.addListener(
                uri.getPath(),
                new ProgressListener() {
                    @Override
                    public void onProgress(int progress) {
                        holder.progressBar.setProgress(progress);
                    }
                });
        // The image is loaded as a Bitmap into a CustomTarget so it can go through setBitmapFitX
        // rather than into a plain ImageView.
        Glide.with(holder.smoothImageView.getContext())
                .asBitmap()
                .load(uri)
                .into(
                        new CustomTarget<Bitmap>() {
                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {}

                            @Override
                            public void onResourceReady(
                                    @NonNull Bitmap resource,
                                    @Nullable Transition<? super Bitmap> transition) {
                                holder.refreshButton.setVisibility(View.GONE);
                                holder.refreshDescrip.setVisibility(View.GONE);
                                holder.progressBar.setVisibility(View.GONE);
                                holder.smoothImageView.setBitmapFitX(resource);
                                if (onImageLoaderListener != null) {
                                    onImageLoaderListener.onLoadingComplete();
                                }
                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                // Failure shows the refresh controls, whose click leads to
                                // reLoadImage.
                                holder.refreshButton.setVisibility(View.VISIBLE);
                                holder.refreshDescrip.setVisibility(View.VISIBLE);
                                holder.progressBar.setVisibility(View.GONE);
                                if (onImageLoaderListener != null) {
                                    onImageLoaderListener.onLoadingFailed();
                                }
                            }
                        });
    }

    /**
     * The progress bar is shown and then hidden again before Glide starts. Glide writes straight
     * into the view, so no completion or failure reaches onImageLoaderListener for GIFs.
     */
    private void loadGif(final ViewHolder holder, Uri uri) {
        if (uri == null) {
            return;
        }

        holder.progressBar.setVisibility(View.VISIBLE);
        holder.progressBar.setMax(100);
        holder.refreshButton.setVisibility(View.GONE);
        holder.refreshDescrip.setVisibility(View.GONE);
        ProgressInterceptor.addListener(
                uri.getPath(),
                new ProgressListener() {
                    @Override
                    public void onProgress(int progress) {
                        holder.progressBar.setProgress(progress);
                    }
                });
        holder.refreshButton.setVisibility(View.GONE);
        holder.refreshDescrip.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.GONE);
        Glide.with(holder.smoothImageView.getContext())
                .asGif()
                .load(uri)
                .into(holder.smoothImageView);
    }

    @Override
    public void onClick(View view) {
        // The tag is the position stored in bindView. Each branch below matches one of the tagged
        // views by its id.
        int position = (int) view.getTag();
        Message msg = data.get(position);
        if (view.getId() == R.id.refresh_loading) {
            reLoadImage(position);
        } else if (view.getId() == R.id.play_sight_message) {
            ViewHolder holder = getViewHolder(position);
            loadMedia(position, holder, msg);
        } else if (view.getId() == R.id.picture_container) {
            // A tap on the picture area outside the image closes the hosting activity.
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
     * Retries loading for a page after a failure. Images and GIFs are reloaded without forcing the
     * original; a video is downloaded again or played.
     */
    private void reLoadImage(int position) {
        Message msg = data.get(position);
        if (msg != null) {
            MessageContent content = msg.getContent();
            final ViewHolder holder = getViewHolder(position);
            if (content instanceof ImageMessage) {
                divideLoadImage(holder, position, false);
            }

            if (content instanceof GIFMessage) {
                divideLoadImage(holder, position, false);
                // This return only skips the sight check, which a GIF cannot match.
                return;
            }

            if (content instanceof SightMessage) {
                loadMedia(position, holder, msg);
            }
        }
    }

    /* SightPlayer */
    @Override
    public void onStarted(EasyVideoPlayer player) {}

    @Override
    public void onPaused(EasyVideoPlayer player) {}

    @Override
    public void onPreparing(EasyVideoPlayer player) {}

    @Override
    public void onPrepared(EasyVideoPlayer player) {}

    @Override
    public void onBuffering(int percent) {}

    @Override
    public void onError(EasyVideoPlayer player, Exception e) {}

    @Override
    public void onSightListRequest() {}

    /**
     * 播放完毕时切换回图片预览模式
     */
    @Override
    public void onCompletion(EasyVideoPlayer player) {
        // The player's tag holds its page position, so the page that finished goes back to its
        // still picture.
        int position = (int) player.getTag();
        upDateToPreViewPicture(position);
    }

    /**
     * 暂停该位置的视频播放
     */
    public void onPause(int position) {
        // Only sight pages are paused. The slot must already be bound, because easyVideoPlayer is
        // null until bindView and after destroyItem.
        Message msg = data.get(position);
        if (msg != null && msg.getContent() instanceof SightMessage) {
            ViewHolder holder = getViewHolder(position);
            holder.easyVideoPlayer.pause();
        }
    }

    public void onResume(int position) {}

    /**
     * For a sight message, cancels any pending download and stops playback. Every page is then
     * returned to picture mode.
     */
    public void stopPlay(int position) {
        Message msg = data.get(position);
        if (msg.getContent() instanceof SightMessage) {
            RongIM.getInstance().cancelDownloadMediaMessage(msg, null);
            ViewHolder holder = getViewHolder(position);
            holder.easyVideoPlayer.stop();
        }
        upDateToPreViewPicture(position);
    }

    /**
     * The play button is shown only for sight messages, and the player is hidden so the picture
     * container shows again.
     */
    private void upDateToPreViewPicture(int position) {
        Message msg = data.get(position);
        ViewHolder holder = getViewHolder(position);
        holder.playSight.setVisibility(
                msg != null && msg.getContent() instanceof SightMessage
                        ? View.VISIBLE
                        : View.GONE);
        holder.easyVideoPlayer.setVisibility(View.GONE);
        holder.pictureContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The slot is the position modulo 4; for example, position 6 maps to cache[2].
     */
    public ViewHolder getViewHolder(int position) {
        return cache[position % 4];
    }

    @Override
    public void onClose() {
        if (mListener != null) {
            mListener.onPlayerCloseClicked();
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (mListener != null) {
            int position = (int) view.getTag();
            mListener.onItemLongClick(view, position);
        }
        return false;
    }

    /**
     * The views of the page most recently bound to this slot. bindView replaces every field on
     * each bind.
     */
    public class ViewHolder {
        CircleProgressView progressBar;
        ImageView refreshButton;
        TextView refreshDescrip;
        SubsamplingScaleImageView smoothImageView;
        View itemView;
        EasyVideoPlayer easyVideoPlayer;
        ImageView playSight;
        RelativeLayout pictureContainer;
    }

    /**
     * Shows the player over the still picture with a transparent background. The picture stays
     * visible until the player's info callback hides its container. The source is the message's
     * local path, so the video must already be downloaded.
     */
    private void initSightPlayer(final ViewHolder holder, SightMessage sightMessage) {
        holder.easyVideoPlayer.setVisibility(View.VISIBLE);
        holder.easyVideoPlayer.setBackgroundColor(Color.TRANSPARENT);

        /** 开始播放视频,隐藏大图 */
        holder.easyVideoPlayer.setOnInfoListener(
                new EasyVideoPlayer.OnInfoCallBack() {
                    @Override
                    public void onInfo() {
                        holder.pictureContainer.setVisibility(View.GONE);
                    }
                });
        holder.easyVideoPlayer.setSource(sightMessage.getLocalPath());
    }

    /**
     * Called only from loadImage, so only bitmap image loads report here.
     */
    public interface OnImageLoaderListener {
        /** 加载完成 */
        void onLoadingComplete();

        /** 加载失败 */
        void onLoadingFailed();
    }

    public void setPagerItemClickListener(OnViewPagerChangedListener l) {
        this.mListener = l;
    }

    /**
     * Host callbacks for a tap on the image, a long press with its page position, and the player's
     * close action.
     */
    public interface OnViewPagerChangedListener {

        void onItemClick(View view);

        void onItemLongClick(View view, int position);

        void onPlayerCloseClicked();
    }
}
