/*
 * Implements ISLog by passing each tag, message and optional throwable to the matching
 * android.util.Log level, but only while the debug flag given to init is true. Until init runs,
 * the flag stays false, so every call is dropped.
 */
package com.brivario.microapplication.sdk.util.log;

import android.content.Context;
import android.util.Log;

public class SimpleDebugSLog implements ISLog{
    private Context mContext;
    /**
     * This flag is read by every logging method and set only through init, so calling init again
     * can switch logging on or off.
     */
    private boolean isDebug;

    @Override
    public void init(Context context, boolean debug) {
        mContext = context;
        isDebug = debug;
    }

    @Override
    public void i(String tag, String msg) {
        // The flag is checked first, so a disabled logger returns before reaching android.util.Log
        // at all.
        if(!isDebug)return;

        Log.i(tag,msg);
    }

    @Override
    public void i(String tag, String msg, Throwable tr) {
        if(!isDebug)return;

        Log.i(tag,msg,tr);
    }

    @Override
    public void v(String tag, String msg) {
        if(!isDebug)return;

        Log.v(tag,msg);
    }

    @Override
    public void v(String tag, String msg, Throwable tr) {
        if(!isDebug)return;

        Log.v(tag,msg,tr);
    }

    @Override
    public void d(String tag, String msg) {
        if(!isDebug)return;

        Log.d(tag,msg);
    }

    @Override
    public void d(String tag, String msg, Throwable tr) {
        if(!isDebug)return;

        Log.d(tag,msg,tr);
    }

    @Override
    public void e(String tag, String msg) {
        if(!isDebug)return;

        Log.e(tag,msg);
    }

    @Override
    public void e(String tag, String msg, Throwable tr) {
        if(!isDebug)return;

        Log.e(tag,msg,tr);
    }

    @Override
    public void w(String tag, String msg) {
        if(!isDebug)return;

        Log.w(tag,msg);
    }

    @Override
    public void w(String tag, String msg, Throwable tr) {
        if(!isDebug)return;

        Log.w(tag,msg,tr);
    }


}
