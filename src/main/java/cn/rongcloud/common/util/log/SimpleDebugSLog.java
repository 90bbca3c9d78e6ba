/*
 * Implements ISLog by printing to logcat and appending lines to per-tag text files under the app's
 * external files directory. On a worker thread, the constructor prunes old day folders, creates
 * today's folder and opens one appending FileWriter per tag into tagMap. write and appendLog later
 * look that writer up by tag. Level methods print under "TeamsLog" only when isDebug is set, and
 * they write to file when save is true or when a Throwable overload is used. Five StringBuilders
 * back getLogRecord, but they exist only after init.
 */
package cn.rongcloud.common.util.log;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.manager.ThreadManager;
import cn.rongcloud.sentry.SentryReportUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

public class SimpleDebugSLog implements ISLog {

    /** 根目录名称*/
    public static final String ROOT_DIRECTORY_NAME = "TeamsAppLog";
    /** 最多缓存 10 天的日志文件*/
    private static final int CACHE_LOG_MAX_COUNT = 10; //读取存储日志最大有效天

    /**
     * Fixed at construction; it gates logcat output in every level method, but not file writes.
     */
    private final boolean isDebug;
    /**
     * Only stored by setDebugTerminal and returned by isDebugTerminal; no other code here reads
     * it.
     */
    private boolean mIsOpen;
    /**
     * Null until init runs; clearLogRecord and getLogRecord check for null, so they can be called
     * before then.
     */
    private StringBuilder stringBuilderV;
    private StringBuilder stringBuilderD;
    private StringBuilder stringBuilderI;
    private StringBuilder stringBuilderW;
    private StringBuilder stringBuilderE;
    private LogListener logInterface;
    private Timer timer = new Timer();
    private String logLevel;
    /**
     * Maps each tag to its open appending writer. The map is synchronized because the worker
     * thread fills it while level methods read it from the callers' threads.
     */
    private Map<String, FileWriter> tagMap = Collections.synchronizedMap(new HashMap<>());

    public SimpleDebugSLog(boolean isDebug, String[] tagArr) {
        this.isDebug = isDebug;

        // File setup runs off the calling thread, so the constructor returns at once. Lines logged
        // before setup finishes find no writer and are not written.
        ThreadManager.getInstance().runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (BaseApplication.application == null) return;
                    // removeLog starts its own thread, so pruning old folders runs alongside the
                    // setup below rather than strictly before it.
                    removeLog();
                    File baseFile = BaseApplication.application.getExternalFilesDir(ROOT_DIRECTORY_NAME);
                    if (baseFile == null) {
                        return;
                    }
                    if (!baseFile.exists()) {
                        baseFile.mkdirs();
                    }
                    // Today's folder is named by the date as yyyyMMdd, the all-digit form that
                    // orderByDate parses when it sorts folders.
                    String dateStr = new SimpleDateFormat("yyyyMMdd").format(new Date());
                    File currentDayFile = new File(baseFile, dateStr);
                    if (!currentDayFile.exists()) {
                        currentDayFile.mkdirs();
                    }
                    if (tagArr == null || tagArr.length == 0) {
                        return;
                    }
                    for (String tag : tagArr) {
                        // Each tag file sits in today's folder and is named tag, a dash and the
                        // date. A process started on a later day therefore opens new files.
                        File tagFile = new File(currentDayFile, tag + "-" + dateStr);
                        // opening the writer creates the file, so check for a new file first
                        boolean isNewFile = !tagFile.exists();
                        FileWriter writer = new FileWriter(tagFile, true);
                        tagMap.put(tag, writer);
                        // The device header is written only when the file did not exist before, so
                        // reopening an existing file on the same day does not repeat it.
                        if (isNewFile) {
                            tagFile.createNewFile();
                            String deviceManufacturer = Build.MANUFACTURER;
                            String deviceModel = Build.MODEL;
                            String androidVersion = Build.VERSION.RELEASE;
                            int androidSdk = Build.VERSION.SDK_INT;
                            appendLog(tag, ">>>>>>>>>>>>>>>> File Header >>>>>>>>>>>>>>>>\n" +
                                    "Device Manufacturer：" + deviceManufacturer + "\n" +
                                    "Device Model：" + deviceModel + "\n" +
                                    "Android Version：" + androidVersion + "\n" +
                                    "Android SDK：" + androidSdk + "\n" +
                                    "App VersionName：5.0.7\n" +
                                    "App VersionCode：2112302272\n" +
                                    "<<<<<<<<<<<<<<<< File Header <<<<<<<<<<<<<<<<\n\n");
                        }
                    }
                } catch (IOException ignored) {
                }
            }
        });

    }

    @Override
    public void init(Context context) {
        // Creates the five per-level builders; until this runs, getLogRecord returns an empty
        // string for every flag.
        stringBuilderV = new StringBuilder();
        stringBuilderD = new StringBuilder();
        stringBuilderI = new StringBuilder();
        stringBuilderW = new StringBuilder();
        stringBuilderE = new StringBuilder();
    }

    @Override
    public void i(String tag, String s) {
        i(tag, s, false);
    }

    @Override
    public void i(String tag, String msg, Throwable tr) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        // In debug builds the message goes to logcat with the tag bracketed, e.g. "[ Teams-Log ]
        // text", and the Throwable's stack is printed with it.
        if (isDebug) {
            Log.i("TeamsLog", "[ " + tag + " ] " + msg, tr);
            saveMsg("I", tag, msg);
        }
        // Unlike the save-flag overload, a Throwable call always reaches the file, in release
        // builds too; only msg is written, not the Throwable.
        write("I", tag, msg);
    }

    @Override
    public void i(String tag, String s, boolean save) {
        if (TextUtils.isEmpty(s)) {
            return;
        }
        if (isDebug) {
            Log.i("TeamsLog", "[ " + tag + " ] " + s);//控制台
            saveMsg("I", tag, s);
        }
        // Without save, the line reaches only logcat and only in debug builds. In release builds
        // an unsaved call produces no output at all.
        if (save) {
            write("I", tag, s);
        }
    }


    /**
     * Like the other two-argument overloads, this passes save as false, so it never writes to
     * file.
     */
    @Override
    public void v(String tag, String s) {
        v(tag, s, false);
    }

    @Override
    public void v(String tag, String s, boolean save) {
        if (TextUtils.isEmpty(s)) {
            return;
        }
        if (isDebug) {
            Log.v("TeamsLog", "[ " + tag + " ] " + s);//控制台
            saveMsg("V", tag, s);
        }
        if (save) {
            write("V", tag, s);
        }
    }

    @Override
    public void v(String tag, String msg, Throwable tr) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        if (isDebug) {
            Log.v("TeamsLog", "[ " + tag + " ] " + msg, tr);
            saveMsg("V", tag, msg);
        }
        write("V", tag, msg);
    }

    @Override
    public void d(String tag, String s) {
        d(tag, s, false);
    }

    @Override
    public void d(String tag, String msg, Throwable tr) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        if (isDebug) {
            Log.d("TeamsLog", "[ " + tag + " ] " + msg, tr);
            saveMsg("D", tag, msg);
        }
        write("D", tag, msg);
    }

    @Override
    public void d(String tag, String s, boolean save) {
        if (TextUtils.isEmpty(s)) {
            return;
        }
        if (isDebug) {
            Log.d("TeamsLog", "[ " + tag + " ] " + s);//控制台
            saveMsg("D", tag, s);
        }
        if (save) {
            write("D", tag, s);
        }
    }

    @Override
    public void e(String tag, String s) {
        e(tag, s, false);
    }

    @Override
    public void e(String tag, String msg, Throwable tr) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        if (isDebug) {
            Log.e("TeamsLog", "[ " + tag + " ] " + msg, tr);
            saveMsg("E", tag, msg);
        }
        write("E", tag, msg);
    }

    @Override
    public void e(String tag, String s, boolean save) {
        if (TextUtils.isEmpty(s)) {
            return;
        }
        if (isDebug) {
            Log.e("TeamsLog", "[ " + tag + " ] " + s);//控制台
            saveMsg("E", tag, s);
        }
        if (save) {
            write("E", tag, s);
        }
    }

    @Override
    public void w(String tag, String s) {
        w(tag, s, false);
    }

    @Override
    public void w(String tag, String s, Throwable tr) {
        if (TextUtils.isEmpty(s)) {
            return;
        }
        if (isDebug) {
            Log.w("TeamsLog", "[ " + tag + " ] " + s, tr);
            saveMsg("W", tag, s);
        }
        write("W", tag, s);
    }

    @Override
    public void w(String tag, String s, boolean save) {
        if (TextUtils.isEmpty(s)) {
            return;
        }
        if (isDebug) {
            Log.w("TeamsLog", "[ " + tag + " ] " + s);//控制台
            saveMsg("W", tag, s);
        }
        if (save) {
            write("W", tag, s);
        }
    }

    @Override
    public void setLogListener(
            String flag,
            LogListener logInterface
    ) {
        this.logLevel = flag;
        this.logInterface = logInterface;
    }

    @Override
    public void removeLogListener() {
        // Stops the timer. A cancelled Timer cannot be scheduled again, and the listener and level
        // set earlier stay in place.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void clearLogRecord() {
        if (stringBuilderV != null) {
            stringBuilderV.delete(0, stringBuilderV.length());
        }
        if (stringBuilderD != null) {
            stringBuilderD.delete(0, stringBuilderD.length());
        }
        if (stringBuilderI != null) {
            stringBuilderI.delete(0, stringBuilderI.length());
        }
        if (stringBuilderW != null) {
            stringBuilderW.delete(0, stringBuilderW.length());
        }
        if (stringBuilderE != null) {
            stringBuilderE.delete(0, stringBuilderE.length());
        }
    }

    @Override
    public String getLogRecord(String flag) {
        // The flags match the letters that the level methods write: V, D, I, W, E.
        if (TextUtils.equals(flag, "V")) {
            if (stringBuilderV != null) {
                return stringBuilderV.toString();
            }
            return "";
        } else if (TextUtils.equals(flag, "D")) {
            if (stringBuilderD != null) {
                return stringBuilderD.toString();
            }
            return "";
        } else if (TextUtils.equals(flag, "I")) {
            if (stringBuilderI != null) {
                return stringBuilderI.toString();
            }
            return "";
        } else if (TextUtils.equals(flag, "W")) {
            if (stringBuilderW != null) {
                return stringBuilderW.toString();
            }
            return "";
        } else if (TextUtils.equals(flag, "E")) {
            if (stringBuilderE != null) {
                return stringBuilderE.toString();
            }
            return "";
        }
        // Any other flag, including null, falls back to the verbose record.
        if (stringBuilderV != null) {
            return stringBuilderV.toString();
        }
        return "";
    }

    @Override
    public void setDebugTerminal(boolean bOpen) {
        mIsOpen = bOpen;
    }

    @Override
    public boolean isDebugTerminal() {
        return mIsOpen;
    }

    private void saveMsg(String flag, String tag, String content) {
    }

    private void write(String flag, String tag, String content) {
        // Example line: "TAG-TeamsAppLog    <yyyy-MM-dd HH:mm:ss>    E    [Teams-Log]    text",
        // with four spaces between fields.
        String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        appendLog(tag, String.format("TAG-TeamsAppLog    %s    %s    [%s]    %s", dateStr, flag, tag, content));
    }

    private void appendLog(String tag, String content) {
        try {
            // A fresh BufferedWriter wraps the shared FileWriter on each call and is flushed at
            // once, so each line reaches the file immediately. If the tag has no writer, building
            // the wrapper throws and the line is dropped silently; I/O errors are dropped the same
            // way.
            BufferedWriter tagWriter = new BufferedWriter(tagMap.get(tag));
            tagWriter.write(content);
            tagWriter.newLine();
            tagWriter.flush();
        } catch (Exception ignored) {
        }
    }

    private void removeLog() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (BaseApplication.application == null) return;
                    File baseFile = BaseApplication.application.getExternalFilesDir(ROOT_DIRECTORY_NAME);
                    if (baseFile == null) {
                        return;
                    }
                    File[] files = baseFile.listFiles();
                    // Top-level entries are day folders, and pruning starts only when there are
                    // more than CACHE_LOG_MAX_COUNT (10) of them.
                    if (files != null && files.length > CACHE_LOG_MAX_COUNT) {
                        // After the newest-first sort, indexes 10 and above hold the oldest
                        // folders. For example, with 12 folders the loop deletes indexes 11 and 10
                        // and keeps ten.
                        orderByDate(files);//按时间降序
                        //移除 10 天以前的数据
                        for (int i = files.length - 1; i >= CACHE_LOG_MAX_COUNT; i--) {
                            File item = files[i];
                            if (item != null && item.exists()) {
                                deleteFile(item);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception while sorting or deleting, such as a NumberFormatException
                    // from a non-numeric name, ends this pass and is reported through
                    // SentryReportUtil.
                    SentryReportUtil.getInstance().reportException(e);
                }
            }
        }).start();
    }

    private void deleteFile(File file) {
        if (file == null || !file.exists()) {
            // Precondition: the file must exist; a null or missing file throws instead of
            // returning.
            throw new RuntimeException("文件删除失败,请检查文件是否存在以及文件路径是否正确");
        }
        File[] files = file.listFiles();
        // Deletes depth first, emptying each subfolder before deleting it, because File.delete
        // cannot remove a non-empty directory.
        for (File item : files) {
            if (item.isDirectory()) {
                deleteFile(item);
            } else {
                item.delete();
            }
        }
        file.delete();
    }

    private void orderByDate(File[] files) throws NumberFormatException {
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File o1, File o2) {
                // Names are parsed as numbers and the larger one sorts first. For example, names
                // 120 and 100 give a diff of 20, so compare returns -1 and 120 precedes 100.
                long diff = Long.parseLong(o1.getName()) - Long.parseLong(o2.getName());
                if (diff > 0) {
                    return -1;
                } else if (diff == 0) {
                    return 0;
                } else {
                    return 1;
                }
            }

            // Arrays.sort calls only compare, so this override does not change the ordering.
            public boolean equals(Object obj) {
                return true;
            }

        });
    }

}
