/*
 * Shows a floating button as a window-manager overlay that can be dragged anywhere on screen and
 * tapped to act. The constructor inflates one of two layouts, records the button size in static
 * fields and starts a text animation on the main thread that runs until release is called.
 * Dragging moves the window by rewriting the parameters given through setParams. A short tap
 * reports to the listener held by VCWindowManager and, in the normal layout, closes the overlay
 * and opens the activity class given at construction.
 */
package com.selbemex.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbemex.R;
import com.selbemex.utils.VCWindowManager;

import java.lang.reflect.Field;

public class FloatButtonView extends LinearLayout {

    /**
     * 记录小UFO当前的宽度。
     */
    public static int viewWidth;

    /**
     * 记录小UFO当前的高度。
     */
    public static int viewHeight;

    /**
     * 记录系统状态栏的高度。
     */
    private static int statusBarHeight;

    /**
     * 用于更新小UFO的位置。
     */
    private WindowManager windowManager;

    /**
     * 小悬浮窗的参数。
     */
    private WindowManager.LayoutParams mParams;

    /**
     * 记录当前手指位置在屏幕上的横坐标值
     */
    private float xInScreen;

    /**
     * 记录当前手指位置在屏幕上的纵坐标值
     */
    private float yInScreen;

    /**
     * 记录手指按下时在屏幕上的横坐标的值
     */
    private float xDownInScreen;

    /**
     * 记录手指按下时在屏幕上的纵坐标的值
     */
    private float yDownInScreen;

    /**
     * 记录手指按下时在小悬浮窗的View上的横坐标的值
     */
    private float xInView;

    /**
     * 记录手指按下时在小悬浮窗的View上的纵坐标的值
     */
    private float yInView;

    /**
     * Bound to the main looper so refreshText always runs on the UI thread, where setting the
     * TextView text is allowed.
     */
    private Handler handler = new Handler(Looper.getMainLooper());


    private int state = 1;

    private Class<?> activity;
    private boolean noReturn;
    private TextView tvSharing;
    /**
     * 小悬浮窗View的构造函数，会在构造函数中进行一些必要的初始化操作，包括获取窗口管理器对象以及加载布局。
     *
     * @param context
     *            可传入应用程序上下文。
     */
    public FloatButtonView(Context context, Class<?> clazz, boolean noReturn) {
        super(context);
        this.activity = clazz;
        this.noReturn = noReturn;

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // With noReturn set, the other layout is used and every tap reports onClick(true) without
        // opening an activity.
        if(noReturn){
            LayoutInflater.from(context).inflate(R.layout.float_button2, this);
        }else{
            LayoutInflater.from(context).inflate(R.layout.float_button, this);
        }
        View view = findViewById(R.id.ll_float_button);
        tvSharing = findViewById(R.id.tv_sharing);
        viewWidth = view.getLayoutParams().width;
        viewHeight = view.getLayoutParams().height;



        startRefresh();
    }

    private void startRefresh(){
        handler.postDelayed(refreshText, 200);
    }

    /**
     * Must be called when the button is discarded, since refreshText otherwise reposts itself
     * forever.
     */
    public void release() {
        handler.removeCallbacks(refreshText);
    }

    private Runnable refreshText = new Runnable() {
        @Override
        public void run() {
            switch (state){
                case 1:
                    tvSharing.setText(R.string.float_btn_sharing1);
                    state = 2;
                    break;
                case 2:
                    tvSharing.setText(R.string.float_btn_sharing2);
                    state = 3;
                    break;
                case 3:
                    tvSharing.setText(R.string.float_btn_sharing3);
                    state = 1;
                    break;
                default:
                    state = 1;
                    break;
            }

            // Rescheduling at the end keeps the text changing every 200 ms, so one full three-step
            // cycle takes 600 ms.
            handler.postDelayed(refreshText, 200);
        }
    };


    /**
     * 将小悬浮窗的参数传入，用于更新小悬浮窗的位置。
     *
     * @param params
     *            小悬浮窗的参数
     */
    public void setParams(WindowManager.LayoutParams params) {
        mParams = params;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                xInView = event.getX();
                yInView = event.getY();
                xDownInScreen = event.getRawX();
                yDownInScreen = event.getRawY() - getStatusBarHeight();
                // Down and current screen positions start equal, so a touch with no ACTION_MOVE
                // still counts as a tap on ACTION_UP.
                xInScreen = event.getRawX();
                yInScreen = event.getRawY() - getStatusBarHeight();
                break;
            case MotionEvent.ACTION_MOVE:
                xInScreen = event.getRawX();
                yInScreen = event.getRawY() - getStatusBarHeight();
                updateViewPosition();
                break;
            case MotionEvent.ACTION_UP:
                // A tap is a release within 10 px of the down point on both axes; larger moves
                // were drags. Left of the horizontal midpoint means false and right of it true,
                // e.g. width 120 splits at 60, and a tap exactly at 60 matches neither branch.
                if (Math.abs(xDownInScreen - xInScreen) < 10 && Math.abs(yDownInScreen - yInScreen) < 10) {
                    if (noReturn) {
                        if(VCWindowManager.getOnClickListener() != null){
                            VCWindowManager.getOnClickListener().onClick(true);
                        }
                    } else {
                        if (xInView < viewWidth / 2) {
                            if(VCWindowManager.getOnClickListener() != null){
                                VCWindowManager.getOnClickListener().onClick(false);
                            }
                            openMeetingRoom(false);
                        } else if (xInView > viewWidth / 2) {
                            if(VCWindowManager.getOnClickListener() != null){
                                VCWindowManager.getOnClickListener().onClick(true);
                            }
                            openMeetingRoom(true);
                        }
                    }
                }
                break;
        }
        return true;
    }

    /**
     * 更新小悬浮窗在屏幕中的位置。
     */
    private void updateViewPosition() {
        // Subtracting the touch offset inside the view keeps the grabbed point under the finger:
        // touching at xInView 30 with the finger at screen x 200 puts the window at x 170.
        mParams.x = (int) (xInScreen - xInView);
        mParams.y = (int) (yInScreen - yInView);
        windowManager.updateViewLayout(this, mParams);
    }

    /**
     * 打开会议界面，同时关闭小悬浮窗。
     */
    public void openMeetingRoom(boolean isStopShare) {
        VCWindowManager.removeFloatButton(getContext());
        Intent intent = new Intent(getContext(), activity);
        intent.putExtra("isStopShare", isStopShare);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    private int getStatusBarHeight() {
        // The height is read once by reflection from the platform's internal dimension resource
        // and cached in a static field; if the lookup fails it stays 0, raw Y is used unchanged
        // and the lookup is retried on the next call.
        if (statusBarHeight == 0) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object o = c.newInstance();
                Field field = c.getField("status_bar_height");
                int x = (Integer) field.get(o);
                statusBarHeight = getResources().getDimensionPixelSize(x);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return statusBarHeight;
    }
}
