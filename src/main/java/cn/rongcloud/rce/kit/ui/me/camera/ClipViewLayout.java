/*
 * Places an ImageView in MATRIX scale mode and drives one Matrix from drag and pinch gestures.
 * Every change to that matrix ends in keepCovering, which pushes the picture back over the crop
 * square and applies the matrix. A picture set before the view has a size waits in pendingSource
 * until onSizeChanged. fitToSquare then sets minScale, which bounds all later zooming. clip draws
 * the bitmap through the same matrix, shifted so the square starts at the top.
 */
package cn.rongcloud.rce.kit.ui.me.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

/**
 * Avatar cropping view. The crop area is the square as wide as the view, centred vertically; the
 * picture under it can be dragged and pinched, but always covers the square (so it is never
 * smaller than the square, and never shows an empty edge inside it). clip() returns what the
 * square shows.
 */
public class ClipViewLayout extends FrameLayout {

    private static final String TAG = "ClipViewLayout";
    private static final int MAX_DECODE_SIZE = 2048;
    /**
     * Zoom is capped at four times minScale, the scale at which the picture just covers the
     * square.
     */
    private static final float MAX_SCALE_FACTOR = 4f;

    private final ImageView imageView;
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private Bitmap bitmap;
    private Uri pendingSource;
    private float minScale = 1f;
    private float lastX;
    private float lastY;
    /**
     * -1 means no finger is being tracked.
     */
    private int activePointerId = -1;

    public ClipViewLayout(Context context) {
        this(context, null);
    }

    public ClipViewLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClipViewLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        imageView = new ImageView(context);
        // MATRIX makes the ImageView draw with setImageMatrix, so the view shows exactly what clip
        // reproduces.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float current = currentScale();
                float factor = detector.getScaleFactor();
                // Clamps the new scale into [minScale, 4 × minScale] and then turns it back into a
                // relative factor. For example, with minScale 0.5, current 1.8 and a pinch of 1.5,
                // the target 2.7 is clamped to 2.0, so the factor becomes 2.0/1.8 ≈ 1.11.
                float target = Math.max(minScale, Math.min(current * factor, minScale * MAX_SCALE_FACTOR));
                factor = target / current;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepCovering();
                return true;
            }
        });
    }

    /**
     * Shows the picture at uri, scaled to just cover the crop square and centred on it.
     */
    public void setImageSrc(Uri uri) {
        if (uri == null) {
            return;
        }
        // fitToSquare divides by the view width, so before layout the uri is kept and decoded in
        // onSizeChanged.
        if (getWidth() == 0 || getHeight() == 0) {
            pendingSource = uri;
            return;
        }
        Bitmap decoded = decode(uri);
        if (decoded == null) {
            // A failed decode keeps any previous picture and matrix.
            return;
        }
        bitmap = decoded;
        imageView.setImageBitmap(bitmap);
        fitToSquare();
    }

    /**
     * What the crop square shows, as a square bitmap as wide as the view; null without a picture.
     */
    public Bitmap clip() {
        if (bitmap == null || getWidth() == 0) {
            return null;
        }
        int side = getWidth();
        Bitmap out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        // Moves the square's top edge to y = 0 of the output. In a 1080×1920 view, squareTop is
        // 420, so rows 420 to 1500 of the view end up in the 1080×1080 result.
        canvas.translate(0, -squareTop());
        canvas.drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        return out;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (pendingSource != null) {
            Uri source = pendingSource;
            pendingSource = null;
            setImageSrc(source);
        } else if (bitmap != null) {
            // A new size resets zoom and pan, since the old matrix was fitted to the old square.
            fitToSquare();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        // The detector sees every event first; the switch below only handles one-finger dragging.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                int up = event.getActionIndex();
                if (event.getPointerId(up) == activePointerId) {
                    // When the tracked finger lifts, dragging continues with another finger. Its
                    // position is taken as the new start, so the picture does not jump.
                    int next = up == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(next);
                    lastX = event.getX(next);
                    lastY = event.getY(next);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int index = event.findPointerIndex(activePointerId);
                if (index < 0) {
                    break;
                }
                float x = event.getX(index);
                float y = event.getY(index);
                // During a pinch, only the last position is updated, so the drag does not fight
                // the scale.
                if (!scaleDetector.isInProgress()) {
                    matrix.postTranslate(x - lastX, y - lastY);
                    keepCovering();
                }
                lastX = x;
                lastY = y;
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = -1;
                break;
            default:
                break;
        }
        return true;
    }

    private float squareTop() {
        return (getHeight() - getWidth()) / 2f;
    }

    private float currentScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        // The matrix only ever scales uniformly and translates; rotation is baked into the bitmap
        // by decode. So MSCALE_X is the whole zoom.
        return values[Matrix.MSCALE_X];
    }

    private void fitToSquare() {
        float side = getWidth();
        // Scales the shorter side to the square's side. For a 2000×1500 picture in a 1080×1920
        // view, minScale is 0.72 and the scaled size is 1440×1080. That gives dx = −180 and dy =
        // 420, which fills the square exactly.
        minScale = side / Math.min(bitmap.getWidth(), bitmap.getHeight());
        matrix.reset();
        matrix.postScale(minScale, minScale);
        float dx = (getWidth() - bitmap.getWidth() * minScale) / 2f;
        float dy = (getHeight() - bitmap.getHeight() * minScale) / 2f;
        matrix.postTranslate(dx, dy);
        keepCovering();
    }

    /**
     * Moves the picture back so it covers the crop square, then shows the matrix.
     */
    private void keepCovering() {
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(rect);
        float top = squareTop();
        float bottom = top + getWidth();
        float dx = 0;
        float dy = 0;
        // As scale never drops below minScale, each scaled side is at least the square's side. So
        // at most one edge per axis can leave a gap, and one shift closes it.
        if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < getWidth()) {
            dx = getWidth() - rect.right;
        }
        if (rect.top > top) {
            dy = top - rect.top;
        } else if (rect.bottom < bottom) {
            dy = bottom - rect.bottom;
        }
        matrix.postTranslate(dx, dy);
        imageView.setImageMatrix(matrix);
    }

    /**
     * Decodes the picture no larger than MAX_DECODE_SIZE on its longer side, turned upright as its
     * EXIF orientation says.
     */
    private Bitmap decode(Uri uri) {
        Context context = getContext();
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            int sample = 1;
            // Halves until the longer side fits. A 5000-pixel side gives 2500 at sample 2 (still
            // above 2048) and 1250 at sample 4, so sample is 4.
            while (Math.max(bounds.outWidth, bounds.outHeight) / sample > MAX_DECODE_SIZE) {
                sample *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap decoded;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                decoded = BitmapFactory.decodeStream(in, null, options);
            }
            if (decoded == null) {
                return null;
            }
            int degrees = 0;
            // The stream is opened a third time because the earlier ones were used up by decoding.
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                if (in != null) {
                    degrees = new ExifInterface(in).getRotationDegrees();
                }
            }
            if (degrees == 0) {
                return decoded;
            }
            Matrix rotation = new Matrix();
            rotation.postRotate(degrees);
            return Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), rotation, true);
        } catch (IOException | SecurityException e) {
            // A file that cannot be read, or a uri without permission, yields null, and
            // setImageSrc leaves the view as it was.
            Log.e(TAG, "cannot read " + uri, e);
            return null;
        }
    }
}
