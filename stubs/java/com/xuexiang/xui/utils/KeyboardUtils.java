// Stand-in for XUI's com.xuexiang.xui.utils.KeyboardUtils: showing the soft keyboard and watching it open and close.
package com.xuexiang.xui.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import java.util.HashMap;
import java.util.Map;

public final class KeyboardUtils {

    /**
     * The keyboard counts as shown when it covers more than this share of the window's root view.
     */
    private static final float KEYBOARD_MIN_SHARE = 0.15f;

    private static final Map<SoftKeyboardToggleListener, Watcher> WATCHERS = new HashMap<>();

    private KeyboardUtils() {
    }

    public interface SoftKeyboardToggleListener {
        void onToggleSoftKeyboard(boolean isVisible);
    }

    /**
     * Focuses the view and asks the input method to show the keyboard for it.
     */
    public static void showSoftInput(View view) {
        if (view == null) {
            return;
        }
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Reports each change of keyboard visibility in the activity's window, judged from the visible part of the
     * root view after each layout.
     */
    public static void addKeyboardToggleListener(Activity activity, SoftKeyboardToggleListener listener) {
        removeKeyboardToggleListener(listener);
        View root = activity.findViewById(android.R.id.content);
        if (root == null) {
            return;
        }
        Watcher watcher = new Watcher(root, listener);
        root.getViewTreeObserver().addOnGlobalLayoutListener(watcher);
        WATCHERS.put(listener, watcher);
    }

    public static void removeKeyboardToggleListener(SoftKeyboardToggleListener listener) {
        Watcher watcher = WATCHERS.remove(listener);
        if (watcher != null) {
            watcher.root.getViewTreeObserver().removeOnGlobalLayoutListener(watcher);
        }
    }

    private static final class Watcher implements ViewTreeObserver.OnGlobalLayoutListener {
        final View root;
        final SoftKeyboardToggleListener listener;
        Boolean lastVisible;

        Watcher(View root, SoftKeyboardToggleListener listener) {
            this.root = root;
            this.listener = listener;
        }

        @Override
        public void onGlobalLayout() {
            Rect visible = new Rect();
            root.getWindowVisibleDisplayFrame(visible);
            int total = root.getRootView().getHeight();
            if (total <= 0) {
                return;
            }
            boolean isVisible = (total - visible.height()) > total * KEYBOARD_MIN_SHARE;
            if (lastVisible == null || lastVisible != isVisible) {
                lastVisible = isVisible;
                listener.onToggleSoftKeyboard(isVisible);
            }
        }
    }
}
