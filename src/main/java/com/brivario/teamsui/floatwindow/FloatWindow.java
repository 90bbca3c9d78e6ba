/*
 * Wraps a full-screen dialog that hosts a caller's view inside a positioned container, with
 * optional dragging, a window animation and one of three background treatments. initWindow must
 * run first: it builds the dialog once, reuses it on later calls, applies the WindowConfig and
 * wires the show, dismiss and background-tap listeners. show and moveTo do nothing when that state
 * is missing or the activity is finishing or destroyed, and cancel acts only on a showing dialog.
 * The container's position lives in its left and top margins, shared by initWindow, moveTo and the
 * drag listener.
 */
package com.brivario.teamsui.floatwindow;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.brivario.teamsui.BlurryBgUtil;
import com.brivario.teamsui.R;

public class FloatWindow {
    
    /**
     * Null until initWindow creates it; later initWindow calls reuse the same dialog instead of
     * building a new one.
     */
    public MyFullScreenDialog dialog;
    private View contentView;
    private ConstraintLayout childLayout;
    /**
     * Current left and top margins of childLayout, in pixels; set from the config in initWindow
     * and advanced by each drag step.
     */
    private int positionX, positionY;
    /**
     * Layout params of childLayout taken in initWindow; the drag listener edits this same object,
     * and that listener is only attached when childLayout exists.
     */
    private RelativeLayout.LayoutParams lp;
    private FloatWindowListener floatDialogListener;
    private ImageView dialogBg;
    /**
     * Activity from the most recent initWindow call; show and moveTo check its state before
     * touching the window.
     */
    private Activity mActivity;
    private Window dialogWin;

    public void initWindow(Activity activity, WindowConfig config) {
        // 检查Activity是否有效
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Log.w("FloatWindow", "initWindow: Activity is null, finishing or destroyed, skip initialization");
            return;
        }

        // Stored before dialog creation, so the liveness checks below and in show use this
        // activity even when the dialog came from an earlier call.
        mActivity = activity;
        // The dialog and its views are built only once; a repeat call goes straight to reapplying
        // the config.
        if (dialog == null) {
            try {
                dialog = new MyFullScreenDialog(activity, R.layout.dialog_floatwindow_parent);
                dialogWin = dialog.getWindow();
                // Returning here leaves dialog assigned, so a later call skips creation and
                // dialogBg and childLayout stay null.
                if (dialogWin == null) {
                    Log.e("FloatWindow", "initWindow: dialog window is null");
                    return;
                }
                
                // Both ids come from R.layout.dialog_floatwindow_parent; the casts require an
                // ImageView and a ConstraintLayout there.
                dialogBg = (ImageView) dialog.findViewById(R.id.iv_bg);
                childLayout = (ConstraintLayout) dialog.findViewById(R.id.child_container);
            } catch (Exception e) {
                Log.e("FloatWindow", "initWindow: Error creating dialog", e);
                return;
            }
        }

        // 再次检查Activity状态
        if (activity.isFinishing() || activity.isDestroyed()) {
            Log.w("FloatWindow", "initWindow: Activity was destroyed after creating dialog, skip initialization");
            return;
        }

        // The drag listener is only ever added here; a later call with dragEnable false does not
        // remove one set earlier.
        if (config.dragEnable && childLayout != null) {
            childLayout.setOnTouchListener(new FloatingOnTouchListener());
        }

        if (childLayout != null) {
            // The cast requires the container's parent to be a RelativeLayout; margins then place
            // its top-left corner, e.g. positionX 40 and positionY 120 put it 40 px from the left
            // and 120 px from the top of that parent.
            lp = (RelativeLayout.LayoutParams)childLayout.getLayoutParams();
            positionX = config.positionX;
            positionY = config.positionY;
            lp.leftMargin = positionX;
            lp.topMargin = positionY;
            childLayout.setLayoutParams(lp);
            childLayout.setFocusable(true);
        }

        contentView = config.contentView;
        if (contentView != null && childLayout != null) {
            // Old content is removed first so repeated calls hold only the newest view; a null
            // contentView leaves the earlier content in place.
            childLayout.removeAllViews();
            childLayout.addView(contentView);
        }

        // Zero means no animation was configured, and the window keeps whatever animations it
        // already has.
        if (config.animationResId != 0 && dialogWin != null) {
            dialogWin.setWindowAnimations(config.animationResId);
        }

        // 设置模糊效果，增加Activity状态检查
        try {
            if (config.blurType == WindowConfig.BlurType.GAUSS) {
                // API 31 and later use the window's own background blur with radius 10; older
                // versions blur the background ImageView through BlurryBgUtil instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (dialogWin != null) {
                        dialogWin.setBackgroundBlurRadius(10);
                    }
                } else {
                    // 再次检查Activity状态（在模糊处理前）
                    if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                        if (dialogBg != null) {
                            BlurryBgUtil.handleBlur(mActivity, dialogBg);
                        }
                    }
                }
            } else if (config.blurType == WindowConfig.BlurType.NORMAL) {
                // 使用背景dim
                if (dialogWin != null) {
                    // While the activity is finishing or destroyed, NORMAL leaves the window's dim
                    // amount unchanged.
                    if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
                        // 检查window是否已attach到WindowManager
                        View decorView = dialogWin.getDecorView();
                        // Dim is applied directly when the decor view is already attached; otherwise
                        // it is stored in the window attributes and used when the dialog is shown.
                        if (decorView != null && decorView.isAttachedToWindow()) {
                            dialogWin.setDimAmount(0.6f);
                        } else {
                            // 如果decorView未attach，记录日志但不崩溃
                            dialogWin.setDimAmount(0.6f);
                            Log.w("FloatWindow", "initWindow: Dialog window not attached, setDimAmount applies on show");
                        }
                    }
                }
            } else if (config.blurType == WindowConfig.BlurType.NONE) {
                // NONE only makes the background image transparent; no blur or dim is set in this
                // branch.
                if (dialogBg != null) {
                    dialogBg.setBackgroundResource(R.color.color_transparent);
                }
            }
        } catch (IllegalArgumentException e) {
            // View未attach到Window的异常
            Log.e("FloatWindow", "initWindow: Error setting window properties, view may not be attached", e);
        } catch (Exception e) {
            // 其他异常
            Log.e("FloatWindow", "initWindow: Unexpected error setting window properties", e);
        }

        // Runs last, after all config steps; each successful call replaces the show, dismiss and
        // background-click listeners on the same dialog.
        initListener();
    }


    /**
     * Exceptions raised when the activity's window is gone are logged and swallowed, so the caller
     * gets no sign that nothing appeared.
     */
    public void show() {
        if (dialog != null && mActivity != null && 
            !mActivity.isFinishing() && !mActivity.isDestroyed()) {
            try {
                dialog.show();
            } catch (WindowManager.BadTokenException | IllegalArgumentException e) {
                Log.w("FloatWindow", "Failed to show float window, activity may be dead", e);
            }
        }
    }

    /**
     * Dialog.cancel also dismisses, so the dismiss listener set in initListener fires and forwards
     * to FloatWindowListener.onDismiss.
     */
    public void cancel() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                try {
                    dialog.cancel();
                } catch (Exception e) {
                    Log.w("FloatWindow", "Error dismissing dialog", e);
                }
            }
        }
    }

    /**
     * Sets the margins directly without updating positionX and positionY, so the next drag step
     * continues from those older values rather than from this position.
     */
    public void moveTo(int left, int top) {
        if (childLayout != null && mActivity != null && 
            !mActivity.isFinishing() && !mActivity.isDestroyed()) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)childLayout.getLayoutParams();
            layoutParams.leftMargin = left;
            layoutParams.topMargin = top;
            childLayout.setLayoutParams(layoutParams);
        }
    }



    /**
     * The stored FloatWindowListener is read when each callback fires, so setFloatDialogListener
     * may be called before or after initWindow; a tap on the background image cancels the dialog.
     */
    private void initListener() {
        if (dialog == null) {
            return;
        }

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (floatDialogListener != null) {
                    floatDialogListener.onShow();
                }
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (floatDialogListener != null) {
                    floatDialogListener.onDismiss();
                }
            }
        });

        dialogBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

    }

    public void setFloatDialogListener(FloatWindowListener floatDialogListener) {
        this.floatDialogListener = floatDialogListener;
    }

    /**
     * Tracks raw screen coordinates between events and adds each step's delta to positionX and
     * positionY, e.g. a move from raw x 300 to 310 with positionX 40 sets leftMargin to 50.
     */
    private class FloatingOnTouchListener implements View.OnTouchListener {
        private int x;
        private int y;
        private int downX;
        private int downY;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // x and y hold the last seen point and move on every step, while downX and
                    // downY keep the press point for the tap check on release.
                    x = (int) event.getRawX();
                    y = (int) event.getRawY();

                    downX = (int) event.getRawX();
                    downY = (int) event.getRawY();
                    Log.i("hc", "onTouch:ACTION_DOWN ");
                    break;
                case MotionEvent.ACTION_MOVE:
                    int nowX = (int) event.getRawX();
                    int nowY = (int) event.getRawY();
                    int movedX = nowX - x;
                    int movedY = nowY - y;
                    x = nowX;
                    y = nowY;
                    positionX = positionX + movedX;
                    positionY = positionY + movedY;

                    lp.leftMargin = positionX;
                    lp.topMargin = positionY;
                    childLayout.setLayoutParams(lp);
                    Log.i("hc", "onTouch:ACTION_MOVE ");
                    break;
                case MotionEvent.ACTION_UP:
                    int upX = (int) event.getRawX();
                    int upY = (int) event.getRawY();
                    // A tap counts only when release lands on exactly the same whole pixel as the
                    // press, and it is only logged.
                    if (downX == upX && downY == upY) {
                        // 点击操作
                        Log.i("hc", "onTouch:onClick ");
                    }
                    Log.i("hc", "onTouch:ACTION_UP ");
                    break;
                default:
                    break;

            }
            // Returning false lets the view's own onTouchEvent also receive each event.
            return false;
        }
    }


    /**
     *  设置背景透明度
     */
    private void setScreenBgLight(Dialog mDialog, float light) {
        Window window = mDialog.getWindow();
        if (window == null){
            return;
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = light;
        window.setAttributes(lp);
    }


}
