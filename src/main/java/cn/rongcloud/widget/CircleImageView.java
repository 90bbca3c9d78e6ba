/*
 * Draws a round image view in layers. An optional filled background circle goes under the image,
 * then the image itself through the AppCompat drawing, then an outer stroke ring, an inner stroke
 * ring and one line of centred text on top. init reads the XML attributes once into fields and
 * Paint objects. Later setters update a field and its Paint, then call invalidate. onDraw decides
 * what to draw from the fields, not the Paints, so a setter that zeroes a field hides that layer
 * while its Paint keeps its old settings.
 */
package cn.rongcloud.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import cn.rongcloud.contact.R;

public class CircleImageView extends AppCompatImageView {

    private Paint borderPaint;
    private Paint innerBorderPaint;
    private Paint backgroundPaint;
    private TextPaint textPaint;
    /**
     * init replaces this with TypedArray.getString, which gives null when the attribute is absent,
     * so every text path checks for null as well as empty.
     */
    private String text = "";
    private int borderColor = 0;
    private int innerBorderColor = 0;
    private float borderWidth = 0;
    private float innerBorderWidth;
    /**
     * This is the size init gives textPaint; only setTextSize changes it afterwards.
     */
    private float textSize = 50f;
    private int textColor = 0xFFFFFFFF; // 白色
    private int backgroundColor = 0; // 透明
    private float textSizeLarge = 36f;
    private float textSizeSmall = 28f;
    private int padding = 20; // 文字与边界的内边距
    private int[] lineHeights = {50,40,30}; // 每行轮流使用的字体高度
    public CircleImageView(Context context) {
        super(context);
        init(null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            // The TypedArray must be released with recycle() once all values are read, which
            // happens at the end of this block.
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CircleImageView);
            borderColor = typedArray.getColor(R.styleable.CircleImageView_borderColor, 0);
            borderWidth = typedArray.getDimension(R.styleable.CircleImageView_borderWidth, 0);
            innerBorderWidth = typedArray.getDimension(R.styleable.CircleImageView_innerBorderWidth, 0);
            innerBorderColor = typedArray.getColor(R.styleable.CircleImageView_innerBorderColor, 0);
            text = typedArray.getString(R.styleable.CircleImageView_text);
            textSizeLarge = typedArray.getDimension(R.styleable.CircleImageView_textSizeLarge, 18f);
            textSizeSmall = typedArray.getDimension(R.styleable.CircleImageView_textSizeSmall, 14f);
            textColor = typedArray.getColor(R.styleable.CircleImageView_textColor, 0xFFFFFFFF);
            backgroundColor = typedArray.getColor(R.styleable.CircleImageView_backgroundColor, 0);
            typedArray.recycle();
        }

        // The Paints are built after the attribute block, so each one takes either the XML value
        // or the field's default.
        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setAntiAlias(true); // 消除锯齿

        innerBorderPaint = new Paint();
        innerBorderPaint.setStyle(Paint.Style.STROKE);
        innerBorderPaint.setColor(innerBorderColor);
        innerBorderPaint.setStrokeWidth(innerBorderWidth);
        innerBorderPaint.setAntiAlias(true); // 消除锯齿

        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setAntiAlias(true); // 消除锯齿

        textPaint = new TextPaint();
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true); // 消除锯齿
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // The circle fits the shorter side; for a 100x80 view the radius is 40, centred at (50,
        // 40).
        float radius = Math.min(width, height) / 2f;
        float centerX = width / 2f;
        float centerY = height / 2f;

        // 绘制背景
        if (backgroundColor != 0) {
            canvas.drawCircle(centerX, centerY, radius, backgroundPaint);
        }

        // 绘制图片
        super.onDraw(canvas);

        // 绘制边框
        if (borderWidth > 0) {
            // A stroke is centred on its path, so insetting by half the width keeps the ring
            // inside the circle; with radius 40 and width 4 the path sits at 38 and the ink covers
            // 36 to 40.
            canvas.drawCircle(centerX, centerY, radius - borderWidth / 2, borderPaint);
        }

        // 绘制内边框
        if (innerBorderWidth > 0) {
            // The inner ring is inset by twice its own width; with radius 40 and width 3 the path
            // sits at 34 and the ink spans 32.5 to 35.5.
            canvas.drawCircle(centerX, centerY, radius - (2 * innerBorderWidth), innerBorderPaint);
        }
        // 绘制文字
        if (text != null && !text.isEmpty()) {
            Rect bounds = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            // The x position is the centre because textPaint uses Align.CENTER. The baseline moves
            // down by half the measured glyph height, so a 36 px tall string gets its baseline 18
            // px below centerY.
            float textY = centerY + bounds.height() / 2f;
            canvas.drawText(text, centerX, textY, textPaint);
        }
    }

    /**
     * Wraps the text with StaticLayout to the width minus padding on both sides, then draws each
     * wrapped line left-aligned at padding with its own size from lineHeights. It leaves textPaint
     * at the last line's size.
     */
    private void drawText(Canvas canvas, int width) {
        if (text != null && !text.isEmpty()) {
            // 使用 StaticLayout 换行
            StaticLayout staticLayout = new StaticLayout(text, textPaint, width - (padding * 2), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            int startY = padding;
            int startX = padding;

            for (int i = 0; i < staticLayout.getLineCount(); i++) {
                // 根据行号，确定使用的字体高度
                textPaint.setTextSize(lineHeights[i % lineHeights.length]);
                // 获取每行文本
                int lineStart = staticLayout.getLineStart(i);
                int lineEnd = staticLayout.getLineEnd(i);
                String line = text.substring(lineStart, lineEnd);

                // 设置每行的 Y 位置
                float lineHeight = textPaint.getTextSize();
                // Y moves down by the line size before drawing, to reach the baseline, and again
                // after, so each line takes twice its size; a 50 px line followed by a 40 px line
                // puts baselines at padding+50 and padding+140.
                startY += (int) lineHeight;

                // 绘制每行文本
                canvas.drawText(line, startX, startY, textPaint);
                startY += (int) lineHeight; // 更新 Y 坐标
            }
        }
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        this.borderPaint.setColor(borderColor);
        // Zeroing the field makes onDraw skip the background circle; backgroundPaint keeps its
        // colour.
        this.backgroundColor = 0; //重置背景颜色
        invalidate(); // 重绘
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
        this.borderPaint.setStrokeWidth(borderWidth); // 设置边框宽度
        invalidate(); // 重绘
    }

    public void setBorderWidthAndColor(float borderWidth, int borderColor) {
        this.borderWidth = borderWidth;
        this.borderPaint.setStrokeWidth(borderWidth); // 设置边框宽度
        this.borderColor = borderColor;
        this.borderPaint.setColor(borderColor);
        // Both the field and the Paint are set to opaque white, so the bordered avatar gets a
        // white disc behind it.
        this.backgroundColor = 0xFFFFFFFF;
        this.backgroundPaint.setColor(0xFFFFFFFF);
        invalidate(); // 重绘
    }

    public void setText(String text) {
        this.text = text;
        invalidate(); // 重绘
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        textPaint.setTextSize(textSize);
        invalidate(); // 重绘
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        textPaint.setColor(textColor);
        invalidate(); // 重绘
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        this.backgroundPaint.setColor(backgroundColor);
        // Only the field is zeroed, so onDraw skips the border; it stays hidden until
        // setBorderWidth or setBorderWidthAndColor sets a positive width.
        this.borderWidth = 0;
        invalidate(); // 重绘
    }

    public void setInnerBorderColor(int innerBorderColor) {
        this.innerBorderColor = innerBorderColor;
        innerBorderPaint.setColor(innerBorderColor);
        invalidate();
    }

    public void setInnerBorderWidth(float innerBorderWidth) {
        this.innerBorderWidth = innerBorderWidth;
        innerBorderPaint.setStrokeWidth(innerBorderWidth);
        invalidate();
    }
}
