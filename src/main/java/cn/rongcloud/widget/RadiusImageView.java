/*
 * Clips the image to a circle, an oval or a rounded rectangle, and can stroke a border along the
 * same shape. onDraw and drawBorder share one Path and one RectF, which buildPath rebuilds each
 * time. It builds first with no inset for the clip, then with half the border width as inset for
 * the stroke. Each setter calls invalidate, so the next draw uses the new value.
 */
package cn.rongcloud.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 圆角 / 圆形 / 椭圆的 ImageView，可带描边。圆形优先于椭圆，椭圆优先于圆角；尺寸单位均为 px。
 */
public class RadiusImageView extends AppCompatImageView {

    private final Path clipPath = new Path();
    private final RectF rect = new RectF();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean isCircle;
    private boolean isOval;
    /**
     * In px; used only when neither circle nor oval is set.
     */
    private int cornerRadius;
    private int borderWidth;
    private int borderColor = Color.TRANSPARENT;

    public RadiusImageView(Context context) {
        this(context, null);
    }

    public RadiusImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadiusImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public void setCircle(boolean circle) {
        isCircle = circle;
        invalidate();
    }

    public void setOval(boolean oval) {
        isOval = oval;
        invalidate();
    }

    public void setCornerRadius(int radius) {
        cornerRadius = radius;
        invalidate();
    }

    public void setBorderWidth(int width) {
        borderWidth = width;
        invalidate();
    }

    public void setBorderColor(int color) {
        borderColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // With no shape or zero size, the image draws unclipped. A border can still be drawn; with
        // no shape it is a rectangle with radius 0.
        if (width == 0 || height == 0 || (!isCircle && !isOval && cornerRadius <= 0)) {
            super.onDraw(canvas);
            drawBorder(canvas, width, height);
            return;
        }
        buildPath(width, height, 0);
        // Saving and restoring limits the clip to the image. The border is drawn after the
        // restore, so it is not clipped.
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
        drawBorder(canvas, width, height);
    }

    private void buildPath(int width, int height, float inset) {
        clipPath.reset();
        if (isCircle) {
            // The circle uses the shorter side. Example: 100×60 gives radius 30 at center (50,
            // 30).
            float radius = Math.min(width, height) / 2f - inset;
            clipPath.addCircle(width / 2f, height / 2f, radius, Path.Direction.CW);
        } else {
            rect.set(inset, inset, width - inset, height - inset);
            if (isOval) {
                clipPath.addOval(rect, Path.Direction.CW);
            } else {
                // Shrinking the radius by the inset keeps the stroke parallel to the clip.
                // Example: radius 20 with a border of 4 gives inset 2 and radius 18.
                float radius = Math.max(0, cornerRadius - inset);
                clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
            }
        }
    }

    private void drawBorder(Canvas canvas, int width, int height) {
        // Nothing is drawn for a non-positive width, a transparent color, or zero size.
        if (borderWidth <= 0 || borderColor == Color.TRANSPARENT || width == 0 || height == 0) {
            return;
        }
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);
        // A stroke is centered on its path, so a half-width inset keeps the whole stroke inside
        // the view. Example: width 6 gives inset 3, and the stroke covers 0..6.
        buildPath(width, height, borderWidth / 2f);
        canvas.drawPath(clipPath, borderPaint);
    }
}
