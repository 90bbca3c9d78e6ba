// Stand-in for XUI's com.xuexiang.xui.widget.picker.wheelview.WheelView: a vertical wheel of items. It shows the
// selected item in the middle row between two lines, neighbours above and below, an optional label beside the
// middle item; a drag turns it (round and round when cyclic) and on release it settles on the nearest item and
// reports it.
package com.xuexiang.xui.widget.picker.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.xuexiang.xui.widget.picker.wheelview.adapter.WheelAdapter;
import com.xuexiang.xui.widget.picker.wheelview.listener.OnItemSelectedListener;

public class WheelView extends View {

    private static final int VISIBLE_ITEMS = 5;

    private final Paint mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mOuterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private WheelAdapter<?> mAdapter;
    private OnItemSelectedListener mListener;
    private boolean mCyclic = true;
    private String mLabel;
    private int mSelected;
    private float mOffset;
    private float mLastY;
    private float mItemHeight;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
        mCenterPaint.setTextSize(textSize);
        mCenterPaint.setColor(Color.parseColor("#2A2A2A"));
        mCenterPaint.setTextAlign(Paint.Align.CENTER);
        mOuterPaint.setTextSize(textSize);
        mOuterPaint.setColor(Color.parseColor("#A8A8A8"));
        mOuterPaint.setTextAlign(Paint.Align.CENTER);
        mLinePaint.setColor(Color.parseColor("#D5D5D5"));
        mItemHeight = textSize * 2.2f;
    }

    public final void setAdapter(WheelAdapter<?> adapter) {
        mAdapter = adapter;
        mSelected = 0;
        mOffset = 0;
        requestLayout();
        invalidate();
    }

    public final WheelAdapter<?> getAdapter() {
        return mAdapter;
    }

    public final void setCyclic(boolean cyclic) {
        mCyclic = cyclic;
        invalidate();
    }

    /**
     * Text shown right of the middle item, e.g. a unit.
     */
    public void setLabel(String label) {
        mLabel = label;
        invalidate();
    }

    public final void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mListener = listener;
    }

    /**
     * Shows the item at this index in the middle, without reporting it.
     */
    public final void setCurrentItem(int currentItem) {
        int count = count();
        mSelected = count == 0 ? 0 : Math.max(0, Math.min(currentItem, count - 1));
        mOffset = 0;
        invalidate();
    }

    public final int getCurrentItem() {
        return mSelected;
    }

    private int count() {
        return mAdapter == null ? 0 : mAdapter.getItemsCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (mItemHeight * VISIBLE_ITEMS) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (count() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                mOffset += event.getY() - mLastY;
                mLastY = event.getY();
                int steps = (int) (mOffset / mItemHeight);
                if (steps != 0) {
                    move(-steps);
                    mOffset -= steps * mItemHeight;
                }
                invalidate();
                return true;
            // On release this stub snaps straight to the nearest item, whereas the library's wheel
            // also flings with momentum and animates the settling scroll.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int rest = Math.round(mOffset / mItemHeight);
                move(-rest);
                mOffset = 0;
                invalidate();
                if (mListener != null) {
                    mListener.onItemSelected(mSelected);
                }
                return true;
            default:
                return true;
        }
    }

    private void move(int by) {
        int count = count();
        int target = mSelected + by;
        if (mCyclic) {
            target = ((target % count) + count) % count;
        } else {
            target = Math.max(0, Math.min(target, count - 1));
        }
        mSelected = target;
    }

    private String textAt(int index) {
        int count = count();
        if (mCyclic) {
            index = ((index % count) + count) % count;
        } else if (index < 0 || index >= count) {
            return null;
        }
        Object item = mAdapter.getItem(index);
        return item == null ? "" : item.toString();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (count() == 0) {
            return;
        }
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        float half = mItemHeight / 2;
        canvas.drawLine(0, centerY - half, getWidth(), centerY - half, mLinePaint);
        canvas.drawLine(0, centerY + half, getWidth(), centerY + half, mLinePaint);
        for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
            String text = textAt(mSelected + i);
            if (text == null) {
                continue;
            }
            // Items are drawn flat, all at one size and spaced evenly, whereas the library's wheel
            // draws them as if on a turning cylinder.
            float y = centerY + i * mItemHeight + mOffset;
            Paint paint = Math.abs(y - centerY) < half ? mCenterPaint : mOuterPaint;
            float baseline = y - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(text, centerX, baseline, paint);
            if (i == 0 && mLabel != null) {
                float textWidth = paint.measureText(text);
                mCenterPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(mLabel, centerX + textWidth / 2 + 8, baseline, mCenterPaint);
                mCenterPaint.setTextAlign(Paint.Align.CENTER);
            }
        }
    }
}
