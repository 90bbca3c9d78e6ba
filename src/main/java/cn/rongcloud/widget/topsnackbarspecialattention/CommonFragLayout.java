package cn.rongcloud.widget.topsnackbarspecialattention;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The container the special-attention boxes are stacked in, over the screen's content.
 */
public class CommonFragLayout extends FrameLayout {

    public CommonFragLayout(Context context) {
        super(context);
    }
}
