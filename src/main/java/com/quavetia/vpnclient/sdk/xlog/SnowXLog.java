/*
 * Sets up app-wide logging through the XLog library. Entries go both to Android logcat and to
 * date-named files in a "snowlog" folder, which is pruned to a fixed number of files. A lazily
 * created singleton owns a local broadcast receiver that turns OpenVPN log broadcasts into file
 * entries. Static fields hold the log folder path and the shared file printer so the static write
 * methods can reach them. setLogAddress must run before initXlog to take effect, and initXlog
 * before any writeFileLog call; dealloc removes the receiver and drops the singleton so a later
 * getInstance builds a fresh one.
 */
package com.quavetia.vpnclient.sdk.xlog;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavetia.vpnclient.sdk.appsdk.SnowCloudApplication;
import com.quavetia.vpnclient.sdk.util.STUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import xuenuo.elvishew.xlog.LogConfiguration;
import xuenuo.elvishew.xlog.XLog;
import xuenuo.elvishew.xlog.flattener.ClassicFlattener;
import xuenuo.elvishew.xlog.interceptor.BlacklistTagsFilterInterceptor;
import xuenuo.elvishew.xlog.libcat.LibCat;
import xuenuo.elvishew.xlog.printer.AndroidPrinter;
import xuenuo.elvishew.xlog.printer.Printer;
import xuenuo.elvishew.xlog.printer.file.FilePrinter;
import xuenuo.elvishew.xlog.printer.file.naming.DateFileNameGenerator;
import xuenuo.elvishew.xlog.printer.file.writer.SimpleWriter;

public class SnowXLog {

    /**
     * Unregisters only if initXlog registered the receiver, using the application context it
     * stored, then clears the flag; the static path and file printer are left as they are.
     */
    public void dealloc() {
        if (isRegisterOpenVpnLog && registeredContext != null) {
            LocalBroadcastManager.getInstance(registeredContext).unregisterReceiver(openVpnLogBroadcastReceiver);
            isRegisterOpenVpnLog = false;
        }
        instance = null;
    }

    private SnowXLog() {

    }

    private static volatile SnowXLog instance = null;

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * object, and the lock ensures only one instance is created when threads race.
     */
    public static SnowXLog getInstance() {
        if (instance == null) {
            synchronized (SnowXLog.class) {
                if (instance == null) {
                    instance = new SnowXLog();
                }
            }
        }
        return instance;
    }

    /**
     * Keeps the receiver from being registered twice when initXlog is called more than once.
     */
    private boolean isRegisterOpenVpnLog = false;
    private Context registeredContext;
    /**
     * Number of log files the pruning thread keeps; it is read when that thread runs, so changing
     * it after initXlog only affects later runs.
     */
    public Integer cacheLogNum = 10;
    public static Printer globalFilePrinter;

    /**
     * Listens for local broadcasts with the action "openVpnLogBroadcastReceiver", as registered in
     * initXlog.
     */
    private BroadcastReceiver openVpnLogBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "message" extra is appended straight after the prefix with no separator, and it
            // is written only while the application's debug-log switch is on.
            writeFileLog(SnowXLog.class, "ztna_sdk_ovpn3_log" + intent.getStringExtra("message"), SnowCloudApplication.INSTANCE.isOpenDebugLog);
        }
    };

    /**
     * Runs on a new thread so listing and deleting files does not block the caller of initXlog.
     */
    private void removeLog() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = getLogPath;
                File file = new File(path);
                File[] array = file.listFiles();
                if (array != null) {
                    // For example, with 13 files and cacheLogNum 10, the loop below runs for
                    // indexes 0 to 2 and deletes the first three names in the sorted list.
                    if (array.length > cacheLogNum) {
                        // 有需要删除的数据
                        ArrayList<Long> timeArray = new ArrayList<>();
                        ArrayList<String> nameArray = new ArrayList<>();
                        for (File item : array) {
                            // 文件名转为时间戳用于排序
                            String name = item.getName();
                            // Files are named by DateFileNameGenerator, so each name is parsed as
                            // a date string to get a timestamp to sort on.
                            timeArray.add(STUtils.dateStringToTimestamp(name));
                            nameArray.add(name);
                        }
                        // Returns the names ordered by their timestamps; the names at the front of
                        // this list are the ones deleted.
                        ArrayList<String> temp = STUtils.selectSort(timeArray, nameArray);
                        for (int a = 0; a < temp.size() - cacheLogNum; a++) {
                            // 执行删除
                            File deleteFile = new File(path + "/" + temp.get(a));
                            boolean isSuccess = deleteFile.delete();
                        }
                    }

                    file.exists();
                }
            }
        }).start();
    }

    /**
     * Set only by initXlog, so getLogCachePath returns null before initialisation.
     */
    private static String getLogPath;

    public static String getLogCachePath() {
        return getLogPath;
    }

    /**
     * 写入文件log，仅在开关打开时写入
     **/
    public static void writeFileLog(Class strClass, String message, boolean isOpenDebugStatus) {
        if (isOpenDebugStatus) {
            writeFileLog(strClass, message);
        }
    }

    /**
     * 写入文件log
     **/
    public static void writeFileLog(Class strClass, String message) {
        // Prints only through the file printer, not to logcat, prefixed with the class's simple
        // name; globalFilePrinter is assigned in initXlog, so that must run first.
        XLog.printers(globalFilePrinter).i("snowtech:" + strClass.getSimpleName() + ":" + message);
    }

    public static String logAddress;

    /**
     * 如果需要改地址，那么必须在InitXLog之前调用
     **/
    public static void setLogAddress(String value) {
        logAddress = value;
    }

    /**
     * Diagnostic helper that echoes each line of a file to logcat at verbose level under one tag,
     * or logs that the file is missing or that reading failed.
     */
    public static void checkAndPrintFileContents(String filePath) {
        Log.v("snowtech_check_log", "打印传入的文件地址:" + filePath);
        File file = new File(filePath);
        if (file.exists()) {
            try {
                // 创建 FileInputStream 对象
                try (FileInputStream fis = new FileInputStream(file);
                     // 从 FileInputStream 创建 InputStreamReader
                     InputStreamReader isr = new InputStreamReader(fis);
                     // 然后用 BufferedReader 来高效读取
                     BufferedReader br = new BufferedReader(isr)) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        Log.v("snowtech_check_log", line);
                    }
                }
            } catch (IOException e) {
                Log.v("snowtech_check_log", "捕获异常:" + e);
            }
        } else {
            Log.v("snowtech_check_log", "文件不存在");
        }

    }

    /**
     * 初始化日志记录
     *
     * @param application application
     **/
    public void initXlog(Application application) {
        if (!isRegisterOpenVpnLog) {
            isRegisterOpenVpnLog = true;
            registeredContext = application.getApplicationContext();
            LocalBroadcastManager.getInstance(application.getApplicationContext()).registerReceiver(openVpnLogBroadcastReceiver, new IntentFilter("openVpnLogBroadcastReceiver"));
        }
        // With no custom address, logs go to the external cache, falling back to the internal
        // cache when external storage is unavailable; in every case they go into a "snowlog"
        // subfolder.
        if (logAddress == null) {
            File cacheDir = application.getExternalCacheDir();
            if (cacheDir == null) {
                cacheDir = application.getCacheDir();
            }
            getLogPath = new File(cacheDir.getAbsolutePath(), "snowlog").getPath();
        } else {
            getLogPath = new File(logAddress, "snowlog").getPath();
        }
        // Pruning starts before the new printer is built, so it works on the files already in the
        // folder.
        removeLog();

        // Integer.MIN_VALUE lets every log level through, and the interceptor drops entries tagged
        // with any of the three blacklisted tags.
        LogConfiguration config = new LogConfiguration.Builder()
                .logLevel(Integer.MIN_VALUE)        // 指定日志级别，打印所有级别的日志
                .tag("SNOW-TAG")                    // 指定 TAG
                .addInterceptor(new BlacklistTagsFilterInterceptor("blacklist1", "blacklist2", "blacklist3"))
                .build();

        Printer androidPrinter = new AndroidPrinter();         // 通过 android.util.Log 打印日志的打印器

        FilePrinter filePrinter = new FilePrinter              // 打印日志到文件的打印器
                .Builder(new File(getLogPath).getPath())       // 指定保存日志文件的路径
                .fileNameGenerator(new DateFileNameGenerator())// 指定日志文件名生成器
                .flattener(new ClassicFlattener())             // 指定日志平铺器
                .writer(new SimpleWriter() {
                    // Each new log file starts with a header block describing the device and
                    // Android version.
                    @Override
                    public void onNewFileCreated(File file) {
                        super.onNewFileCreated(file);
                        String header = clfHeader();
                        appendLog(header);// 写入log顶头信息
                    }

                    // 自定义log头部
                    private String clfHeader() {
                        String manufacturer = Build.MANUFACTURER;
                        String model = Build.MODEL;
                        String release = Build.VERSION.RELEASE;
                        int sdkInt = Build.VERSION.SDK_INT;
                        return "\n>>>>>>>>>>>>>>>> File Header >>>>>>>>>>>>>>>>" +
                                "\nDevice Manufacturer: " + manufacturer +
                                "\nDevice Model       : " + model +
                                "\nAndroid Version    : " + release +
                                "\nAndroid SDK        : " + sdkInt +
                                "\n<<<<<<<<<<<<<<<< File Header <<<<<<<<<<<<<<<<\n\n";
                    }
                })
                .build();

        XLog.init(                                 // 初始化 XLog
                config,                                // 指定日志配置
                androidPrinter,                        // 添加打印器
                filePrinter);                          // 添加打印器
        // Stored statically so writeFileLog can print to the file alone, skipping the logcat
        // printer passed to XLog.init.
        globalFilePrinter = filePrinter;
        // 配置并安装LibCat
        LibCat.config(true, filePrinter);
    }


}
