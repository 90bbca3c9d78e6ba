// Stand-in for the entry class of XUI (com.xuexiang:XUI): the application context and the default typeface.
package com.xuexiang.xui;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

public final class XUI {

    private static Application sContext;

    private XUI() {
    }

    /**
     * The application context. Nothing in the app calls XUI.init, so it is taken from the running process.
     */
    public static Context getContext() {
        if (sContext == null) {
            try {
                sContext = (Application) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("XUI: no application context", e);
            }
            if (sContext == null) {
                throw new IllegalStateException("XUI: no application context");
            }
        }
        return sContext;
    }

    /**
     * No font is configured, so the default typeface applies.
     */
    public static Typeface getDefaultTypeface() {
        return Typeface.DEFAULT;
    }
}
