package cn.rongcloud.widget;

import android.view.View;

import cn.rongcloud.common.util.KeyBoardUtil;

/**
 * 防止重复点击  在指定时间内不执行
 */
public interface NoDoubleClickListener extends View.OnClickListener {
    /**
     * 前置指定  所有button的id都不一样
     * @param view view
     */
    @Override
    default void onClick(View view) {
        // Clicks are throttled by view id, so views sharing an id, including NO_ID, share one
        // window.
        if (KeyBoardUtil.isFastDoubleClick("" + view.getId())) {
            return;
        }
        onNoDoubleClick(view);
    }

    /**
     * 按钮点击事件 单位时间内摸一按钮只会有一个处理 在此重写
     * @param view view
     */
     void onNoDoubleClick(View view);
}
