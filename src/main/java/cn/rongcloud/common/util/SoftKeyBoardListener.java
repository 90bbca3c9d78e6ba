/*
 * Reports soft keyboard show and hide by reading the visible window frame of a root view on each
 * global layout pass. The view and the layout listener live in static fields, so there is one
 * registration for the whole process; each setListener first detaches the previous one, and
 * removeListener detaches it and drops the view reference.
 */
package cn.rongcloud.common.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * 监听软键盘的弹出与收起：根布局可见高度变化超过 200px 即视为一次弹出或收起。
 * 同一时间只保留一个监听，setListener 会替换之前的监听。
 */
public class SoftKeyBoardListener {

    /**
     * Pixel change in visible height that counts as the keyboard moving; smaller changes fire
     * nothing and leave the baseline as it was.
     */
    private static final int MIN_KEYBOARD_HEIGHT = 200;

    private static View rootView;
    private static ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public interface OnSoftKeyBoardChangeListener {
        void keyBoardShow(int height);

        void keyBoardHide(int height);
    }

    public static void setListener(Activity activity, OnSoftKeyBoardChangeListener listener) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        setListener(activity.getWindow().getDecorView(), listener);
    }

    public static void setListener(View view, final OnSoftKeyBoardChangeListener listener) {
        // Detaching first means the old listener is gone even when the new view or listener is
        // null and nothing new is registered.
        removeListener();
        if (view == null || listener == null) {
            return;
        }
        rootView = view;
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // Baseline visible height; 0 until the first layout pass records it, and it only moves
            // when a show or hide is reported.
            private int visibleHeight;

            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                rootView.getWindowVisibleDisplayFrame(rect);
                int height = rect.height();
                // The first pass only records the baseline and fires no callback.
                if (visibleHeight == 0) {
                    visibleHeight = height;
                    return;
                }
                if (visibleHeight == height) {
                    return;
                }
                // Example: baseline 1800, new height 1000 reports a show of 800 and sets the
                // baseline to 1000; a later 1800 reports a hide of 800. A change of 150 either way
                // reports nothing.
                if (visibleHeight - height > MIN_KEYBOARD_HEIGHT) {
                    listener.keyBoardShow(visibleHeight - height);
                    visibleHeight = height;
                } else if (height - visibleHeight > MIN_KEYBOARD_HEIGHT) {
                    listener.keyBoardHide(height - visibleHeight);
                    visibleHeight = height;
                }
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public static void removeListener() {
        if (rootView != null && layoutListener != null) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        rootView = null;
        layoutListener = null;
    }
}
