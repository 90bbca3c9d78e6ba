/*
 * Copies the device log into timestamped files under a per-package folder, placed on external
 * storage when it is mounted and in the app's private files directory otherwise. startWriteLog
 * records the context and mode, creates the folder, captures the app's process ids and starts the
 * singleton, which launches a LogDumper thread reading a logcat process plus a timer task that
 * checks once a minute. In debug mode every line is written; otherwise only lines containing one
 * of the captured process ids are kept. The guard task replaces the dumper when the number of
 * process ids changes or the newest file passes 100 MiB, and each new dumper first prunes old
 * files.
 */
package com.selbemex.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LogUtil {

    private static final String TAG = "LogUtil";
    /**
     * Created lazily by startWriteLog; all path, folder and process-id state is static and shared
     * by the dumper thread and the timer task.
     */
    private static LogUtil INSTANCE;
    private static String PATH_LOGCAT;
    private static File folder;
    private static Context mContext;
    private LogDumper mLogDumper;
    private static boolean isDebug;
    /**
     * Ensures repeated start calls schedule only one guard task until stop clears it; volatile
     * because the timer thread reads it.
     */
    private volatile boolean run = false;
    private Timer timer = new Timer();
    private LogGuardTask logGuardTask;
    /**
     * Replaced whole by the guard task on the timer thread and read by the dumper thread, so
     * volatile makes the new list visible there.
     */
    private static volatile List<String> pids;

    /**
     * 初始化目录
     */
    public static void startWriteLog(Context context,boolean isDebug) {
        mContext = context;
        LogUtil.isDebug = isDebug;

        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        if (INSTANCE == null) {
            INSTANCE = new LogUtil();
        }
        if (sdCardExist) {
            PATH_LOGCAT = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                    + mContext.getPackageName() + "AppLogs";
        } else {
            PATH_LOGCAT = mContext.getFilesDir()
                    .getAbsolutePath()
                    + File.separator + mContext.getPackageName() + "AppLogs";
        }
        folder = new File(PATH_LOGCAT);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // Captured before start so the first dumper's non-debug filter already has ids to match.
        pids = getPids();
        INSTANCE.start();
    }

    private void start() {
        if (!run) {
            run = true;
            logGuardTask=new LogGuardTask();
            // The first check runs after 10,000 ms, then every 60,000 ms.
            timer.schedule(logGuardTask, 10 * 1000, 60 * 1000);
        }

        // An existing dumper is reused unless it has finished. Starting an already started Thread
        // throws IllegalThreadStateException, which the catch turns into a log line.
        if (mLogDumper == null || mLogDumper.getState() == Thread.State.TERMINATED)
            mLogDumper = new LogDumper(PATH_LOGCAT);
        try {
            mLogDumper.start();
        } catch (Exception e) {
            Log.i("LogUtil", "Logcat thread start exception.");
        }
    }

    /**
     * Clearing run and cancelling the task lets a later start schedule a fresh task on the same
     * Timer. The dumper sees its flag only after its blocking readLine returns a line.
     */
    public void stop() {
        run = false;
        if (logGuardTask != null) {
            logGuardTask.cancel();
        }
        if (mLogDumper != null) {
            mLogDumper.stopLogs();
            mLogDumper = null;
        }
    }
    /**
     * Each instance writes one file named by the current minute. A second dumper created in the
     * same minute opens the same name in append mode, so both write to that file.
     */
    private class LogDumper extends Thread {
        private Process logcatProc;
        private BufferedReader mReader = null;
        private volatile boolean mRunning = true;
        String cmds = null;
        private FileOutputStream out = null;

        public LogDumper(String dir) {
            super("AppLog");
            // Pruning runs before the new file is opened, so the count of existing files does not
            // include it.
            initLogs();
            try {
                // Append mode. If opening fails, out stays null and run reads logcat but writes
                // nothing.
                out = new FileOutputStream(new File(dir, MyDate.getFileName() + ".log"), true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            cmds = "logcat";
        }

        public void stopLogs() {
            mRunning = false;
        }

        @Override
        public void run() {
            try {
                logcatProc = Runtime.getRuntime().exec(cmds);
                mReader = new BufferedReader(new InputStreamReader(logcatProc.getInputStream()), 1024);
                String line = null;
                while (mRunning && mRunning) {
                    line = mReader.readLine();
                    // A null line means logcat's output stream has ended, so the thread finishes
                    // and the finally block cleans up.
                    if (line == null) {
                        break;
                    }
                    if (line.length() == 0) {
                        continue;
                    }
                    if (out != null) {
                        // Each written line is prefixed with the current second-resolution time
                        // and a dash.
                        if (isDebug) {
                            out.write((MyDate.getTime() + "-" + line + "\n").getBytes());
                        } else {
                            // Plain substring match against each id string; the break writes a
                            // line once even when several ids match.
                            for (String pid : pids) {
                                if (line.contains(pid)) {
                                    out.write((MyDate.getTime() + "-" + line + "\n").getBytes());
                                    break;
                                }
                            }
                        }
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs whether the loop ended by the flag, by end of stream or by an IOException,
                // releasing the process, the reader and the file.
                if (logcatProc != null) {
                    logcatProc.destroy();
                    logcatProc = null;
                }
                if (mReader != null) {
                    try {
                        mReader.close();
                        mReader = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    out = null;
                }
            }
        }
    }

    /**
     * Repeatedly deletes the smallest-named file, which is the oldest because names are timestamps
     * in descending unit order. The directory is re-listed on each pass since a delete changes it.
     * Example: 7 files gives passes at 7, 6 and 5, so three deletions leave four and the new
     * dumper's file makes five; with four or fewer nothing is deleted.
     */
    private void initLogs() {
        File[] fileArray = folder.listFiles();
        if (fileArray != null) {
            for (int index=fileArray.length; index>=5;index--) {
                File[] files = folder.listFiles();
                File tempFile = files[0];
                for (File file : files) {
                    if(tempFile.getName().compareTo(file.getName()) > 0){
                        tempFile=file;
                    }
                }
                tempFile.delete();
            }
        }
    }

    private class LogGuardTask extends TimerTask {
        @Override
        public void run() {
            try {
                List<String> new_pids = getPids();
                // Only the counts are compared, so an id that changes while the count stays the
                // same does not trigger a restart.
                if (run && (new_pids.size()!=pids.size()||hasBigLogFile())) {
                    pids = new_pids;

                    // The old dumper keeps its file until its next read returns. The new one opens
                    // a file named by the current minute, which in the same minute is the old
                    // file, reopened for appending.
                    if (mLogDumper != null) {
                        mLogDumper.stopLogs();
                        mLogDumper=null;
                    }
                    mLogDumper = new LogDumper(PATH_LOGCAT);
                    mLogDumper.start();
                }
            } catch (Exception e) {
                // Catching here keeps the Timer thread alive, since an exception escaping a
                // TimerTask ends that thread and every later check.
                e.printStackTrace();
            }
        }
    }

    /**
     * Collects the pids of running processes named exactly as the package or containing the
     * package name followed by one of three listed process suffixes. The pids are returned as
     * strings ready for substring matching.
     */
    private static List<String> getPids() {
        List<String> pidList = new ArrayList<String>();
        ActivityManager am = ((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(mContext.getPackageName())
                    || appProcess.processName.contains(mContext.getPackageName() + ":registration")
                    || appProcess.processName.contains(mContext.getPackageName() + ":cast")
                    || appProcess.processName.contains(mContext.getPackageName()+":versionupdate")) {
                pidList.add(String.valueOf(appProcess.pid));
            }
        }
        return pidList;
    }

    /**
     * The greatest name is the newest file. It counts as big above 100 * 1024 * 1024 = 104,857,600
     * bytes; an empty or unreadable folder gives false.
     */
    private static boolean hasBigLogFile() {
        File[] files = folder.listFiles();
        if (files != null && files.length > 0) {
            File tempFile = files[0];
            for (File file : files) {
                if(tempFile.getName().compareTo(file.getName()) < 0){
                    tempFile = file;
                }
            }
            if(tempFile.length()> 100 * 1024 * 1024){
                return true;
            }else{
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * The methods are synchronized because SimpleDateFormat is not thread-safe and several dumper
     * threads can format at once. File names have minute resolution.
     */
    public static class MyDate {
        static SimpleDateFormat formatFile = new SimpleDateFormat("yyyy-MM-dd_HH-mm");
        static SimpleDateFormat formatTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        public static synchronized String getFileName() {
            return formatFile.format(new Date(System.currentTimeMillis()));
        }

        public static synchronized String getTime() {
            return formatTime.format(new Date(System.currentTimeMillis()));
        }
    }

}
