package com.selbemex;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

import com.selbemex.webrtc.EglUtils;
import com.selbemex.webrtc.RTCManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;

import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/**
 * Hosts one SurfaceViewRenderer and lays it out to the video's aspect ratio. The renderer is
 * attached to a track only while this view is attached to a window and a track resolves from
 * streamURL.
 */
public class SELBEMEXView extends ViewGroup {
    private static final String TAG = SELBEMEXView.class.getSimpleName();

    // 定义缩放类型为 ScalingType.SCALE_ASPECT_FIT
    private static final RendererCommon.ScalingType DEFAULT_SCALING_TYPE = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
    // 定义 isInLayout 方法
    private static final Method IS_IN_LAYOUT;
    // static 代码块：执行1次
    static {
        // If isInLayout is not found or does not return boolean, IS_IN_LAYOUT stays null.
        // invokeIsInLayout then always reports false, so every layout request runs onLayout
        // directly.
        Method isInLayout;
        try {
            // 1、获取 ViewGroup 的 isInLayout 方法
            isInLayout = SELBEMEXView.class.getMethod("isInLayout");

            // 2、判断 isInLayout 的返回值是否是 boolean 类型
            if (!boolean.class.isAssignableFrom(isInLayout.getReturnType())) {
                isInLayout = null;
            }
        } catch (NoSuchMethodException nsme) {
            isInLayout = null;
        }
        IS_IN_LAYOUT = isInLayout;
    }

    private RendererCommon.RendererEvents events;
    private boolean cleanRender;
    private String streamURL;
    private VideoTrack videoTrack;

    private boolean rendererAttached;
    /* 显示视频的渲染器 */
    private final SurfaceViewRenderer surfaceViewRenderer;
    private SurfaceViewRenderer.VideoFrameListener callBackListener;

    /* 锁 */
    private final Object layoutSyncRoot = new Object();
    private final Object renderRoot = new Object();
    private boolean mirror;
    private int frameHeight;
    private int frameRotation;
    private int frameWidth;
    private RendererCommon.ScalingType scalingType;
    public static final int EXTERNAL_HANDLE = 0;
    public static final int EXTERNAL_HANDLE_RETURN = 1;
    public static final int EXTERNAL_COPY = 2;

    public SELBEMEXView(Context context) {
        super(context);
        // 1、创建 SurfaceViewRenderer 视频渲染器
        surfaceViewRenderer = new SurfaceViewRenderer(context);
        // 2、将 SurfaceViewRenderer 类型的渲染view添加到当前ViewGroup中
        addView(surfaceViewRenderer);
        // 3、设置视频渲染器的 "镜像显示" 和 "视频拉伸的方式"
        setMirror(false);
        setScalingType(DEFAULT_SCALING_TYPE);
    }

    public SELBEMEXView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 1、创建 SurfaceViewRenderer 视频渲染器
        surfaceViewRenderer = new SurfaceViewRenderer(context);
        // 2、将 SurfaceViewRenderer 类型的渲染view添加到当前ViewGroup中
        addView(surfaceViewRenderer);
        // 3、设置视频渲染器的 "镜像显示" 和 "视频拉伸的方式"
        setMirror(false);
        setScalingType(DEFAULT_SCALING_TYPE);
    }

    public void setCleanRender(boolean cleanRender) {
        this.cleanRender = cleanRender;
    }

    public void setRendererEvents(RendererCommon.RendererEvents events) {
        this.events = events;
    }

    public void cleanSurfaceViewRenderer(int color) {
        surfaceViewRenderer.setBackgroundColor(color);
        surfaceViewRenderer.clearImage();
    }

    private void cleanSurfaceViewRenderer() {
        if(cleanRender) {
            surfaceViewRenderer.setBackgroundColor(Color.TRANSPARENT);
            surfaceViewRenderer.clearImage();
        }
    }

    /**
     * The cached track is returned only while streamURL still resolves to that same track.
     * Otherwise this returns null, so attach and detach leave a stale track alone.
     */
    private VideoTrack getVideoTrack() {
        VideoTrack videoTrack = this.videoTrack;

        if (videoTrack != null) {
            String streamURL = this.streamURL;
            VideoTrack streamURLVideoTrack = getVideoTrackForStreamURL(streamURL);
            if (videoTrack != streamURLVideoTrack) {
                videoTrack = null;
            }
        }
        return videoTrack;
    }
    /**
     * Tries the exact track for the tag first, then the first video track of the stream for that
     * tag. Returns null for a null URL, no match, a stream with no video tracks, or any exception,
     * including a non-video track failing the cast.
     */
    private VideoTrack getVideoTrackForStreamURL(String streamURL) {
        if (streamURL != null) {
            try {
                // 1.获取 VideoTrack 视频轨道
                // reactTag = streamURL
                MediaStreamTrack track = RTCManager.getInstance().getTrackForReactTag(streamURL);
                if (track != null) {
                    return (VideoTrack) track;
                } else {
                    // 2、如果没有对应的轨道，就取该视频流的第一个视频轨道
                    MediaStream stream = RTCManager.getInstance().getStreamForReactTag(streamURL);
                    if (stream != null) {
                        List<VideoTrack> tracks = stream.videoTracks;
                        if (!tracks.isEmpty()) {
                            return tracks.get(0);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns false when reflection is unavailable or the call fails, which makes the caller lay
     * out immediately.
     */
    private boolean invokeIsInLayout() {
        Method isInLayout = IS_IN_LAYOUT;
        boolean b = false;
        if (isInLayout != null) {
            try {
                Object o = isInLayout.invoke(this);
                b = Boolean.TRUE.equals(o);
            } catch (IllegalAccessException iae) {
                iae.printStackTrace();
            } catch (InvocationTargetException ite) {
                ite.printStackTrace();
            }
        }
        return b;
    }

    @Override
    protected void onAttachedToWindow() {
        // The finally block makes sure super still runs even if attaching throws.
        try {
            tryAddRendererToVideoTrack();
        } finally {
            super.onAttachedToWindow();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            removeRendererFromVideoTrack();
        } finally {
            super.onDetachedFromWindow();
        }
    }

    private void onFirstFrameRendered() {
        post(() -> {
            Log.d(TAG, "First frame rendered.");
            surfaceViewRenderer.setBackgroundColor(Color.TRANSPARENT);
        });
    }
    /**
     * The renderer calls this off the UI thread, so the three fields are guarded by
     * layoutSyncRoot. A relayout is posted only when a value actually changed, so a stream of
     * same-size frames does not trigger layout.
     */
    private void onFrameResolutionChanged(int frameWidth, int frameHeight, int frameRotation)
    {
        boolean requestSurfaceViewRendererLayout = false;
        synchronized (layoutSyncRoot)
        {
            if (this.frameHeight != frameHeight) {
                this.frameHeight = frameHeight;
                requestSurfaceViewRendererLayout = true;
            }
            if (this.frameRotation != frameRotation) {
                this.frameRotation = frameRotation;
                requestSurfaceViewRendererLayout = true;
            }
            if (this.frameWidth != frameWidth) {
                this.frameWidth = frameWidth;
                requestSurfaceViewRendererLayout = true;
            }
        }
        if (requestSurfaceViewRendererLayout) {
            // Run on UI thread because onFrameResolutionChanged can be called from a non-UI
            // thread.
            post(requestSurfaceViewRendererLayoutRunnable);
        }
    }
    /**
     * Each event is handled by this view first and then forwarded. The external listener is read
     * per event, so it can be set or cleared at any time.
     */
    private final RendererCommon.RendererEvents rendererEvents
            = new RendererCommon.RendererEvents()
    {

        /**
         * Notify if the first frame have been rendered.
         */
        @Override
        public void onFirstFrameRendered()
        {
            SELBEMEXView.this.onFirstFrameRendered();
            if (SELBEMEXView.this.events != null) {
                SELBEMEXView.this.events
                        .onFirstFrameRendered();
            }
        }

        /** Notify if the frame resolution has changed. */
        @Override
        public void onFrameResolutionChanged(
                int frameWidth,
                int frameHeight,
                int frameRotation)
        {
            SELBEMEXView.this.onFrameResolutionChanged(
                    frameWidth,
                    frameHeight,
                    frameRotation);
            if (SELBEMEXView.this.events != null) {
                SELBEMEXView.this.events
                        .onFrameResolutionChanged(
                                frameWidth,
                                frameHeight,
                                frameRotation);
            }
        }
    };

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int width = r - l;
        int height = b - t;

        int frameHeight;
        int frameWidth;
        RendererCommon.ScalingType scalingType;
        int frameRotation;

        // A zero-sized view collapses the renderer to an empty rectangle.
        if (height == 0 || width == 0)
        {
            l = t = r = b = 0;
        } else {
            // Lay out relative to this ViewGroup, filling it by default.
            l = t = 0;
            r = width;
            b = height;
            // Use VideoSource dimensions if Video available; otherwise, use
            // the dimensions of videoView.getParent().
            synchronized (layoutSyncRoot)
            {
                // Takes a consistent snapshot under the lock, because the renderer thread may
                // write these values during layout.
                frameHeight = this.frameHeight;
                frameRotation = this.frameRotation;
                frameWidth = this.frameWidth;
                scalingType = this.scalingType;
            }

            switch (scalingType)
            {
                // With no frame size yet the renderer collapses. Otherwise it fills the whole view
                // and crops the video itself.
                case SCALE_ASPECT_FILL:
                    // One of the possible cases is that we allow aspect fill but have no
                    // frame size yet.
                    if (frameHeight == 0 || frameWidth == 0) {
                        l = t = r = b = 0;
                    }
                    /*
                     * Fill this ViewGroup with surfaceViewRenderer and the latter
                     * will take care of filling itself with the video similarly to
                     * the cropping scaling type.
                     */
                    break;
                case SCALE_ASPECT_BALANCED:
                case SCALE_ASPECT_FIT:
                default:
                    // One of the possible cases is that we allow aspect fit but have
                    // no frame size yet.
                    if (frameHeight == 0 || frameWidth == 0) {
                        l = t = r = b = 0;
                        break;
                    }
                    // Height and width has to be swapped for a 90/270 rotation.
                    float frameAspectRatio;
                    // Example: 640x480 at rotation 90 gives 480/640 = 0.75, a portrait ratio.
                    if (frameRotation % 180 == 0)
                    {
                        frameAspectRatio = frameWidth / (float) frameHeight;
                    } else {
                        frameAspectRatio = frameHeight / (float) frameWidth;
                    }
                    // Apply frameAspectRatio to the computed layout.
                    final Point displaySize = RendererCommon.getDisplaySize(
                            scalingType,
                            frameAspectRatio,
                            width,
                            height);
                    // Centers the fitted rectangle. Example: a 1080x1920 view with a 1080x810
                    // display size gives l=0, t=555, r=1080, b=1365.
                    l = (width - displaySize.x) / 2;
                    t = (height - displaySize.y) / 2;
                    r = l + displaySize.x;
                    b = t + displaySize.y;
                    break;
            }
        }
        // Lay out surfaceViewRenderer within this GroupView in accord with the
        // computed layout.
        surfaceViewRenderer.layout(l, t, r, b);
    }

    /**
     * Takes the same lock as tryAddRendererToVideoTrack, so attach and detach never interleave.
     * The renderer is released, so the next attach must call init again. rendererAttached is
     * cleared even if removeSink threw.
     */
    private void removeRendererFromVideoTrack() {
        synchronized (renderRoot) {
            if(rendererAttached) {
                VideoTrack videoTrack = getVideoTrack();
                if(videoTrack != null && surfaceViewRenderer != null) {
                    try {
                        videoTrack.removeSink(surfaceViewRenderer);
                        Log.d(TAG, "videoTrack id:" + videoTrack.id() + " removeSink:" + surfaceViewRenderer.getResourceName());
                    } catch (Exception e) {
                        Log.e(TAG, "videoTrack.removeSink Exception:" + e.toString());
                    }
                }

                // Zeroing the frame size makes the next layout collapse the renderer until a new
                // resolution arrives.
                if(cleanRender) {
                    synchronized (layoutSyncRoot) {
                        frameWidth = frameHeight = frameRotation = 0;
                    }
                    requestSurfaceViewRendererLayout();
                }
                surfaceViewRenderer.release();
                rendererAttached = false;
            }
        }
    }

    private final Runnable requestSurfaceViewRendererLayoutRunnable
            = this::requestSurfaceViewRendererLayout;

    /**
     * When a layout pass is already running, only the renderer's requestLayout is issued.
     * Otherwise onLayout is run at once with the current bounds.
     */
    private void requestSurfaceViewRendererLayout()
    {
        surfaceViewRenderer.requestLayout();
        // Request layout on VideoViewGroup after the latter gets the opportunity to run layout
        // on surfaceViewRenderer first.
        if (!invokeIsInLayout())
        {
            onLayout(false /* ignored */,  this.getLeft(),
					this.getTop(), this.getRight(), this.getBottom());
        }
    }

    /**
     * Registers a callback to be invoked when a new video frame has been
     * received.
     *
     * @param listener The callback to be invoked for the next frame.
     * @param scale The scale of the Bitmap passed to the callback, or 0 if no Bitmap is
     * required.
     * @param drawer Custom drawer to use for this frame listener or null to use the default one.
     */
    public void addFrameListener(
            EglRenderer.FrameListener listener,
            float scale,
            RendererCommon.GlDrawer drawer)
    {
        surfaceViewRenderer.addFrameListener(
                listener,
                scale,
                drawer);
    }

    /**
     * Registers a callback to be invoked when a new video frame has been
     * received. This version uses the drawer of the EglRenderer that was passed
     * in init.
     *
     * @param listener The callback to be invoked for the next frame.
     * @param scale The scale of the Bitmap passed to the callback, or 0 if no Bitmap is
     * required.
     */
    public void addFrameListener(
            EglRenderer.FrameListener listener,
            float scale)
    {
        surfaceViewRenderer.addFrameListener(
                listener,
                scale);
    }

    /** Remove the given frame listener. */
    public void removeFrameListener(EglRenderer.FrameListener listener)
    {
        surfaceViewRenderer.removeFrameListener(listener);
    }

    /**
     * Set if hardware scaler is allowed or not.
     */
    public void setEnableHardwareScaler(boolean enabled)
    {
        surfaceViewRenderer.setEnableHardwareScaler(enabled);
    }

    /**
     * Limits the renderer frame rate.
     */
    public void setFpsReduction(float fps) {
        surfaceViewRenderer.setFpsReduction(fps);
    }

    /**
     * Disables the frame rate limiting.
     */
    public void disableFpsReduction() {
        surfaceViewRenderer.disableFpsReduction();
    }

    /*
    暂停视频
     */
    public void pauseVideo() {
        surfaceViewRenderer.pauseVideo();
    }

    public void setMirror(boolean mirror) {
        if (this.mirror != mirror) {
            this.mirror = mirror;
            surfaceViewRenderer.setMirror(this.mirror);
            requestSurfaceViewRendererLayout();
        }
    }


    /*
    Object-fit
     */
    public void setObjectFit(String objectFit) {
        // Only "cover" selects fill. Any other value, including null, selects fit.
        setScalingType("cover".equals(objectFit)
                ? RendererCommon.ScalingType.SCALE_ASPECT_FILL
                : RendererCommon.ScalingType.SCALE_ASPECT_FIT);
    }

    /**
     * 设置视频拉伸的方式
     */
    private void setScalingType(RendererCommon.ScalingType scalingType)
    {
        // An unchanged type returns early, so no relayout is requested. The relayout happens after
        // the lock is released.
        synchronized (layoutSyncRoot) {
            if (this.scalingType == scalingType) {
                return;
            }
            this.scalingType = scalingType;
            surfaceViewRenderer.setScalingType(this.scalingType);
        }
        requestSurfaceViewRendererLayout();
    }

    /**
     * 设置视频流
     */
    public void setStreamURL(String streamURL) {
        // Equal URLs, including both null, are a no-op.
        if(!Objects.equals(streamURL, this.streamURL)) {
            // 1、获取视频流的视频轨道
            VideoTrack newVideoTrack = getVideoTrackForStreamURL(streamURL);
            // 2、为新的视频流，创建VideoTrack 视频轨道和 SurfaceViewRenderer 视频渲染器的关系
            if(videoTrack != newVideoTrack) {
                // This must run while streamURL still holds the old value. getVideoTrack checks
                // the cached track against streamURL, so detaching after the update would find no
                // match and skip removeSink.
                setVideoTrack(null);
            }
            this.streamURL = streamURL;

            setVideoTrack(newVideoTrack);
        }
    }
    /**
     * Sets the {@code VideoTrack} to be rendered by this {@code SELBEMEXView}.
     */
    private void setVideoTrack(VideoTrack videoTrack) {
        // The old track is always detached before the new one is stored and attached.
        VideoTrack oldVideoTrack = this.videoTrack;
        if (oldVideoTrack != videoTrack) {
            if (oldVideoTrack != null) {
                // The image is cleared only when switching to no track, and only if cleanRender is
                // set.
                if(videoTrack == null) {
                    cleanSurfaceViewRenderer();
                }
                removeRendererFromVideoTrack();
            }
            this.videoTrack = videoTrack;
            if (videoTrack != null) {
                // 为视频轨道添加渲染器，将视频轨道的数据渲染到SurfaceView上面
                tryAddRendererToVideoTrack();

                // Clears anything left from before when going from no track to a track.
                if (oldVideoTrack == null) {
                    // 清空上一次遗留的数据
                    cleanSurfaceViewRenderer();
                }
            }
        }
    }

    /**
     * Each case sets a single flag. Values other than the three constants are ignored.
     */
    public void setZOrder(int zOrder) {
        switch (zOrder) {
            case EXTERNAL_COPY:
                surfaceViewRenderer.setZOrderOnTop(true);
                break;
            case EXTERNAL_HANDLE_RETURN:
                surfaceViewRenderer.setZOrderMediaOverlay(true);
                break;
            case EXTERNAL_HANDLE:
                surfaceViewRenderer.setZOrderMediaOverlay(false);
                break;
            default:
                // Do nothing.
                break;
        }
    }

    /**
     * Attaching needs a resolvable track, window attachment and the shared EGL context. If any is
     * missing it returns with rendererAttached still false, so a later onAttachedToWindow or
     * setVideoTrack can try again.
     */
    private void tryAddRendererToVideoTrack() {
        // rendererAttached:设置渲染器是否已连接到视轨
        // 在该锁结束（一段里）只能一个线程执行
        synchronized(renderRoot) {
            if(!rendererAttached) {
                VideoTrack videoTrack = getVideoTrack();
                if(videoTrack == null || !ViewCompat.isAttachedToWindow(this)) {
                    return;
                }
                // 获取共享的根 EGL 上下文
                EglBase.Context sharedContext = EglUtils.getRootEglBaseContext();
                if(null == sharedContext) {
                    Log.e(TAG, "Failed to render a VideoTrack!");
                    return;
                }
                // If init fails, the renderer is released and stays unattached, so a later call can retry.
                try {
                    // 渲染器初始化
                    surfaceViewRenderer.init(sharedContext, rendererEvents);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG,"surfaceViewRenderer init failed");
                    surfaceViewRenderer.release();
                    return;
                }
                try {
                    // 将渲染器添加进 videotrack
                    videoTrack.addSink(surfaceViewRenderer);
                    // 添加到视轨后才能接受帧
                    Log.d(TAG,"videoTrack id:"+videoTrack.id()+" addSink:"+surfaceViewRenderer.getResourceName());
                } catch (Throwable tr) {
                    // If addSink fails, the renderer is released and stays unattached.
                    Log.e(TAG, "Failed to add renderer", tr);
                    surfaceViewRenderer.release();
                    return;
                }
                rendererAttached = true;
            }
        }
    }

    /**
     * The listener is always stored but passed to the renderer only when non-null. A null argument
     * does not clear a callback already set on the renderer.
     */
    public void setVideoCallBackListener(SurfaceViewRenderer.VideoFrameListener callBackListener, int callbackType) {
        this.callBackListener = callBackListener;
        if(surfaceViewRenderer != null && callBackListener != null) {
            surfaceViewRenderer.setVideoFrameCallback(callBackListener, callbackType);
        }
    }

    /**
     * View释放
     */
    public void release() {
        // Exceptions are logged so that release itself never throws.
        try{
            removeRendererFromVideoTrack();
            Log.d(TAG,"view release ...");
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
