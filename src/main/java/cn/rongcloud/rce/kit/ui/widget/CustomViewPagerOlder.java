package cn.rongcloud.rce.kit.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that, unless its height is fixed, is as tall as its tallest page, so pages of detail
 * rows can sit in a scrolling screen with wrap_content height. (CustomViewPager instead takes the
 * height it is told.)
 */
public class CustomViewPagerOlder extends ViewPager {

    public CustomViewPagerOlder(Context context) {
        super(context);
    }

    public CustomViewPagerOlder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int tallest = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                tallest = Math.max(tallest, child.getMeasuredHeight());
            }
            if (tallest > 0) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(tallest, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
