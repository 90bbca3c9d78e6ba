package io.rong.imkit;

import android.content.Context;

import cn.rongcloud.common.util.LanguageUtil;

/** Gives screens a context in the language chosen in the app. */
public class RongConfigurationManager {

    private static final RongConfigurationManager INSTANCE = new RongConfigurationManager();

    private RongConfigurationManager() {
    }

    public static RongConfigurationManager getInstance() {
        return INSTANCE;
    }

    /** The context with the app's chosen language (the system's when none was chosen). */
    public Context getConfigurationContext(Context context) {
        return LanguageUtil.getInstance().changeContext(context);
    }
}
