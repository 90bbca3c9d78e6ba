// Stand-in for XUI's com.xuexiang.xui.widget.textview.badge.BadgeView: a red badge over a target view. Binding
// wraps the target in a frame (in the target's place) that also holds the badge. A number above 0 is shown in the
// badge, -1 shows a plain dot and 0 hides it.
package com.xuexiang.xui.widget.textview.badge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

public class BadgeView extends View {

    private final Paint mBadgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private View mTarget;
    private int mBadgeNumber;
    private float mPadding;
    private int mGravity = Gravity.END | Gravity.TOP;
    private float mOffsetX;
    private float mOffsetY;

    public BadgeView(Context context) {
        super(context);
        mDensity = context.getResources().getDisplayMetrics().density;
        mBadgePaint.setColor(Color.parseColor("#FFE84E40"));
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(11 * context.getResources().getDisplayMetrics().scaledDensity);
        mPadding = 5 * mDensity;
    }

    /**
     * Puts the badge over the target: the target moves into a new frame that takes its place and layout params.
     */
    public BadgeView bindTarget(View target) {
        if (target == null) {
            throw new IllegalStateException("target view can not be null");
        }
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        ViewParent parent = target.getParent();
        // When the target has no ViewGroup parent, the frame step is skipped and the badge is
        // attached to nothing, yet the target is still kept; XUI's BadgeView throws an
        // IllegalStateException instead.
        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            int index = group.indexOfChild(target);
            ViewGroup.LayoutParams params = target.getLayoutParams();
            group.removeView(target);
            FrameLayout container = new FrameLayout(getContext());
            group.addView(container, index, params);
            container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        mTarget = target;
        return this;
    }

    public View getTargetView() {
        return mTarget;
    }

    /**
     * Above 0 shows the number (99+ beyond 99), -1 shows a dot, 0 hides the badge.
     */
    public BadgeView setBadgeNumber(int badgeNumber) {
        mBadgeNumber = badgeNumber;
        invalidate();
        return this;
    }

    public int getBadgeNumber() {
        return mBadgeNumber;
    }

    public BadgeView setBadgePadding(float padding, boolean isDpValue) {
        mPadding = isDpValue ? padding * mDensity : padding;
        invalidate();
        return this;
    }

    /**
     * A corner of the target: {@link Gravity#START} or {@link Gravity#END} combined with TOP or BOTTOM.
     */
    public BadgeView setBadgeGravity(int gravity) {
        mGravity = gravity;
        invalidate();
        return this;
    }

    public BadgeView setGravityOffset(float offsetX, float offsetY, boolean isDpValue) {
        mOffsetX = isDpValue ? offsetX * mDensity : offsetX;
        mOffsetY = isDpValue ? offsetY * mDensity : offsetY;
        invalidate();
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBadgeNumber == 0) {
            return;
        }
        String text = mBadgeNumber > 99 ? "99+" : (mBadgeNumber > 0 ? String.valueOf(mBadgeNumber) : null);
        float height = text == null ? mPadding * 2 : mTextPaint.getTextSize() + mPadding;
        float width = text == null ? height : Math.max(height, mTextPaint.measureText(text) + mPadding * 2);
        int horizontal = Gravity.getAbsoluteGravity(mGravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        float left = horizontal == Gravity.LEFT ? mOffsetX : getWidth() - width - mOffsetX;
        float top = (mGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM
                ? getHeight() - height - mOffsetY : mOffsetY;
        RectF rect = new RectF(left, top, left + width, top + height);
        canvas.drawRoundRect(rect, height / 2, height / 2, mBadgePaint);
        if (text != null) {
            float baseline = rect.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
            canvas.drawText(text, rect.centerX(), baseline, mTextPaint);
        }
    }
}
