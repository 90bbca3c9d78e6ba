/*
 * Horizontal scroll view that also reports taps as clicks. Every touch event goes first to the
 * normal scroll handling and then to a gesture detector. The detector's confirmed single tap calls
 * performClick, which runs any registered click listener, while drags do not produce a confirmed
 * tap.
 */
package cn.rongcloud.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * 自定义的可点击的HorizontalScrollView： 1. 支持点击事件 2. 滑动时不会触发点击事件
 */
public class ClickableHorizontalScrollView extends HorizontalScrollView {

  private static final int SCROLL_THRESHOLD = 10;
  private GestureDetector gestureDetector;
  private float startX, startY;
  private boolean isScrolling = false;
  private OnClickListener externalClickListener;

  public ClickableHorizontalScrollView(Context context) {
    this(context, null);
  }

  public ClickableHorizontalScrollView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ClickableHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  private void init(Context context) {
    setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

    // 初始化手势检测器
    gestureDetector =
        new GestureDetector(
            context,
            new GestureDetector.SimpleOnGestureListener() {
              // Fires only after the double-tap timeout passes with no second tap, so clicks
              // arrive with a short delay.
              @Override
              public boolean onSingleTapConfirmed(MotionEvent e) {
                // 确认单击事件
                return performClick();
              }

              @Override
              public boolean onDown(MotionEvent e) {
                // 确保onDown返回true，否则无法接收到后续事件
                return true;
              }
            });
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    boolean result = super.onTouchEvent(ev);

    // The detector runs after super, so scrolling behaves as before. Its return value is ignored,
    // and the scroll view's own result is returned.
    gestureDetector.onTouchEvent(ev);
    return result;
  }
}
