/*
 * Clips this layout and all of its children to a rounded rectangle through the view outline. The
 * radius comes from rcf_cornerRadius, which defaults to 16 px when attributes are present, or from
 * setCornerRadiusPx. applyRoundedOutline installs an outline provider that builds the rounded
 * rectangle from the view's current size. At radius 0 it turns clipping off and removes the
 * outline.
 */
package cn.rongcloud.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 圆角 FrameLayout，用于包装子 View 并为其剪裁圆角。
 * 圆角半径可通过 {@code rcf_cornerRadius} 或 {@link #setCornerRadiusPx(float)} 设置。
 */
public class RoundedCornerFrameLayout extends FrameLayout {

  private float cornerRadiusPx;

  public RoundedCornerFrameLayout(@NonNull Context context) {
    this(context, null);
  }

  public RoundedCornerFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public RoundedCornerFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context, attrs, defStyleAttr);
  }

  private void init(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    // Without attributes the radius stays 0, so nothing is clipped until setCornerRadiusPx is
    // called.
    if (attrs == null) {
      return;
    }
    TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RoundedCornerFrameLayout, defStyleAttr, 0);
    try {
      // getDimension returns pixels, so the fallback is 16 px, not 16 dp.
      cornerRadiusPx = ta.getDimension(R.styleable.RoundedCornerFrameLayout_rcf_cornerRadius, 16f);
    } finally {
      ta.recycle();
    }
    applyRoundedOutline();
  }

  /**
   * 设置圆角半径（像素）
   *
   * @param radiusPx 圆角半径，单位：像素
   */
  public void setCornerRadiusPx(float radiusPx) {
    // Negative values are clamped to 0, which turns clipping off.
    cornerRadiusPx = Math.max(0f, radiusPx);
    applyRoundedOutline();
  }

  /**
   * 获取当前圆角半径（像素）
   */
  public float getCornerRadiusPx() {
    return cornerRadiusPx;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Reapplied so the outline matches the new size. At radius 0 there is no outline to update.
    if (cornerRadiusPx > 0f) {
      applyRoundedOutline();
    }
  }

  private void applyRoundedOutline() {
    if (cornerRadiusPx <= 0f) {
      setClipToOutline(false);
      setOutlineProvider(null);
      return;
    }
    setClipToOutline(true);
    // The provider keeps this copy of the radius; a later setCornerRadiusPx installs a new
    // provider rather than changing this one.
    final float radius = cornerRadiusPx;
    setOutlineProvider(new ViewOutlineProvider() {
      @Override
      public void getOutline(View view, Outline outline) {
        // The width and height are read each time the outline is requested, so the rectangle
        // follows the current size.
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
      }
    });
  }
}
