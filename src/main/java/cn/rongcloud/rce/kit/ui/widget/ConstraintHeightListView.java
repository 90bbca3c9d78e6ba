/*
 * Caps the measured height of a ListView at a maximum read from the maxHeight attribute.
 */
package cn.rongcloud.rce.kit.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ListView;

import cn.rongcloud.rce.kit.R;

public class ConstraintHeightListView extends ListView {

    /**
     * Fallback used as a raw pixel value when the attribute is absent.
     */
    private static final int MAX_HEIGHT = 200;

    private int mMaxHeight;

    public ConstraintHeightListView(Context context) {
        this(context, null);
    }

    public ConstraintHeightListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConstraintHeightListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ConstraintHeightListView, 0, defStyleAttr);
        // getDimension converts the attribute to pixels, and the cast drops any fraction.
        mMaxHeight = (int) ta.getDimension(R.styleable.ConstraintHeightListView_maxHeight, MAX_HEIGHT);
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int tempMeasure = heightMeasureSpec;
        // The cap applies only when the parent's size is at least the maximum and the maximum is
        // positive. For example, with a maximum of 200, a 500 px spec becomes AT_MOST 200. A 150
        // px spec or a zero-size spec passes through unchanged.
        if (mMaxHeight <= height && mMaxHeight > 0) {
            tempMeasure = MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, tempMeasure);
    }
}
