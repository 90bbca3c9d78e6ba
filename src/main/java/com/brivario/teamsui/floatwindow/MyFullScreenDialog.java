/*
 * Builds a dialog whose window fills the screen with no title bar and a transparent background, so
 * only the given layout's own views show.
 */
package com.brivario.teamsui.floatwindow;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;

/**
 * FloatWindow 的承载对话框：无标题、透明背景、铺满屏幕，内容为给定布局。
 */
public class MyFullScreenDialog extends Dialog {

    public MyFullScreenDialog(Activity activity, int layoutId) {
        super(activity);
        // requestWindowFeature has to run before setContentView, because the platform throws once
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutId);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
