/*
 * Backs a list of chat message previews, binding each ImageMessage, GIFMessage or SightMessage
 * page to one shared item layout. Pictures and GIFs are loaded with Glide. A video is downloaded
 * first when it is not yet on disk, and its local path then goes to EasyVideoPlayer. bindData
 * stores each holder in a five-slot array indexed by position modulo 5, and later position-based
 * calls such as divideLoadImage, loadMedia, onPause and stopPlay reach their views only through
 * that array. Every clickable view carries its holder as its tag, so click, long-click and player
 * callbacks turn a view back into an adapter position.
 */
package io.rong.picture.preview.adapters;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.kit.ui.preview.CircleProgressView;
import cn.rongcloud.web.image.down.PermissionCheckUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.xuexiang.xaop.util.PermissionUtils;
import com.xuexiang.xui.adapter.recyclerview.BaseRecyclerAdapter;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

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

/**
 * 图片或者视频预览item的adapter
 * 加载但图片和gif
 * 处理点击事件与播放
 */
public class PagerSnapHelperAdapter extends BaseRecyclerAdapter<Message>
        implements View.OnClickListener, EasyVideoCallback, View.OnLongClickListener {

    private static final String TAG = "PagerSnapHelperAdapter";

    /**
     * Receives image clicks, image long clicks and the player's close event; each of these calls
     * is skipped while it is null.
     */
    private ImageViewPagerAdapter.OnViewPagerChangedListener mListener;
    /**
     * Told when a still image load in loadImage finishes or fails; GIF and video loads never call
     * it.
     */
    private ImageViewPagerAdapter.OnImageLoaderListener onImageLoaderListener;
    //客户端消息列表时的开始位置
    private int mStartPosition;
    private Message currentMessage;

    /**
     * 缓存VieHoder
     */
    private RecyclerViewHolder[] cache;

    public PagerSnapHelperAdapter(ArrayList<Message> list) {
        super(list);
        // Five slots: the holder for position p goes to slot p % 5, so positions 2 and 7 share
        // slot 2, and getViewHolderByPosition(2) returns whichever of the two was bound last.
        cache = new RecyclerViewHolder[5];
    }

    /**
     * 图片加载完成监听
     */
    public void setOnImageLoaderListener(ImageViewPagerAdapter.OnImageLoaderListener onImageLoaderListener) {
        this.onImageLoaderListener = onImageLoaderListener;
    }

    /**
     * 设置当前选中的message对象
     */
    public void setCurrentMessage(Message currentMessage) {
        this.currentMessage = currentMessage;
    }

    @Override
    protected int getItemLayoutId(int position) {
        // Every message type uses this one layout; bindData and divideLoadImage choose which of
        // its views are shown.
        return R.layout.preview_pic_viewpager_item;
    }

    @Override
    protected void bindData(@NonNull RecyclerViewHolder holder, int position, Message item) {
        // Marked non-recyclable so RecyclerView does not rebind this holder to another position
        // while the cache still maps this position to it.
        holder.setIsRecyclable(false);
        // Cached before divideLoadImage below runs, because that method finds the holder only
        // through this array.
        cache[position % 5] = holder;
        ImageView refreshBtn = (ImageView) holder.getView(R.id.refresh_loading);
        ImageView playSightBtn = (ImageView) holder.getView(R.id.play_sight_message);
        RelativeLayout viewContainer = (RelativeLayout) holder.getView(R.id.picture_container);
        EasyVideoPlayer easyVideoPlayer = (EasyVideoPlayer) holder.getView(R.id.playbackView);
        // Each bind starts from the picture state: sight list hidden, picture container shown,
        // player hidden. A video page switches to the player only when playback starts.
        easyVideoPlayer.getImageViewSightList().setVisibility(View.GONE);
        SubsamplingScaleImageView photoView = (SubsamplingScaleImageView) holder.getView(R.id.rc_photoView);
        viewContainer.setVisibility(View.VISIBLE);
        easyVideoPlayer.setVisibility(View.GONE);
        // This adapter is the single listener for all these views; onClick tells them apart by
        // view id.
        refreshBtn.setOnClickListener(this);
        viewContainer.setOnClickListener(this);
        easyVideoPlayer.setCallback(this);
        playSightBtn.setOnClickListener(this);
        photoView.setOnClickListener(this);
        photoView.setOnLongClickListener(this);
        //holder是属于这个View的 ,各View的点击事件等 都 通过tag中的holder得到对应的position
        photoView.setTag(holder);
        refreshBtn.setTag(holder);
        playSightBtn.setTag(holder);
        easyVideoPlayer.setTag(holder);
        viewContainer.setTag(holder);

        // true marks a first load, so divideLoadImage ignores the thumbnail and prefers an
        // existing local original over the remote one.
        divideLoadImage(position, item, true);
    }

    /**
     * 通过源文件和缩略图分开加载
     */
    public void divideLoadImage(int position, Message item, boolean isNeetLoad) {
        if (item != null) {
            // The holder comes from the position cache, so nothing is drawn when that slot is
            // empty.
            RecyclerViewHolder holder = getViewHolderByPosition(position);
            if (holder != null) {
                SubsamplingScaleImageView mPhotoView = (SubsamplingScaleImageView) holder.getView(R.id.rc_photoView);
                ImageView playMp4Btn = holder.getImageView(R.id.play_sight_message);
                MessageContent content = item.getContent();
                if (content instanceof ImageMessage) {
                    playMp4Btn.setVisibility(View.GONE);
                    ImageMessage imageMessage = (ImageMessage) item.getContent();
                    Uri sourceUri = imageMessage.getRemoteUri();
                    Uri thumUri = imageMessage.getThumUri();
                    Uri localUri = imageMessage.getLocalUri();
                    // The thumbnail is chosen only on a reload (isNeetLoad false), when
                    // Utils.isShowImageThumb accepts the message and the thumbnail file exists.
                    // Otherwise an existing local file wins, and failing both the remote URI is
                    // kept. Example: a first bind with a local file present loads the local URI; a
                    // later refresh with the thumbnail on disk loads the thumbnail.
                    if (Utils.isShowImageThumb(item) && !isNeetLoad
                            && FileUtils.isFileExistsWithUri(holder.getContext(), thumUri)) {
                        sourceUri = thumUri;
                    } else if (FileUtils.isFileExistsWithUri(holder.getContext(), localUri)) {
                        sourceUri = localUri;
                    }
                    // thumUri is passed along as well, so loadImage can show it when the chosen
                    // URI fails to load.
                    loadImage(holder, sourceUri, thumUri);
                } else if (content instanceof GIFMessage) {
                    playMp4Btn.setVisibility(View.GONE);
                    GIFMessage gifMessage = (GIFMessage) item.getContent();
                    Uri gifUri = gifMessage.getRemoteUri();
                    Uri localUri = gifMessage.getLocalUri();
                    // A GIF uses its local file when one exists and otherwise its remote URI;
                    // there is no thumbnail step.
                    if (FileUtils.isFileExistsWithUri(holder.getContext(), localUri)) {
                        gifUri = localUri;
                    }
                    loadGif(holder, gifUri);
                } else if (content instanceof SightMessage) {
                    // A video page shows only the thumbnail, decoded straight from the thumbnail
                    // URI's path; the video itself is loaded later by loadMedia when play is
                    // tapped.
                    Bitmap bitmap = BitmapFactory.decodeFile(((SightMessage) content).getThumbUri().getEncodedPath());
                    // decodeFile returns null for a missing or unreadable file, and then the view
                    // keeps whatever image it already had.
                    if (bitmap != null && bitmap.getWidth() != 0) {
                        mPhotoView.setBitmapFitX(bitmap);
                    }
                    // Zoom is turned off so gestures on the still thumbnail do not pan or scale
                    // it.
                    mPhotoView.setZoomEnabled(false);
                    playMp4Btn.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public RecyclerViewHolder getViewHolderByPosition(int position) {
        // Returns the holder bound last at any position with the same remainder modulo 5, or null
        // when that slot was never filled. Callers check for null.
        return cache[position % 5];
    }

    public void setStartPosition(int startPosition) {
        this.mStartPosition = startPosition;
    }

    /**
     * 加载视频
     * 点击预览中的播放按钮时调用此方法
     * 未下载时先下载，下载完成后用easyVideoPlayer播放
     */
    public void loadMedia(int position, Message item) {
        // Reached from the play button in onClick and from reLoadImage for a SightMessage page.
        if (item == null || item.getContent() == null) {
            return;
        }
        RecyclerViewHolder holder = getViewHolderByPosition(position);
        if (holder != null) {
            ImageView refreshLoading = (ImageView) holder.getView(R.id.refresh_loading);
            TextView description = (TextView) holder.getView(R.id.description);
            ImageView playMp4Btn = (ImageView) holder.getView(R.id.play_sight_message);
            EasyVideoPlayer easyVideoPlayer = (EasyVideoPlayer) holder.getView(R.id.playbackView);
            CircleProgressView circleProgressBar = (CircleProgressView) holder.getView(R.id.rc_progress);
            SightMessage sightMessage = (SightMessage) item.getContent();
            // Permissions requested before the video is downloaded or played.
            String[] mPermissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            // From TIRAMISU on, the broad storage permissions no longer cover media files, so only
            // READ_MEDIA_VIDEO is requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mPermissions = new String[]{
                        Manifest.permission.READ_MEDIA_VIDEO
                };
            }
            // When permission is already held, the download-or-play step runs at once. Otherwise
            // the same step runs from onGranted after the user grants it.
            if (PermissionCheckUtil.checkPermissions(holder.getContext(), mPermissions)) {
                // A video not yet on disk is downloaded first, with the progress circle replacing
                // the refresh, description and play views.
                if (!SightUtils.isSightDownloaded(holder.itemView.getContext(), sightMessage)) {
                    circleProgressBar.setVisibility(View.VISIBLE);
                    refreshLoading.setVisibility(View.GONE);
                    description.setVisibility(View.GONE);
                    playMp4Btn.setVisibility(View.GONE);
                    RongIM.getInstance().downloadMediaMessage(item, new IRongCallback.IDownloadMediaMessageCallback() {
                        @Override
                        public void onSuccess(Message message) {
                            playMp4Btn.setVisibility(View.GONE);
                            easyVideoPlayer.setVisibility(View.VISIBLE);
                            circleProgressBar.setVisibility(View.GONE);
                            // Switches the page to the player and starts it with the content of
                            // the message handed back by the download.
                            initSightPlayer(holder, (SightMessage) message.getContent());
                        }

                        @Override
                        public void onProgress(Message message, int progress) {
                            circleProgressBar.setProgress(progress);
                        }

                        @Override
                        public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                            // On failure the refresh button and description come back. Tapping
                            // refresh runs reLoadImage, which calls loadMedia again.
                            refreshLoading.setVisibility(View.VISIBLE);
                            description.setVisibility(View.VISIBLE);
                            circleProgressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onCanceled(Message message) {
                            // A cancel, such as the one stopPlay issues, puts the play button back
                            // so the user can start again.
                            playMp4Btn.setVisibility(View.VISIBLE);
                            circleProgressBar.setVisibility(View.GONE);
                        }
                    });
                } else {
                    // Already downloaded, so it plays straight from the local file.
                    initSightPlayer(holder, sightMessage);
                }
            } else {
                // The request's result arrives later through the callback. onDenied does nothing,
                // so the page stays on its play button.
                PermissionUtils.permission(mPermissions)
                        .callback(new PermissionUtils.SimpleCallback() {
                            @Override
                            public void onGranted() {
                                // The same download-or-play step as in the branch above, run once
                                // the permission has been granted.
                                if (!SightUtils.isSightDownloaded(holder.itemView.getContext(), sightMessage)) {
                                    circleProgressBar.setVisibility(View.VISIBLE);
                                    refreshLoading.setVisibility(View.GONE);
                                    description.setVisibility(View.GONE);
                                    playMp4Btn.setVisibility(View.GONE);
                                    RongIM.getInstance().downloadMediaMessage(item, new IRongCallback.IDownloadMediaMessageCallback() {
                                        @Override
                                        public void onSuccess(Message message) {
                                            playMp4Btn.setVisibility(View.GONE);
                                            easyVideoPlayer.setVisibility(View.VISIBLE);
                                            circleProgressBar.setVisibility(View.GONE);
                                            initSightPlayer(holder, (SightMessage) message.getContent());
                                        }

                                        @Override
                                        public void onProgress(Message message, int progress) {
                                            circleProgressBar.setProgress(progress);
                                        }

                                        @Override
                                        public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                                            refreshLoading.setVisibility(View.VISIBLE);
                                            description.setVisibility(View.VISIBLE);
                                            circleProgressBar.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onCanceled(Message message) {
                                            playMp4Btn.setVisibility(View.VISIBLE);
                                            circleProgressBar.setVisibility(View.GONE);
                                        }
                                    });
                                } else {
                                    initSightPlayer(holder, sightMessage);
                                }
                            }

                            @Override
                            public void onDenied() {
                            }
                        })
                        .request();
                // The storage tip toast is shown as soon as the request is issued, before the user
                // answers it.
                String ruleMsg = BaseApplication.getContext().getString(cn.rongcloud.common.R.string.qf_txt_permission_storage_tips_title) + "\n" + BaseApplication.getContext().getString(cn.rongcloud.common.R.string.qf_txt_permission_storage_tips_content);
                ToastUtil.showToast(ruleMsg);
            }
        }
    }

    /**
     * 加载图片
     */
    private void loadImage(RecyclerViewHolder holder, final Uri showUri, final Uri thumUri) {
        // A null URI leaves the page untouched, with no progress circle shown.
        if (showUri == null) {
            return;
        }
        SLog.d("Teams-Log", TAG, "showUri======" + showUri);
        ImageView refreshLoading = (ImageView) holder.getView(R.id.refresh_loading);
        TextView description = (TextView) holder.getView(R.id.description);
        final SubsamplingScaleImageView mPhotoView = (SubsamplingScaleImageView) holder.getView(R.id.rc_photoView);
        final CircleProgressView circleProgressBar = (CircleProgressView) holder.getView(R.id.rc_progress);
        // The progress circle runs on a 0 to 100 scale while the refresh button and description
        // are hidden.
        circleProgressBar.setVisibility(View.VISIBLE);
        circleProgressBar.setMax(100);
        refreshLoading.setVisibility(View.GONE);
        description.setVisibility(View.GONE);
        ProgressListener progressListener = new ProgressListener() {
            @Override
            public void onProgress(int progress) {
                circleProgressBar.setProgress(progress);
            }
        };
        // Registers progress under the URI's path; onResourceReady and onLoadFailed both remove it
        // under the same key.
        ProgressInterceptor.addListener(showUri.getPath(), progressListener);
        // Cancels any load Glide tracks on the view itself. The bitmap load below goes into a
        // CustomTarget, which Glide does not tie to the view, so the previous such target is
        // cleared separately next. Otherwise a slower earlier load could land on this page after
        // the new one.
        Glide.with(holder.getContext()).clear(mPhotoView);
        // The view's current load target is kept in its own tag, so it goes away with the view.
        Object previousTarget = mPhotoView.getTag(R.id.rc_photoView);
        if (previousTarget instanceof CustomTarget) {
            Glide.with(holder.getContext()).clear((CustomTarget<?>) previousTarget);
        }
        // Loads as a Bitmap into a plain target instead of into the view, because the image
        // reaches the view through setBitmapFitX rather than being set by Glide.
        CustomTarget<Bitmap> imageTarget = Glide.with(holder.getContext())
                .asBitmap()
                .load(showUri)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        refreshLoading.setVisibility(View.GONE);
                        description.setVisibility(View.GONE);
                        circleProgressBar.setVisibility(View.GONE);
                        // A zero-width bitmap is skipped and leaves the view unchanged.
                        if (resource != null && resource.getWidth() != 0) {
                            mPhotoView.setBitmapFitX(resource);
                        }
                        if (onImageLoaderListener != null) {
                            onImageLoaderListener.onLoadingComplete();
                        }
                        ProgressInterceptor.removeListener(showUri.getPath());
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        // On failure the thumbnail, if there is one, is shown in place of the
                        // image, and the refresh controls come back so the user can retry through
                        // reLoadImage.
                        super.onLoadFailed(errorDrawable);
                        refreshLoading.setVisibility(View.VISIBLE);
                        description.setVisibility(View.VISIBLE);
                        circleProgressBar.setVisibility(View.GONE);
                        if (thumUri != null) {
                            mPhotoView.setImageURI(thumUri);
                        }
                        if (onImageLoaderListener != null) {
                            onImageLoaderListener.onLoadingFailed();
                        }
                        ProgressInterceptor.removeListener(showUri.getPath());
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });
        // Stored under a key, this tag does not replace the untyped holder tag that onClick and
        // onLongClick read from the same view.
        mPhotoView.setTag(R.id.rc_photoView, imageTarget);
    }

    /**
     * Unlike loadImage, this lets Glide draw straight into the view, shows a broken-image drawable
     * on error and does not call onImageLoaderListener.
     */
    private void loadGif(RecyclerViewHolder holder, final Uri uri) {
        if (uri == null) {
            return;
        }
        SLog.d("Teams-Log", TAG, "showUri======" + uri);
        ImageView refreshLoading = (ImageView) holder.getView(R.id.refresh_loading);
        TextView description = (TextView) holder.getView(R.id.description);
        TextView tvFileDelete = (TextView) holder.getView(R.id.tv_file_delete);
        SubsamplingScaleImageView gifPhotoView = (SubsamplingScaleImageView) holder.getView(R.id.rc_photoView);
        final CircleProgressView circleProgressBar = (CircleProgressView) holder.getView(R.id.rc_progress);
        circleProgressBar.setVisibility(View.VISIBLE);
        circleProgressBar.setMax(100);
        refreshLoading.setVisibility(View.GONE);
        description.setVisibility(View.GONE);
        ProgressListener progressListener = new ProgressListener() {
            @Override
            public void onProgress(int progress) {
                circleProgressBar.setProgress(progress);
            }
        };
        // Registered under the URI path, as in loadImage.
        ProgressInterceptor.addListener(uri.getPath(), progressListener);

        refreshLoading.setVisibility(View.GONE);
        description.setVisibility(View.GONE);
        circleProgressBar.setVisibility(View.GONE);
        // Cancels any earlier load into this view before the GIF request replaces it.
        Glide.with(holder.getContext()).clear(gifPhotoView);
        Glide.with(holder.getContext())
                .asGif()
                .load(uri)
                .listener(new RequestListener<GifDrawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                        // 显示删除文件的提示
                        tvFileDelete.setVisibility(View.VISIBLE);
                        // Returning false lets Glide go on to show the error drawable; this
                        // listener only toggles the deleted-file notice.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                        // 隐藏删除文件的提示
                        tvFileDelete.setVisibility(View.GONE);
                        // false again, so Glide still puts the GIF into the view itself.
                        return false;
                    }
                })
                .error(R.drawable.qf_ic_image_broken)
                .into(gifPhotoView);
    }

    /** The position of the page a holder of this list shows. */
    private int getItemPosition(RecyclerViewHolder holder) {
        // Reads the position from RecyclerView when the event happens instead of storing the
        // position the holder was bound at.
        return holder.getBindingAdapterPosition();
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View view) {
        //根据holder获取对应的position 再根据position从数源中获取对应的Message对象
        int position = getItemPosition((RecyclerViewHolder) view.getTag());
        Message item = getItem(position);
        // Views are told apart by id. Each id maps to one action, and any other id is ignored.
        if (view.getId() == R.id.refresh_loading) {       //点击刷新再次加载图片或gif、视频
            reLoadImage(position);
        } else if (view.getId() == R.id.play_sight_message) {  //点击播放按钮时 加载并播放视频
            loadMedia(position, item);
        } else if (view.getId() == R.id.picture_container) {  //点击屏幕关闭页面
            // Only an Activity context is finished; with any other context the click has no
            // effect.
            if (view.getContext() != null) {
                if (view.getContext() instanceof Activity) {
                    ((Activity) view.getContext()).finish();
                }
            }
        } else if (view.getId() == R.id.rc_photoView) {  //点击图片时通知外部监听
            if (mListener != null) {
                // The clicked view itself is passed on, not a position.
                mListener.onItemClick(view);
            }
        }
    }

    @Override
    public void onCompletion(EasyVideoPlayer player) {
        // The player's tag holds its holder, set in bindData, so the finished player maps back to
        // its page, which then returns to the preview picture.
        int position = getItemPosition((RecyclerViewHolder) player.getTag());
        upDateToPreViewPicture(position);
    }


    /**
     * 刷新当前Page，从新加载文件，联网下载或者提示加载失败
     */
    private void reLoadImage(int position) {
        // Picks the reload path by message type. Pictures and GIFs reload with isNeetLoad false,
        // so a stored thumbnail may be used, and videos rerun loadMedia.
        Message item = getItem(position);
        if (item != null) {
            MessageContent content = item.getContent();
            if (content instanceof ImageMessage) {
                divideLoadImage(position, item, false);
            }
            if (content instanceof GIFMessage) {
                divideLoadImage(position, item, false);
                return;
            }
            if (content instanceof SightMessage) {
                loadMedia(position, item);
            }
        }
    }

    /**
     * 页面不可见时暂停视频
     */
    public void onPause(int position) {
        // Only video pages have anything to pause; the holder again comes from the position cache.
        Message item = getItem(position);
        if (item != null) {
            if (item.getContent() instanceof SightMessage) {
                RecyclerViewHolder holder = getViewHolderByPosition(position);
                if (holder != null) {
                    EasyVideoPlayer player = (EasyVideoPlayer) holder.getView(R.id.playbackView);
                    player.pause();
                }
            }
        }
    }

    /**
     * 页面重新进入时
     */
    public void onResume(int position) {
    }

    /**
     * 停止播放并恢复为预览图
     */
    public void stopPlay(int position) {
        RecyclerViewHolder holder = getViewHolderByPosition(position);
        // Nothing to stop when this position's cache slot is empty.
        if (holder == null) {
            return;
        }
        Message item = getItem(position);
        if (item.getContent() instanceof SightMessage) {
            // Cancels any running download, with no callback, before stopping the player.
            RongIM.getInstance().cancelDownloadMediaMessage(item, null);
            EasyVideoPlayer player = (EasyVideoPlayer) holder.getView(R.id.playbackView);
            player.stop();
        }
        // Restores the preview layout once playback is stopped.
        upDateToPreViewPicture(position);
    }

    /**
     * Undoes what initSightPlayer shows: the play button and picture container come back and the
     * player is hidden. The player is not stopped here.
     */
    private void upDateToPreViewPicture(int position) {
        RecyclerViewHolder holder = getViewHolderByPosition(position);
        if (holder == null) {
            return;
        }
        EasyVideoPlayer easyVideoPlayer = (EasyVideoPlayer) holder.getView(R.id.playbackView);
        ImageView playMp4Btn = (ImageView) holder.getView(R.id.play_sight_message);
        RelativeLayout viewContainer = (RelativeLayout) holder.getView(R.id.picture_container);
        playMp4Btn.setVisibility(View.VISIBLE);
        easyVideoPlayer.setVisibility(View.GONE);
        viewContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStarted(EasyVideoPlayer player) {

    }

    @Override
    public void onPaused(EasyVideoPlayer player) {

    }

    @Override
    public void onPreparing(EasyVideoPlayer player) {

    }

    @Override
    public void onPrepared(EasyVideoPlayer player) {

    }

    @Override
    public void onBuffering(int percent) {

    }

    @Override
    public void onError(EasyVideoPlayer player, Exception e) {

    }

    @Override
    public void onSightListRequest() {

    }

    @Override
    public void onClose() {
        // Forwards the player's close action; nothing happens when no listener is set.
        if (mListener != null) {
            mListener.onPlayerCloseClicked();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (mListener != null) {
            // The long-pressed view's tag holds its holder, which gives the position passed to the
            // listener.
            RecyclerViewHolder viewHolder = (RecyclerViewHolder) v.getTag();
            int position = getItemPosition(viewHolder);
            mListener.onItemLongClick(v, position);
        }
        // Returning false leaves the long press unconsumed, so Android may still deliver a click
        // on release and reach onClick as well.
        return false;
    }

    /**
     * 视频播放
     */
    private void initSightPlayer(RecyclerViewHolder holder, SightMessage sightMessage) {
        // Shows the player with a transparent background while the picture container stays
        // visible. The container is hidden only from the player's info callback, so the preview is
        // not removed before the player reports back.
        EasyVideoPlayer easyVideoPlayer = (EasyVideoPlayer) holder.getView(R.id.playbackView);
        RelativeLayout viewContainer = (RelativeLayout) holder.getView(R.id.picture_container);
        easyVideoPlayer.setVisibility(View.VISIBLE);
        easyVideoPlayer.setBackgroundColor(Color.TRANSPARENT);
        easyVideoPlayer.setOnInfoListener(new EasyVideoPlayer.OnInfoCallBack() {
            @Override
            public void onInfo() {
                viewContainer.setVisibility(View.GONE);
            }
        });
        // loadMedia calls this only once SightUtils reports the video downloaded or the download
        // has succeeded, so the local path points at the file.
        easyVideoPlayer.setSource(sightMessage.getLocalPath());
    }

    public void setPagerItemClickListener(ImageViewPagerAdapter.OnViewPagerChangedListener listener) {
        // Image clicks, image long clicks and the player's close event are all reported to this
        // listener.
        mListener = listener;
    }

    /**
     * 释放资源
     */
    public void release() {
        // Clears the interceptor's progress listeners, whose closures hold this adapter's progress
        // views; call it when the preview closes.
        ProgressInterceptor.clear();
    }

    @Override
    public long getItemId(int i) {
        // Uses the position as the item id, so ids follow positions rather than messages.
        return i;
    }

    public interface OnViewPagerChangedListener {

        void onItemClick(View view);

        void onPlayerCloseClicked();

        void onItemLongClick(View view, int pos);

    }

    public interface OnImageLoaderListener {

        void onLoadingComplete();

        void onLoadingFailed();

    }
}
