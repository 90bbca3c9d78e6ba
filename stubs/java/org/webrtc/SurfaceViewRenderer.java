// Stand-in for org.webrtc.SurfaceViewRenderer of the custom WebRTC build (a public getResourceName and a frame
// callback there), as a device without EGL: the view takes the frames of the tracks it sinks, measures itself
// to their size and reports the first frame and size changes to its events, as the stock renderer does, and
// hands the next frame as a bitmap to frame listeners; it draws nothing on its surface.
package org.webrtc;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class SurfaceViewRenderer extends SurfaceView
        implements SurfaceHolder.Callback, VideoSink, RendererCommon.RendererEvents {

    /**
     * A listener of the frames the renderer shows.
     */
    public interface VideoFrameListener {
    }

    private final RendererCommon.VideoLayoutMeasure videoLayoutMeasure = new RendererCommon.VideoLayoutMeasure();
    private final List<Object[]> frameListeners = new ArrayList<>();
    private RendererCommon.RendererEvents rendererEvents;
    private boolean initialized;
    private boolean paused;
    private boolean firstFrameRendered;
    private long minRenderPeriodNs;
    private long lastRenderTimeNs;
    private int rotatedFrameWidth;
    private int rotatedFrameHeight;
    private int frameRotation;

    public SurfaceViewRenderer(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        synchronized (frameListeners) {
            this.rendererEvents = rendererEvents;
            rotatedFrameWidth = 0;
            rotatedFrameHeight = 0;
            frameRotation = 0;
            firstFrameRendered = false;
            paused = false;
            initialized = true;
        }
    }

    public void release() {
        synchronized (frameListeners) {
            initialized = false;
            frameListeners.clear();
        }
    }

    /**
     * The drawer is ignored in this stub; the stock renderer draws the listener's bitmap with it,
     * or with its own drawer when it is null.
     */
    public void addFrameListener(EglRenderer.FrameListener listener, float scale, RendererCommon.GlDrawer drawer) {
        synchronized (frameListeners) {
            frameListeners.add(new Object[] {listener, scale});
        }
    }

    public void addFrameListener(EglRenderer.FrameListener listener, float scale) {
        addFrameListener(listener, scale, null);
    }

    public void removeFrameListener(EglRenderer.FrameListener listener) {
        synchronized (frameListeners) {
            frameListeners.removeIf(entry -> entry[0] == listener);
        }
    }

    /**
     * The flag is ignored in this stub, unlike the stock renderer, which fixes the surface's
     * buffer size to the frame size when it is enabled.
     */
    public void setEnableHardwareScaler(boolean enabled) {
    }

    /**
     * The mirror flag is ignored in this stub, unlike the stock renderer, which draws the image
     * flipped horizontally when it is set.
     */
    public void setMirror(boolean mirror) {
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        videoLayoutMeasure.setScalingType(scalingType);
        requestLayout();
    }

    public void setFpsReduction(float fps) {
        synchronized (frameListeners) {
            paused = fps == 0;
            // A negative rate lifts the limit in this stub, while the stock renderer pauses for
            // any rate of zero or below.
            minRenderPeriodNs = fps <= 0 ? 0 : (long) (1_000_000_000L / fps);
        }
    }

    public void disableFpsReduction() {
        setFpsReduction(Float.POSITIVE_INFINITY);
    }

    public void pauseVideo() {
        setFpsReduction(0);
    }

    /**
     * Nothing is drawn on the surface, so there is nothing to clear.
     */
    public void clearImage() {
    }

    public String getResourceName() {
        try {
            return getResources().getResourceEntryName(getId());
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }

    public void setVideoFrameCallback(VideoFrameListener listener, int callbackType) {
    }

    @Override
    public void onFrame(VideoFrame frame) {
        List<Object[]> listeners;
        boolean first;
        boolean resized;
        synchronized (frameListeners) {
            if (!initialized || paused) {
                return;
            }
            long now = System.nanoTime();
            if (minRenderPeriodNs > 0 && now - lastRenderTimeNs < minRenderPeriodNs) {
                return;
            }
            lastRenderTimeNs = now;
            first = !firstFrameRendered;
            firstFrameRendered = true;
            resized = rotatedFrameWidth != frame.getRotatedWidth() || rotatedFrameHeight != frame.getRotatedHeight()
                    || frameRotation != frame.getRotation();
            rotatedFrameWidth = frame.getRotatedWidth();
            rotatedFrameHeight = frame.getRotatedHeight();
            frameRotation = frame.getRotation();
            listeners = new ArrayList<>(frameListeners);
            frameListeners.clear();
        }
        if (first) {
            onFirstFrameRendered();
        }
        if (resized) {
            onFrameResolutionChanged(frame.getBuffer().getWidth(), frame.getBuffer().getHeight(), frame.getRotation());
        }
        for (Object[] entry : listeners) {
            float scale = (Float) entry[1];
            ((EglRenderer.FrameListener) entry[0]).onFrame(scale == 0 ? null : bitmap(frame, scale));
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        Point size;
        synchronized (frameListeners) {
            size = videoLayoutMeasure.measure(widthSpec, heightSpec, rotatedFrameWidth, rotatedFrameHeight);
        }
        setMeasuredDimension(size.x, size.y);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void onFirstFrameRendered() {
        if (rendererEvents != null) {
            rendererEvents.onFirstFrameRendered();
        }
    }

    @Override
    public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
        if (rendererEvents != null) {
            rendererEvents.onFrameResolutionChanged(videoWidth, videoHeight, rotation);
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            requestLayout();
        } else {
            post(this::requestLayout);
        }
    }

    /**
     * The frame as an ARGB bitmap of its scaled size (nearest sample of its I420 planes).
     */
    private static Bitmap bitmap(VideoFrame frame, float scale) {
        VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
        try {
            // Sizes come from the unrotated buffer and the pixels are not rotated, whereas the
            // stock renderer scales the rotated size and draws the frame rotated. A scale that
            // rounds a side to 0, such as 0.001 on a 640-wide frame, gives a 1-pixel side here,
            // where the stock renderer hands the listener null.
            int width = Math.max(1, (int) (i420.getWidth() * scale));
            int height = Math.max(1, (int) (i420.getHeight() * scale));
            int[] pixels = new int[width * height];
            ByteBuffer y = i420.getDataY();
            ByteBuffer u = i420.getDataU();
            ByteBuffer v = i420.getDataV();
            for (int row = 0; row < height; row++) {
                int sy = row * i420.getHeight() / height;
                for (int col = 0; col < width; col++) {
                    int sx = col * i420.getWidth() / width;
                    int luma = (y.get(sy * i420.getStrideY() + sx) & 0xff) - 16;
                    int cb = (u.get(sy / 2 * i420.getStrideU() + sx / 2) & 0xff) - 128;
                    int cr = (v.get(sy / 2 * i420.getStrideV() + sx / 2) & 0xff) - 128;
                    int r = clamp((298 * luma + 409 * cr + 128) >> 8);
                    int g = clamp((298 * luma - 100 * cb - 208 * cr + 128) >> 8);
                    int b = clamp((298 * luma + 516 * cb + 128) >> 8);
                    pixels[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } finally {
            i420.release();
        }
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
