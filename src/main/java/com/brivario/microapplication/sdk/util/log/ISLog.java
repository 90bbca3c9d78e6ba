package com.brivario.microapplication.sdk.util.log;

import android.content.Context;

/**
 * Logging contract of the micro-app SDK: init with the debug switch, then one plain and one
 * Throwable overload per level.
 */
public interface ISLog {

    void init(Context context, boolean debug);

    void i(String tag, String msg);

    void i(String tag, String msg, Throwable tr);

    void v(String tag, String msg);

    void v(String tag, String msg, Throwable tr);

    void d(String tag, String msg);

    void d(String tag, String msg, Throwable tr);

    void e(String tag, String msg);

    void e(String tag, String msg, Throwable tr);

    void w(String tag, String msg);

    void w(String tag, String msg, Throwable tr);
}
