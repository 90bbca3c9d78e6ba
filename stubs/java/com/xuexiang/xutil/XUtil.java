// Stand-in for XUtil's com.xuexiang.xutil.XUtil: the application context, restarting and leaving the app.
package com.xuexiang.xutil;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

public final class XUtil {

    private static Application sContext;

    private XUtil() {
    }

    /**
     * The application context. Nothing in the app calls XUtil.init, so it is taken from the running process.
     */
    public static Context getContext() {
        if (sContext == null) {
            try {
                sContext = (Application) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("XUtil: no application context", e);
            }
            if (sContext == null) {
                throw new IllegalStateException("XUtil: no application context");
            }
        }
        return sContext;
    }

    /**
     * Starts the launcher activity in a fresh task, then ends this process.
     */
    public static void rebootApp() {
        Context context = getContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Closes every task of the app, then ends this process.
     */
    public static void exitApp() {
        ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            for (ActivityManager.AppTask task : am.getAppTasks()) {
                task.finishAndRemoveTask();
            }
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
