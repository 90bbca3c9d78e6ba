/*
 * A LinearLayout that adds bottom padding so its content clears the navigation bar. The padding is
 * recomputed when window insets are dispatched and after every layout pass. It equals the safe
 * height minus the gap already between this view's bottom and the root view's bottom, and it is
 * zero while the keyboard is shown. When the parent is RongExtension, the parent's input shadow is
 * drawn before the children.
 */
package io.rong.imkit.conversation.extension;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class InputBoardLayout extends LinearLayout {

    /** 导航栏高度不可用时的 fallback 底安全区 */
    private static final int GESTURE_SAFE_FALLBACK_DP = 4;

    /** 上次 apply 的 bottom padding，避免同值重复 setPadding 触发 re-measure */
    private int appliedBottomPadding = -1;

    public InputBoardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewCompat.setOnApplyWindowInsetsListener(this, (v, windowInsets) -> {
            applyBottomSafePadding(windowInsets);
            return windowInsets;
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Root insets can be null before the view is attached; both bottoms then stay 0 and the
        // 4dp fallback applies.
        WindowInsetsCompat windowInsets = ViewCompat.getRootWindowInsets(this);
        applyBottomSafePadding(windowInsets);
    }

    /**
     * 计算底部 padding = max(0, navBottom − 在 rootView 中的 layout 底部残量)。
     */
    private void applyBottomSafePadding(WindowInsetsCompat windowInsets) {
        int navBottom = 0;
        int imeBottom = 0;
        if (windowInsets != null) {
            navBottom = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            imeBottom = windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
        }

        int targetBottomPadding = 0;
        // 软键盘弹出时不套安全区 padding
        if (imeBottom <= 0) {
            // 导航栏高度不可用时 fallback 4dp
            int safeBottom = navBottom > 0 ? navBottom : dp(GESTURE_SAFE_FALLBACK_DP);

            int[] loc = new int[2];
            getLocationInWindow(loc);
            View rootView = getRootView();
            int residualBottom = 0;
            // If either height is still 0, the gap is taken as 0 and the full safe height becomes
            // padding.
            if (rootView != null && rootView.getHeight() > 0 && getHeight() > 0) {
                // Example: root height 2000, top at 1700, height 250 gives a gap of 50; with a nav
                // bar of 120 the padding is 70.
                residualBottom = rootView.getHeight() - (loc[1] + getHeight());
                if (residualBottom < 0) residualBottom = 0;
            }
            targetBottomPadding = Math.max(0, safeBottom - residualBottom);
        }

        if (targetBottomPadding != appliedBottomPadding) {
            appliedBottomPadding = targetBottomPadding;
            // This also runs inside onLayout, and changing the padding lays the view out again, so
            // only a real change is applied.
            if (getPaddingBottom() != targetBottomPadding) {
                setPadding(getPaddingLeft(), getPaddingTop(),
                        getPaddingRight(), targetBottomPadding);
            }
        }
    }

    private int dp(int dp) {
        // Truncates toward zero; for example, 4dp at density 2.75 gives 11px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // 父布局为 RongExtension 时，先绘制输入区的统一阴影
        ViewParent parent = getParent();
        if (parent instanceof RongExtension) {
            ((RongExtension) parent).drawInputCapsuleShadow(canvas);
        }
        super.dispatchDraw(canvas);
    }
}
