/*
 * Circular progress view. Each draw paints a background ring, a gradient arc that starts at the
 * top and runs clockwise in proportion to mProgress/mMaxProgress, a dot at the arc's end and the
 * whole-number percentage. While progress is below 99, each draw adds 0.1 and schedules another
 * draw 200 ms later, so the view creeps forward even without setProgress calls. setProgress can
 * only move progress forward. The sizes are set in dp in init, and onMeasure picks the view size
 * and moves the gradient so it starts at the top and is centred.
 */
package cn.rongcloud.rce.kit.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import cn.rongcloud.rce.kit.R;

import io.rong.imkit.utils.RongUtils;

/**
 * 圆形加载进度条，带游标和百分比文字
 * 未指定大小时由圆圈半径、游标半径和画笔宽度决定
 */
public class LoadingProgressView extends View {

    private static final String TAG = "LoadingProgressView";
    private Paint mBackPaint;  //背部默认paint
    private Paint mFrontPaint; //进度paint
    private Paint mCursorPaint; //游标paint
    private Paint mTextPaint; //文字paint

    private int mWidth;
    private int mHeight;

    private float mStrokeWidth; //画笔宽度
    private float mRadius;//圆圈的半径
    private float mCursorRadius;//游标半径
    private RectF mRect;
    private float mProgress = 0;
    private int mTargetProgress = 99;
    private int mMaxProgress = 100;

    public LoadingProgressView(Context context) {
        super(context);
        init();
    }

    public LoadingProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoadingProgressView(Context context, AttributeSet attrs,
                               int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setProgress(int progress) {
        // A value not greater than the current one is ignored: with progress at 40.3,
        // setProgress(40) does nothing, while setProgress(60) jumps to 60.
        if (mProgress >= progress) {
            return;
        }

        mProgress = progress;

        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = getRealSize(widthMeasureSpec);
        mHeight = getRealSize(heightMeasureSpec);
        setMeasuredDimension(mWidth, mHeight);
        // The gradient was built in init while the size was still 0, so its centre is the origin.
        // Rotating it by -90 degrees moves the sweep's start from 3 o'clock to 12 o'clock, and the
        // translation that follows moves the centre to the middle of the view.
        Matrix matrix = new Matrix();
        matrix.setRotate(-90);
        matrix.postTranslate(mWidth / 2, mHeight / 2);
        mFrontPaint.getShader().setLocalMatrix(matrix);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        initRect();
        // mProgress is a float, so this is float division: 25/100*360 gives 90 degrees.
        float angle = mProgress / mMaxProgress * 360;
        canvas.drawCircle(mWidth / 2, mHeight / 2, mRadius, mBackPaint);

        canvas.drawArc(mRect, -90, angle, false, mFrontPaint);

        // Subtracting 90 matches the arc, which starts at -90. At 90 degrees of progress, cos(0)=1
        // and sin(0)=0, so the dot sits one radius to the right of the centre, at 3 o'clock.
        canvas.drawCircle(mWidth / 2 + mRadius * (float) Math.cos(Math.toRadians(angle - 90)), mHeight / 2 + mRadius * (float) Math.sin(Math.toRadians(angle - 90)), mCursorRadius, mCursorPaint);

        // The text is centred horizontally on x, and y is its baseline. The cast truncates, so
        // 99.9 shows as 99%.
        canvas.drawText((int) mProgress + "%", mWidth / 2 + mStrokeWidth, mHeight / 2 + mStrokeWidth, mTextPaint);

        if (mProgress < mTargetProgress) {
            // At 0.1 every 200 ms, progress rises by 1% every 2 s, so going from 0 to 99 takes
            // about 198 s.
            mProgress += 0.1;
            postInvalidateDelayed(200);
        }
    }

    private void init() {
        mStrokeWidth = RongUtils.dip2px(4);
        mRadius = RongUtils.dip2px(82);
        mCursorRadius = RongUtils.dip2px(6);

        mBackPaint = new Paint();
        mBackPaint.setColor(getResources().getColor(R.color.rce_loading_data_bk));
        mBackPaint.setAntiAlias(true);
        mBackPaint.setStyle(Paint.Style.STROKE);
        mBackPaint.setStrokeWidth(mStrokeWidth);

        mFrontPaint = new Paint();
        mFrontPaint.setAntiAlias(true);
        mFrontPaint.setStyle(Paint.Style.STROKE);
        mFrontPaint.setStrokeWidth(mStrokeWidth);

        int[] colors = new int[]{getResources().getColor(R.color.rce_loading_progress_initial),
                getResources().getColor(R.color.rce_loading_progress_terminal)};

        // The centre and rotation given here use the size at construction time and are replaced by
        // the matrix set in onMeasure.
        SweepGradient gradient = new SweepGradient(mWidth / 2, mHeight / 2, colors, null);
        Matrix matrix = new Matrix();
        matrix.setRotate(-90, mWidth / 2, mHeight / 2);
        gradient.setLocalMatrix(matrix);
        mFrontPaint.setShader(gradient);

        mCursorPaint = new Paint();
        mCursorPaint.setColor(getResources().getColor(R.color.rce_loading_data));
        mCursorPaint.setAntiAlias(true);
        mCursorPaint.setStyle(Paint.Style.FILL);

        mTextPaint = new Paint();
        mTextPaint.setColor(getResources().getColor(R.color.rce_loading_data));
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(RongUtils.dip2px(28));
        mTextPaint.setTextAlign(Paint.Align.CENTER);

    }

    private int getRealSize(int measureSpace) {
        int mode = MeasureSpec.getMode(measureSpace);
        int size = MeasureSpec.getSize(measureSpace);
        if (mode == MeasureSpec.EXACTLY) {
            return size;
        } else if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.UNSPECIFIED) {
            // Outside EXACTLY, the size is the ring's diameter plus whichever extends further past
            // the ring, the cursor diameter or the stroke width, so neither is cut off at the
            // edge. With a cursor radius of 6 and a stroke of 4, 6 > 2, so the size is 2R + 12.
            if (mCursorRadius > mStrokeWidth / 2) {
                return (int) (mRadius * 2 + mCursorRadius * 2);
            } else {
                return (int) (mRadius * 2 + mStrokeWidth);
            }
        }

        return size;
    }

    private void initRect() {
        // The rect is built only on the first draw, so a later re-measure to a different size
        // keeps the old rect. It is a square of side 2R centred in the view: a width of 400 with r
        // = 328 gives left = 36.
        if (mRect == null) {
            mRect = new RectF();
            int r = (int) (mRadius * 2);
            int left = (mWidth - r) / 2;
            int top = (mHeight - r) / 2;
            mRect.set(left, top, left + r, top + r);
        }
    }
}
