// Stand-in for XUI's com.xuexiang.xui.utils.ResUtils: resources of the application context.
package com.xuexiang.xui.utils;

import android.view.View;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import com.xuexiang.xui.XUI;

public final class ResUtils {

    private ResUtils() {
    }

    public static int getColor(@ColorRes int id) {
        return ContextCompat.getColor(XUI.getContext(), id);
    }

    /**
     * Whether the configured layout direction is right to left.
     */
    public static boolean isRtl() {
        return XUI.getContext().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
