// Stand-in for XUtil's com.xuexiang.xutil.app.AppUtils: facts about the app itself.
package com.xuexiang.xutil.app;

import com.xuexiang.xutil.XUtil;

public final class AppUtils {

    private AppUtils() {
    }

    public static String getPackageName() {
        return XUtil.getContext().getPackageName();
    }
}
