/*
 * Installs a process-wide uncaught exception handler. For each crash it writes a timestamped text
 * file, reports through SentryReportUtil and marks the app status as force-killed, then hands the
 * crash to the default handler that was installed before it. init() must run first: it sets the
 * static log directory, chains onto the previous handler, caches a device summary and tracks live
 * activities through lifecycle callbacks, which is the list clearAllActivity() finishes.
 */
package cn.rongcloud.common.exception;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.common.AppStatusManager;
import cn.rongcloud.common.util.debug.DebugUtils;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.sentry.SentryReportUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 统一异常捕获
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";
    private static final String FILE_NAME = "crash";
    private static final String FILE_NAME_SUFFIX = ".txt";

    /**
     * The instance is created eagerly at class load, so getInstance never returns null and every
     * caller shares one handler.
     */
    private static CrashHandler instance = new CrashHandler();
    /**
     * This is the default handler from before init, and each crash is forwarded to it after this
     * class has logged it.
     */
    private Thread.UncaughtExceptionHandler mDefaultCrashHandler;
    private String phoneInfo;
    private static final boolean DEBUG = true;

    /**
     * Holds activities that were created and not yet destroyed, in creation order, kept up to date
     * by the lifecycle callbacks registered in init.
     */
    List<Activity> activities = new ArrayList<>();

    private CrashHandler() {

    }

    public static CrashHandler getInstance() {
        return instance;
    }

    /**
     * This static log directory stays null until init runs, and dumpExceptionToSDCard skips
     * writing while it is empty.
     */
    private static String PATH;

    public void init(Application application) {
        // Fall back to internal storage when the external files dir is unavailable
        File externalDir = application.getExternalFilesDir("/myApp/log/");
        File logDir = (externalDir != null) ? externalDir : new File(application.getFilesDir(), "myApp/log");
        PATH = logDir.getPath();

        // The previous default must be read before this handler is installed, otherwise the lookup
        // would return this handler itself and forwarding would call back into uncaughtException.
        mDefaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);

        // Computed once at init and reused by every dump and report, so it is null if a crash
        // happens before init.
        phoneInfo = getPhoneInformation();

        registerActivityListener(application);

        Log.d(TAG, "init:CrashHandler default=");
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            // The file is written first, then Sentry is told, and only after both is the status
            // set to force-killed; a failure at any step skips every later step inside this try.
            dumpExceptionToSDCard(e);
            SentryReportUtil.getInstance().reportUncaughtException(t, e);
            SLog.d("Teams-Log", TAG, "初始化应用发生错误，即将关闭..." + e.getMessage(), true);
            AppStatusManager.getInstance().setAppStatus(AppStatusManager.AppStatusConstant.STATUS_FORCE_KILLED);
            SLog.d("Teams-Log", TAG, "应用发生错误，即将关闭...");
        } catch (Throwable exception) {
            // ignored so the default handler still runs
        }
        // With no previous handler installed, the process is killed directly, and System.exit(1)
        // follows.
        if (mDefaultCrashHandler != null) {
            mDefaultCrashHandler.uncaughtException(t, e);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    private void dumpExceptionToSDCard(Throwable e) {
        if (TextUtils.isEmpty(PATH)) {
            return;
        }
        File dir = new File(PATH);
        if (!dir.exists()) {
            // The mkdirs result is not checked; if the directory still cannot be created, opening
            // the FileWriter throws and the catch below logs the failure.
            dir.mkdirs();
        }
        long current = System.currentTimeMillis();
        String time = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.CHINA).format(new Date(current));
        // The name is crash, then the time to the second, then .txt; FileWriter truncates, so two
        // crashes within one second write to and overwrite a single file.
        File file = new File(PATH, FILE_NAME + time + FILE_NAME_SUFFIX);

        try {
            PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
            pw.println(time);
            // Device information
            pw.println(phoneInfo);
            pw.println();
            // Abnormal information
            e.printStackTrace(pw);
            pw.close();
            SLog.e("Teams-Log", TAG, "dump crash info success", true);
        } catch (Exception ex) {
            SLog.e("Teams-Log", TAG, ex.getMessage());
            SLog.e("Teams-Log", TAG, "dump crash info failed", true);
        }
    }

    /**
     * Report abnormal information to the server
     *
     * @param stacktrace Exception stack information
     */
    private void uploadExceptionToServer(String stacktrace) {
        AppStatusManager.AppStatusConstant appStatus = AppStatusManager.getInstance().getAppStatus();
        // Only the NORMAL and FORCE_KILLED statuses map to a report kind, and any other status
        // sends nothing.
        if (appStatus == AppStatusManager.AppStatusConstant.STATUS_NORMAL) {
            // normal exception
            DebugUtils.getInstance().reportException(DebugUtils.EXCEPTION.NORMAL, stacktrace, phoneInfo);
        } else if (appStatus == AppStatusManager.AppStatusConstant.STATUS_FORCE_KILLED) {
            // abnormal exit
            DebugUtils.getInstance().reportException(DebugUtils.EXCEPTION.PROCESS_KILLED, stacktrace, phoneInfo);
        }
    }

    /**
     * Gets mobile phone diagnostic information
     */
    private String getPhoneInformation() {
        // Produces a header line, then lines for the OS release and SDK level joined by an
        // underscore (release 13 with SDK 33 gives 13_33), the manufacturer and the model.
        StringBuilder sb = new StringBuilder();
        sb.append("```设备信息```\n");
        sb.append("* OS Version: ");
        sb.append(Build.VERSION.RELEASE);
        sb.append("_");
        sb.append(Build.VERSION.SDK_INT);
        sb.append("\n");
        sb.append("* 厂商: ");
        sb.append(Build.MANUFACTURER);
        sb.append("\n");
        sb.append("* 型号: ");
        sb.append(Build.MODEL);
        sb.append("  \n");
        return sb.toString();
    }

    private void registerActivityListener(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activities.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Removal is guarded by contains, so destroying an activity that was never
                // recorded leaves the list unchanged.
                if (activities != null && !activities.isEmpty() && activities.contains(activity)) {
                    activities.remove(activity);
                }
            }
        });
    }

    /**
     * Calls finish on each tracked activity but leaves the list as it is; each entry is dropped
     * later, when its onActivityDestroyed callback fires.
     */
    public void clearAllActivity() {
        for (Activity activity : activities) {
            if (activity != null) {
                activity.finish();
            }
        }
    }

    /**
     * Builds a crash log from the thread name and the message and stack trace of the
     * exception's cause, or of the exception itself when it has no cause.
     */
    String getCrashLog(Thread t, Throwable e) {
        StringBuilder msg = new StringBuilder();
        msg.append("线程：" + t.getName());
        msg.append("\n");
        Throwable cause;
        // With a null exception only the thread line is returned. For example, a RuntimeException
        // wrapping an IOException yields the IOException's message and stack frames, and deeper
        // causes are not followed.
        if (e != null) {
            cause = e.getCause();
            if (cause != null) {
                msg.append(cause.getMessage());
                msg.append("\n");
                StackTraceElement[] traceElement = cause.getStackTrace();
                for (StackTraceElement element : traceElement) {
                    msg.append(element.toString());
                    msg.append("\n");
                }
                return msg.toString();
            } else {
                msg.append(e.getMessage());
                msg.append("\n");
                StackTraceElement[] traceElement = e.getStackTrace();
                for (StackTraceElement element : traceElement) {
                    msg.append(element.toString());
                    msg.append("\n");
                }
                return msg.toString();
            }
        }
        return msg.toString();
    }
}
