/*
 * ViewPager whose height can be forced from outside. A positive stored height replaces the
 * parent's height spec with an EXACTLY spec before normal measuring.
 */
package cn.rongcloud.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * 高度可由外部指定的 ViewPager：setCurrentPositionHeight 设置当前页需要的高度（px），
 * 未设置（或不大于 0）时按常规测量。
 */
public class CustomViewPager extends ViewPager {

    private int currentPositionHeight;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurrentPositionHeight(int height) {
        // Only a changed value calls requestLayout, so repeated calls with the same height trigger
        // no layout pass.
        if (currentPositionHeight != height) {
            currentPositionHeight = height;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Zero (the default) or a negative value leaves the parent's spec untouched, so setting 0
        // goes back to normal measuring.
        if (currentPositionHeight > 0) {
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(currentPositionHeight, View.MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
