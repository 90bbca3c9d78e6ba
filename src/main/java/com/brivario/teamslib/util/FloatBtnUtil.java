/*
 * Moves a floating view up by the soft keyboard's reported height when the keyboard shows, and
 * back to its resting place when it hides. setFloatView registers this on a root view and caches
 * each height through KeyBoardUtil. clearFloatView calls SoftKeyBoardListener.removeListener and
 * drops the held activity, so it belongs at teardown.
 */
package com.brivario.teamslib.util;

import android.app.Activity;
import android.view.View;

import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.common.util.SoftKeyBoardListener;

/**
 * 抽离到帮助类，用于设置浮动按钮随软键盘弹起动画
 */
public class FloatBtnUtil {
    private Activity activity;

    public FloatBtnUtil(Activity activity) {
        this.activity = activity;
    }

    public void setFloatView(final View rootView, final View floatview) {

        SoftKeyBoardListener.setListener(rootView, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
                KeyBoardUtil.saveSoftKeyboardHeightToLocal(rootView.getContext(), height); // 缓存高度
                // A negative translation lifts the view, so a 600-pixel keyboard puts the view 600
                // pixels above its layout position.
                floatview.setTranslationY(-height); // 跟随动画向上移动
            }

            @Override
            public void keyBoardHide(int height) {
                floatview.setTranslationY(0); // 跟随动画向下移动
            }
        });

    }

    public void clearFloatView() {
        SoftKeyBoardListener.removeListener();
        activity = null;
    }

}
