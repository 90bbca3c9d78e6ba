package cn.rongcloud.widget.topsnackbarspecialattention;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * 特别关注提醒框的容器：各提醒框叠放其中（FrameLayout 布局参数），随提醒条一起加入和移出页面。
 */
public class CommonFragLayout extends FrameLayout {

    public CommonFragLayout(Context context) {
        super(context);
    }
}
