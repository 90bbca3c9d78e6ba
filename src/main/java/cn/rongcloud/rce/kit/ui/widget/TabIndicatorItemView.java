package cn.rongcloud.rce.kit.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import cn.rongcloud.rce.kit.R;

/**
 * 首页悬浮 tab 栏的一格：图标在上、文字在下。选中态由 CustomScrollableTabLayout 通过 setSelected 下发，
 * 图标的选择器与文字颜色随之切换。showBg 表示这一格是否参与选中（胶囊指示器停在它下面）；
 * 角标圆点由 ShadowTabLayout 在图标右上角绘制。
 */
public class TabIndicatorItemView extends LinearLayout {

    /** How far (dp) the corner dot sits inside the icon's right edge. */
    private static final float CORNER_DOT_OFFSET_X_DP = 0f;

    private final ImageView indicatorImageView;
    private final TextView indicatorTextView;
    private boolean showBg;
    private boolean cornerDotVisible;

    public TabIndicatorItemView(@NonNull Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22,
                getResources().getDisplayMetrics());
        indicatorImageView = new ImageView(context);
        addView(indicatorImageView, new LayoutParams(iconSize, iconSize));
        indicatorTextView = new TextView(context);
        indicatorTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        indicatorTextView.setTextColor(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}},
                new int[]{ContextCompat.getColor(context, R.color.color_tab_indicator_text_select),
                        ContextCompat.getColor(context, R.color.color_gray_text)}));
        addView(indicatorTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTabIndicatorDrawable(@DrawableRes int drawableId) {
        indicatorImageView.setImageResource(drawableId);
    }

    public void setIndicatorTextView(@StringRes int textId) {
        indicatorTextView.setText(textId);
    }

    public TextView getIndicatorTextView() {
        return indicatorTextView;
    }

    public void setShowBg(boolean showBg) {
        this.showBg = showBg;
    }

    public boolean isShowBg() {
        return showBg;
    }

    /**
     * Shows or hides the corner dot; the containers up to the tab bar that draws it are redrawn.
     */
    public void setCornerDotVisible(boolean visible) {
        if (cornerDotVisible == visible) {
            return;
        }
        cornerDotVisible = visible;
        for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
            ((View) parent).invalidate();
        }
    }

    public boolean isCornerDotVisible() {
        return cornerDotVisible;
    }

    /** The view whose top-right corner the dot is drawn at: the icon. */
    public ImageView getBadgeAnchor() {
        return indicatorImageView;
    }

    public float getCornerDotOffsetX() {
        return CORNER_DOT_OFFSET_X_DP;
    }
}
