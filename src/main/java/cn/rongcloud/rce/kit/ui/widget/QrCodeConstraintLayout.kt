/*
 * Lets a touch that starts on the background, meaning outside every visible child's hit rect, be
 * taken by this layout instead of any child, and reports it as a tap if the finger lifts without
 * moving past the touch slop. onInterceptTouchEvent records the down point and sets
 * isHandlingTouch. onTouchEvent reads that flag and the saved start point, then clears the flag on
 * ACTION_UP or ACTION_CANCEL. A tap fires onOutsideTouch first and then performClick. Touches that
 * start on a child go through normal dispatch.
 */
package cn.rongcloud.rce.kit.ui.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.constraintlayout.widget.ConstraintLayout
import kotlin.math.abs

/**
 * 二维码 ConstraintLayout 容器
 *
 * 功能：
 * - 提供外部触摸事件回调（onOutsideTouch）
 * - 拦截背景区域（不在可见子视图上）的触摸事件
 * - 点击背景时自动执行 performClick
 */
class QrCodeConstraintLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr){

    // 记录触摸起始位置
    private var initialX = 0F
    private var initialY = 0F

    // 标记是否正在处理触摸事件
    private var isHandlingTouch = false

    // 外部触摸回调 - 使用 Kotlin 属性语法，自动生成 getter/setter
    var onOutsideTouch: (() -> Unit)? = null

    /**
     * Delegates to super, which runs any OnClickListener and accessibility handling, and keeps its
     * return value; the override only adds a log line.
     */
    override fun performClick(): Boolean {
        val performClick = super.performClick()
        Log.d("QrCodeLayout","父布局被点击")
        return performClick
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            initialX = ev.x
            initialY = ev.y

            // 判断触摸点是否在子视图上
            if (!isTouchInChildViews(ev.x, ev.y)) {
                // 点击背景时，拦截事件，不传递给子视图
                isHandlingTouch = true
                // Returning true on ACTION_DOWN sends this DOWN and the rest of the gesture to
                // this view's onTouchEvent, so no child sees it.
                return true
            } else {
                // 点击子视图时，让子视图处理自己的事件
                isHandlingTouch = false
            }
        }
        // Other actions, and a DOWN that lands on a child, fall back to the superclass decision.
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // 如果拦截了事件，自己处理
        if (isHandlingTouch) {
            // While the flag is set, every event is consumed (see the return below) so that
            // ACTION_UP is sure to arrive; DOWN and MOVE need no work here.
            when (event?.action) {
                MotionEvent.ACTION_UP -> {
                    // 判断是否是点击动作（未发生滑动）
                    if (isClick(initialX, initialY, event.x, event.y)) {
                        // 点击事件 1：触发外部触摸回调
                        onOutsideTouch?.invoke()

                        // 点击事件 2：触发 performClick()
                        performClick()
                    }
                    // Cleared whether or not the gesture counted as a tap, so the next gesture
                    // starts fresh.
                    isHandlingTouch = false
                }

                // A cancel, such as a parent taking over the gesture, clears the flag without
                // firing any callback.
                MotionEvent.ACTION_CANCEL -> {
                    isHandlingTouch = false
                }
            }
            return true
        }

        // 如果没有拦截，调用父类处理
        return super.onTouchEvent(event)
    }

    /**
     * 判断触摸动作是否是点击（未发生滑动）
     */
    private fun isClick(startX: Float, startY: Float, endX: Float, endY: Float): Boolean {
        val deltaX = abs(endX - startX)
        val deltaY = abs(endY - startY)
        // Example with a slop of 16 px: down (100,100) and up (110,115) give deltas 10 and 15, so
        // it is a tap; up (100,120) gives 20, which is not.
        val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        return deltaX <= touchSlop && deltaY <= touchSlop
    }

    /**
     * 判断触摸点是否在任意子视图内
     */
    private fun isTouchInChildViews(x: Float, y: Float): Boolean {
        val childCount = childCount
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // Only VISIBLE children count, so a touch on an INVISIBLE or GONE child is treated as
            // background. The first child that contains the point ends the search.
            if (child.visibility == VISIBLE && isPointInView(child, x, y)) {
                return true
            }
        }
        return false
    }

    /**
     * 判断某个点是否在指定视图内
     */
    private fun isPointInView(view: View, x: Float, y: Float): Boolean {
        val rect = Rect()
        // getHitRect gives the child's bounds in this layout's coordinates, the same space as
        // MotionEvent x/y here. The point is truncated to int, and Rect.contains excludes the
        // right and bottom edges.
        view.getHitRect(rect)
        return rect.contains(x.toInt(), y.toInt())
    }
}
