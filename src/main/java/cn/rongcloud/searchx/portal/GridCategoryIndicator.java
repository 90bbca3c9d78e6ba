/*
 * Draws a horizontal row of small indicator images, one per item, with one of them marked as
 * selected. Appearance comes from the BaseIndicatorBanner attributes at construction and can be
 * changed through chained setters; either two drawable resources or two colors filling rounded
 * rectangles supply the selected and unselected images. onCreateIndicator must be called with the
 * item count to build the images before setCurrentIndicator can restyle them, and changes to size,
 * gap, color or radius only show up on the next onCreateIndicator. When a select animator class is
 * set, selection changes also play animations on the new and previous images, with the previous
 * position supplied through setLastPosition.
 */
package cn.rongcloud.searchx.portal;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.xuexiang.xui.R;
import com.xuexiang.xui.widget.banner.anim.BaseAnimator;

import io.rong.imkit.utils.RongUtils;

import java.util.ArrayList;
import java.util.List;

public class GridCategoryIndicator extends LinearLayout {

    /**
     * 切换时的动画类
     */
    private Class<? extends BaseAnimator> mSelectAnimClass;
    /**
     * Animator played on the previously selected image; when null, the select animator is played
     * in reverse instead.
     */
    private Class<? extends BaseAnimator> mUnselectAnimClass;

    /**
     * 选中和未选中指示器的Drawable
     */
    private Drawable mSelectDrawable, mUnSelectDrawable;

    /**
     * 两种样式
     * 0：selector 选择器,代表 mSelectDrawable 和 mUnselectDrawable
     * 1：不同颜色,代表 mSelectColor 和 mUnselectColor
     */
    private int mIndicatorStyle;

    //长宽,gap,圆角大小,不同颜色的定义
    private int mIndicatorWidth, mIndicatorHeight, mIndicatorGap, mIndicatorCornerRadius, mSelectColor, mUnselectColor;

    //一个装所有指示器的View的集合
    private List<ImageView> mIndicatorViews = new ArrayList<>();

    //表示最后的位置和当前位置
    private int currentPosition = 0, lastPosition = -1;

    /**
     * Style value 0: images come from the drawable resources loaded by setIndicatorSelectorRes.
     */
    public static final int STYLE_DRAWABLE_RESOURCE = 0;

    /**
     * Style value 1, the attribute default: images are rounded rectangles built from the two
     * colors and the corner radius.
     */
    public static final int STYLE_CORNER_RECTANGLE = 1;

    public GridCategoryIndicator(Context context) {
        super(context);
        initAttrs(context, null);
    }

    public GridCategoryIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
    }

    /**
     * 1.尝试从xml文件中获取 {@link GridCategoryIndicator}属性，如果没有的话，取默认值
     * 2.初始化 设置底部水平居中 和padding 设置方向是水平方向
     * 3.设置选择器资源
     */
    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BaseIndicatorBanner);
        // Defaults when no attribute is given: corner-rectangle style, 6dp width, height and gap,
        // 3dp corner radius, and fixed selected and unselected colors.
        mIndicatorStyle = typedArray.getInt(R.styleable.BaseIndicatorBanner_bb_indicatorStyle, 1);
        mIndicatorWidth = typedArray.getDimensionPixelSize(R.styleable.BaseIndicatorBanner_bb_indicatorWidth, RongUtils.dip2px(6f));
        mIndicatorHeight = typedArray.getDimensionPixelSize(R.styleable.BaseIndicatorBanner_bb_indicatorHeight, RongUtils.dip2px(6f));
        mIndicatorGap = typedArray.getDimensionPixelSize(R.styleable.BaseIndicatorBanner_bb_indicatorGap, RongUtils.dip2px(6f));
        mIndicatorCornerRadius = typedArray.getDimensionPixelSize(R.styleable.BaseIndicatorBanner_bb_indicatorCornerRadius, RongUtils.dip2px(3f));
        mSelectColor = typedArray.getColor(R.styleable.BaseIndicatorBanner_bb_indicatorSelectColor, Color.parseColor("#4273F6"));
        mUnselectColor = typedArray.getColor(R.styleable.BaseIndicatorBanner_bb_indicatorUnselectColor, Color.parseColor("#E1E1E1"));
        // Resource id 0 means no drawable was given; setIndicatorSelectorRes skips such ids.
        int indicatorSelectorRes = typedArray.getResourceId(R.styleable.BaseIndicatorBanner_bb_indicatorSelectRes, 0);
        int indicatorUnselectorRes = typedArray.getResourceId(R.styleable.BaseIndicatorBanner_bb_indicatorUnselectRes, 0);
        typedArray.recycle();

        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        setOrientation(LinearLayout.HORIZONTAL);
        setPadding(RongUtils.dip2px(5f), RongUtils.dip2px(5f), RongUtils.dip2px(5f), RongUtils.dip2px(5f));
        // Runs after the style is read because drawables are loaded only in
        // STYLE_DRAWABLE_RESOURCE; in corner style they are built later in onCreateIndicator.
        setIndicatorSelectorRes(indicatorUnselectorRes, indicatorSelectorRes);
    }

    public void onCreateIndicator(int count) {
        // A count of zero returns early and leaves any existing indicators in place.
        if (count == 0) {
            return;
        }
        // Each rebuild starts with the first image selected.
        currentPosition = 0;
        if (mIndicatorStyle == STYLE_CORNER_RECTANGLE) {
            // Built here so the current color and radius take effect; the same two drawable
            // instances are shared by all images.
            mUnSelectDrawable = getDrawable(mUnselectColor, mIndicatorCornerRadius);
            mSelectDrawable = getDrawable(mSelectColor, mIndicatorCornerRadius);
        }
        // Clears both the tracking list and the child views so they stay index-aligned with the
        // new count.
        mIndicatorViews.clear();
        removeAllViews();

        for (int i = 0; i < count; i++) {
            ImageView imageView = new ImageView(getContext());
            //设置所有默认的未选中的指示器，如果是当前的位置，选中的指示器
            imageView.setImageDrawable(i == currentPosition ? mSelectDrawable : mUnSelectDrawable);
            //设置每个指示器的params
            LayoutParams layoutParams = new LayoutParams(mIndicatorWidth, mIndicatorHeight);
            // The first image has no leading gap, so n images span n × width plus (n − 1) × gap,
            // e.g. 3 images at 6dp with 6dp gaps take 30dp before padding.
            layoutParams.setMarginStart(i == 0 ? 0 : mIndicatorGap);
            addView(imageView, layoutParams);
            mIndicatorViews.add(imageView);
        }
    }

    /**
     * The parameter shadows the currentPosition field, which this method neither reads nor
     * updates, and lastPosition is not changed here, so the caller sets it through
     * setLastPosition.
     */
    public void setCurrentIndicator(int currentPosition) {
        //刷新所有指示器的选中状态
        for (int i = 0; i < mIndicatorViews.size(); i++) {
            ImageView imageView = mIndicatorViews.get(i);
            imageView.setImageDrawable(i == currentPosition ? mSelectDrawable : mUnSelectDrawable);
        }

        //对当前选中的和上一个选中的指示器进行动画的播放
        try {
            // A new animator instance is created by reflection for every play, and any exception
            // from creating or playing it is caught and printed.
            if (mSelectAnimClass != null) {
                //当前位置如果和上一个一样，就播放当前选中的动画就是
                if (currentPosition == lastPosition) {
                    // Reselecting the same position animates only that image and skips the
                    // unselect animation.
                    mSelectAnimClass.newInstance().playOn(mIndicatorViews.get(currentPosition));
                    return;
                }
                //否则新建一个动画，为当前位置
                mSelectAnimClass.newInstance().playOn(mIndicatorViews.get(currentPosition));
                if (mUnselectAnimClass == null) {
                    // Without an unselect animator, the select animation runs backwards on the
                    // previous image through ReverseInterpolator.
                    mSelectAnimClass.newInstance().interpolator(new ReverseInterpolator()).playOn(mIndicatorViews.get(lastPosition));
                } else {
                    mUnselectAnimClass.newInstance().playOn(mIndicatorViews.get(lastPosition));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * 反转插值，用于反向播放选中动画
     */
    private static class ReverseInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float paramFloat) {
            // Maps t to 1 − t, e.g. 0.25 becomes 0.75, so an animation driven by it plays from its
            // end to its start.
            return Math.abs(1.0F - paramFloat);
        }
    }

    //设置指示器样式
    public GridCategoryIndicator setIndicatorStyle(int indicatorStyle) {
        mIndicatorStyle = indicatorStyle;
        return this;
    }

    //设置指示器的宽
    public GridCategoryIndicator setIndicatorWidth(float indicatorWidth) {
        // Values are given in dp and stored in pixels; they apply to images created by the next
        // onCreateIndicator.
        mIndicatorWidth = RongUtils.dip2px(indicatorWidth);
        return this;
    }

    //设置指示器的高度
    public GridCategoryIndicator setIndicatorHeight(float indicatorHeight) {
        mIndicatorHeight = RongUtils.dip2px(indicatorHeight);
        return this;
    }

    //设置指示器间距
    public GridCategoryIndicator setIndicatorGap(float indicatorGap) {
        mIndicatorGap = RongUtils.dip2px(indicatorGap);
        return this;
    }

    //选择指示器颜色
    public GridCategoryIndicator setIndicatorSelectColor(int selectColor) {
        mSelectColor = selectColor;
        return this;
    }

    //未选中指示器颜色
    public GridCategoryIndicator setIndicatorUnselectColor(int unselectColor) {
        mUnselectColor = unselectColor;
        return this;
    }

    //圆角矩形的角度
    public GridCategoryIndicator setIndicatorCornerRadius(float indicatorCornerRadius) {
        mIndicatorCornerRadius = RongUtils.dip2px(indicatorCornerRadius);
        return this;
    }

    //设置选择资源指定为选择器，未选中指示器，选中的指示器
    public GridCategoryIndicator setIndicatorSelectorRes(int unselectorRes, int selectRes) {
        // Only acts in drawable-resource style, so setIndicatorStyle must come first when
        // switching styles through setters; a zero id keeps the current drawable, and a missing
        // resource is printed and ignored.
        try {
            //在选择器选项下面，指定选中和未选中指示器的资源
            if (mIndicatorStyle == STYLE_DRAWABLE_RESOURCE) {
                if (selectRes != 0) {
                    mSelectDrawable = getResources().getDrawable(selectRes);
                }
                if (unselectorRes != 0) {
                    mUnSelectDrawable = getResources().getDrawable(unselectorRes);
                }
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return this;
    }

    //设置选中时动画
    public GridCategoryIndicator setSelectAnimClass(Class<? extends BaseAnimator> selectAnimClass) {
        mSelectAnimClass = selectAnimClass;
        return this;
    }

    //设置未选中时动画
    public GridCategoryIndicator setUnselectAnimClass(Class<? extends BaseAnimator> unselectAnimClass) {
        mUnselectAnimClass = unselectAnimClass;
        return this;
    }

    /**
     * return 生成一个圆角矩形的  {@link GradientDrawable}  用来代替Bitmap
     */
    private GradientDrawable getDrawable(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(radius);
        drawable.setColor(color);
        return drawable;
    }

    /**
     * Sets the field only; onCreateIndicator resets it to 0 and nothing here redraws.
     */
    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    /**
     * Read only by setCurrentIndicator to pick the image that gets the unselect animation; it
     * starts at -1.
     */
    public void setLastPosition(int lastPosition) {
        this.lastPosition = lastPosition;
    }
}
