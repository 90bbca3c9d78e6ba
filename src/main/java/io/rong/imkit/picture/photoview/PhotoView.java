/*
 * Draws a picture through two combined matrices. baseMatrix fits the picture into the view
 * whenever the picture, the view size or the fit mode changes. suppMatrix holds the user's zoom
 * and pan from pinches, drags and double taps. Every change ends in applyMatrix, which shifts
 * suppMatrix so the picture stays centered or fills the view edge to edge, then draws base
 * followed by supp. Single taps report fractional positions to the listener and then count as a
 * click.
 */
package io.rong.imkit.picture.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view whose picture can be zoomed with two fingers or a double tap and moved when zoomed. The
 * picture starts fitted into the view (or, in fit-width mode, as wide as the view from its top).
 */
public class PhotoView extends AppCompatImageView {

    /**
     * Acts only on suppMatrix, so zoom is measured against the fitted picture and kept between 1
     * and 4 times.
     */
    private static final float MAX_SCALE = 4f;
    /**
     * A double tap below this zoom jumps to it; at or above it, the zoom goes back to 1.
     */
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    /**
     * Fits the picture to the view; only updateBaseMatrix rebuilds it, and gestures never change
     * it.
     */
    private final Matrix baseMatrix = new Matrix();
    /**
     * The user's zoom and pan on top of baseMatrix; it only ever gets uniform scales and
     * translations, so its x scale is the whole zoom.
     */
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    /**
     * Shared result of getDisplayRect, overwritten by each call.
     */
    private final RectF displayRect = new RectF();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private OnPhotoTapListener photoTapListener;
    private boolean zoomEnabled = true;
    private boolean fitWidth;

    public PhotoView(Context context) {
        super(context);
        init(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Goes to the superclass because the overridden setScaleType ignores every type; MATRIX
        // makes the view draw with setImageMatrix.
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // During a pinch the scale detector already moves the picture, so the drag is
                // ignored and the two gestures don't both shift it.
                if (!zoomEnabled || scaleDetector.isInProgress()) {
                    return false;
                }
                // The distances point from the newer event back to the older one, so they are
                // negated to move the picture with the finger.
                suppMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                if (getParent() != null) {
                    // When zoomed in, the parent may not take the drag, so the picture pans; at
                    // base zoom it may, with slack for float rounding near 1.
                    getParent().requestDisallowInterceptTouchEvent(getScale() > 1.01f);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!zoomEnabled) {
                    return false;
                }
                float scale = getScale();
                // The factor lands on the target zoom: at 1 it is 2.5; at 3 it is 1/3, back to 1;
                // at 1.8 it is 2.5/1.8.
                zoomBy((scale < DOUBLE_TAP_SCALE ? DOUBLE_TAP_SCALE : 1f) / scale, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                RectF rect = getDisplayRect();
                if (rect != null && rect.contains(e.getX(), e.getY())) {
                    if (photoTapListener != null) {
                        // With the shown picture spanning 100 to 500 across, a tap at 300 gives x
                        // = 0.5.
                        photoTapListener.onPhotoTap(PhotoView.this, (e.getX() - rect.left) / rect.width(),
                                (e.getY() - rect.top) / rect.height());
                    }
                }
                // Runs for every confirmed tap, whether or not it hit the picture.
                return performClick();
            }

            @Override
            public void onLongPress(MotionEvent e) {
                performLongClick();
            }
        });
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        this.photoTapListener = listener;
    }

    /** Whether the picture may be zoomed and moved; turning it off shows it unzoomed. */
    public void setZoomEnabled(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
        if (!zoomEnabled) {
            suppMatrix.reset();
            applyMatrix();
        }
    }

    /** Whether the picture starts as wide as the view, from its top (for long pictures). */
    protected void setFitWidth(boolean fitWidth) {
        this.fitWidth = fitWidth;
        // Refits at once; the user's zoom is kept and re-clamped.
        updateBaseMatrix();
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // The view places the picture itself.
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (suppMatrix == null) {
            // Called from the superclass constructor; the size change lays the picture out later.
            return;
        }
        // A new picture starts unzoomed.
        suppMatrix.reset();
        updateBaseMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The user's zoom is kept and re-clamped against the new size.
        updateBaseMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Pinches count only when zoom is on, but taps and long presses are handled either way;
        // returning true keeps every event of the gesture coming to this view.
        if (zoomEnabled) {
            scaleDetector.onTouchEvent(event);
        }
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private float getScale() {
        float[] values = new float[9];
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float scale = getScale();
        // At 3.5, a factor of 1.5 would give 5.25, so the target is 4 and the matrix scales by
        // 4/3.5 about the focus.
        float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        suppMatrix.postScale(target / scale, target / scale, focusX, focusY);
        applyMatrix();
    }

    private void updateBaseMatrix() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        baseMatrix.reset();
        // With no drawable, no laid-out size or no known picture size, baseMatrix stays identity
        // but the view's matrix is still refreshed.
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            applyMatrix();
            return;
        }
        float width = drawable.getIntrinsicWidth();
        float height = drawable.getIntrinsicHeight();
        if (fitWidth) {
            // A 1000x4000 picture in a 500x800 view scales by 0.5 to 500x2000. That is taller than
            // the view, so it stays at the top; a shorter result is centered vertically.
            float scale = viewWidth / width;
            baseMatrix.postScale(scale, scale);
            float scaledHeight = height * scale;
            if (scaledHeight < viewHeight) {
                baseMatrix.postTranslate(0, (viewHeight - scaledHeight) / 2f);
            }
        } else {
            // Keeps the picture's shape: the same 1000x4000 picture becomes 200x800, 150 in from
            // each side.
            baseMatrix.setRectToRect(new RectF(0, 0, width, height), new RectF(0, 0, viewWidth, viewHeight),
                    Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    /** Keeps the picture from leaving the view, then shows it. */
    private void applyMatrix() {
        RectF rect = getDisplayRect();
        if (rect != null) {
            int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            float dx = 0;
            float dy = 0;
            // On each axis, a picture no larger than the view is centered, and a larger one is
            // moved so no gap shows at an edge. In a 500-wide view, a 300-wide picture at left 50
            // moves 50; a 1000-wide one spanning -600 to 400 moves 100.
            if (rect.width() <= viewWidth) {
                dx = (viewWidth - rect.width()) / 2f - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < viewWidth) {
                dx = viewWidth - rect.right;
            }
            if (rect.height() <= viewHeight) {
                dy = (viewHeight - rect.height()) / 2f - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < viewHeight) {
                dy = viewHeight - rect.bottom;
            }
            suppMatrix.postTranslate(dx, dy);
        }
        // Base is applied first, then the user's zoom and pan.
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        setImageMatrix(drawMatrix);
    }

    private RectF getDisplayRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        // Maps the picture's own bounds through the current matrices into view content
        // coordinates.
        Matrix matrix = new Matrix(baseMatrix);
        matrix.postConcat(suppMatrix);
        displayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(displayRect);
        return displayRect;
    }
}
