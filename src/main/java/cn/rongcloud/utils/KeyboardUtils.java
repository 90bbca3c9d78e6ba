/*
 * Static soft-keyboard helpers, each taking the system InputMethodManager from the view's or
 * activity's context. isSoftInputShow reads no keyboard state and infers it from window geometry.
 */
package cn.rongcloud.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * 软键盘的显示、关闭与状态判断。
 */
public class KeyboardUtils {

    /**
     * 让输入框获得焦点并弹出软键盘。
     */
    public static void showSoftInput(EditText editText) {
        if (editText == null) {
            return;
        }
        // The view is made focusable first, because requestFocus does nothing on a view that
        // cannot take focus.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * 关闭该 View 所在窗口的软键盘。
     */
    public static void forceCloseKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 窗口可见区域比根布局矮出屏幕高度的 1/4 以上时，认为软键盘正在显示。
     */
    public static boolean isSoftInputShow(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return false;
        }
        View decorView = activity.getWindow().getDecorView();
        Rect rect = new Rect();
        decorView.getWindowVisibleDisplayFrame(rect);
        int rootHeight = decorView.getRootView().getHeight();
        // rect.bottom is where visible content ends. Example: root 2000 px and bottom 1200 leave
        // an 800 px gap, above 500, so it reports shown; a 100 px navigation bar gap stays under
        // the limit.
        int heightDiff = rootHeight - rect.bottom;
        // rootHeight > 0 guards the case where the view has not been laid out yet.
        return rootHeight > 0 && heightDiff > rootHeight / 4;
    }
}
