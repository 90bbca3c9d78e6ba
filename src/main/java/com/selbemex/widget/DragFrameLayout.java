/*
 * Lets the user drag this frame around inside its parent with one finger. Touch down records the
 * finger position within the view, each move shifts the view through movingXY, and lifting the
 * finger writes the final left and top into the layout margins so the next layout pass keeps the
 * spot.
 */
package com.selbemex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class DragFrameLayout extends FrameLayout {
    //当前坐标
    private int lastX;
    private int lastY;
    private int left,top;

    public DragFrameLayout(Context context) {
        super(context);
    }

    public DragFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int eventX = (int) event.getX();
        int eventY = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //记录按下时的坐标
                lastX = eventX;
                lastY = eventY;
                left = getLeft();
                top = getTop();

                break;
            case MotionEvent.ACTION_MOVE:

                //在移动的时候达到效果
                //获取到距离差
                int dx = eventX - lastX;
                int dy = eventY - lastY;
                //获取到本控件到左 上 右 下的距离，然后分别加上刚才的距离差，就能达到效果到偏移了。
               left = getLeft() + dx;
               top = getTop() + dy;

                //告诉控件去 偏移～！
                movingXY(dx, dy);
                break;
            case MotionEvent.ACTION_UP:
                //将拖动后的位置写入布局参数
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
                layoutParams.setMargins(left,top,0,0);
                setLayoutParams(layoutParams);
                break;

        }
        return true;
    }

    public  void movingXY(int dx,int dy){
        //偏移～！
        layout(getLeft() + dx, getTop() + dy, getRight() + dx, getBottom() + dy);
    }

}
