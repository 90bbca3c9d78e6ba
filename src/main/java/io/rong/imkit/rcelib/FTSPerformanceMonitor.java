/*
 * Singleton that, once the FTS helper reports it is initialised, logs device memory and this
 * process's memory every second on a Timer thread. getCPULoad samples the aggregate CPU counters
 * in /proc/stat and keeps the previous sample in fields, so its result depends on the call before
 * it; the timer task does not call it. cancleTask cancels the timer and drops it, and a later
 * startMonitor builds a new one. Calling startMonitor twice without a cancel in between schedules
 * two tasks, which doubles the logging.
 */
package io.rong.imkit.rcelib;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.util.Log;

import cn.rongcloud.BaseApplication;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Timer;
import java.util.TimerTask;

public class FTSPerformanceMonitor {
    /**
     * A single Timer thread runs every task. cancleTask discards it, and the next startMonitor
     * creates a new one.
     */
    Timer timer = new Timer();
    private static final String TAG = "FTSPerformanceMonitor";
    // 用来记录上次采样的数据
    private long lastTotalTime = 0;
    /**
     * lastTotalTime and lastIdleTime form one sample, and a lastTotalTime of 0 means no baseline
     * has been taken yet.
     */
    private long lastIdleTime = 0;
    /**
     * Private constructor, so getInstance is the only way to reach the monitor.
     */
    private FTSPerformanceMonitor() {

    }

    /**
     * Does nothing while the FTS helper is uninitialised; otherwise it schedules a task with no
     * initial delay and a period of 1000 ms.
     */
    public void startMonitor() {
        if (FTSManagerHelper.Companion.getInstance().isInitialized()) {
            if (timer == null) {
                timer = new Timer();
            }
            timer.schedule(new MyTimerTask(), 0, 1000);
        }
    }

    public static FTSPerformanceMonitor getInstance() {
        return FTSPerformanceMonitorUtilHelper.INSTANCE;
    }

    private static class FTSPerformanceMonitorUtilHelper {
        static final FTSPerformanceMonitor INSTANCE = new FTSPerformanceMonitor();
    }

    class MyTimerTask extends TimerTask {

        public MyTimerTask() {

        }

        @Override
        public void run() {
            // Runs on the timer thread, logging device-wide memory first and then this process's
            // breakdown.
            getMemoryInfo();
            logMyMemory();
        }
    }

    /**
     * Read from BaseApplication.application when the instance is created, so that field must be
     * set before the first getInstance call, or the memory methods fail on a null context.
     */
    private final Context context = BaseApplication.application;

    public void getMemoryInfo() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        // Bytes are converted to MB by integer division, so for example 3,221,225,472 bytes logs
        // as 3072 MB and any remainder is dropped.
        Log.d("Memory", "FTS alignmentMessageFTS监测内存Total: " + memoryInfo.totalMem / (1024 * 1024) + " MB");
        Log.d("Memory", "FTS alignmentMessageFTS监测内存Avail: " + memoryInfo.availMem / (1024 * 1024) + " MB");
        Log.d("Memory", "FTS alignmentMessageFTS监测内存Low memory: " + memoryInfo.lowMemory);
    }

    public void logMyMemory() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int mPid = android.os.Process.myPid();

        Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(new int[]{mPid});
        // A null or empty result logs a warning and skips the breakdown.
        if (memoryInfoArray == null || memoryInfoArray.length <= 0) {
            Log.w(TAG, "Failed to get memory info.");
            return;
        }

        Debug.MemoryInfo myMemoryInfo = memoryInfoArray[0];
        // The PSS figures are in kilobytes, so dividing by 1024.0 gives MB to two decimals; for
        // example, 204800 kB logs as 200.00 MB.
        long totalPss = myMemoryInfo.getTotalPss();
        long dalvikPss = myMemoryInfo.dalvikPss;
        long nativePss = myMemoryInfo.nativePss;
        long otherPss = myMemoryInfo.otherPss;

        Log.d(TAG, "FTS mPid: " + mPid);
        Log.d(TAG, "FTS Total PSS: " + String.format("%.2f MB", totalPss / 1024.0));
        Log.d(TAG, "FTS Java Heap (Dalvik): " + String.format("%.2f MB", dalvikPss / 1024.0));
        Log.d(TAG, "FTS Native Heap: " + String.format("%.2f MB", nativePss / 1024.0));
        Log.d(TAG, "FTS Other: " + String.format("%.2f MB", otherPss / 1024.0));
        Log.d(TAG, "Total Memory: " + String.format("%.2f MB", totalPss / 1024.0));
    }


    /**
     * Example: with a stored total of 10000 and idle of 8000, and a new total of 10200 and idle of
     * 8150, the deltas are 200 and 150, giving a load of (200 - 150) / 200 * 100 = 25%. The first
     * call only stores the baseline and returns 0.
     */
    public float getCPULoad() {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"));
            String line = reader.readLine();
            reader.close();

            if (line != null && line.startsWith("cpu ")) {
                // Fields are split on runs of whitespace, so the double space after "cpu" in the
                // aggregate line still leaves the user time at index 1.
                String[] toks = line.split("\\s+");

                // 获取各个状态的时间
                long user = Long.parseLong(toks[1]);    // 用户态
                long nice = Long.parseLong(toks[2]);    // nice值用户态
                long system = Long.parseLong(toks[3]);  // 内核态
                long idle = Long.parseLong(toks[4]);    // 空闲
                long iowait = Long.parseLong(toks[5]);  // 等待I/O

                // 计算当前总的CPU时间
                long totalTime = user + nice + system + idle + iowait;
                long idleTime = idle + iowait;

                if (lastTotalTime == 0) {
                    lastTotalTime = totalTime;
                    lastIdleTime = idleTime;
                    return 0.0f; // 初次采样时CPU负载为0
                }

                long totalDelta = totalTime - lastTotalTime;
                long idleDelta = idleTime - lastIdleTime;

                lastTotalTime = totalTime;
                lastIdleTime = idleTime;

                // A delta of zero or less, such as two reads with unchanged counters, returns 0
                // and avoids dividing by zero.
                if (totalDelta <= 0) {
                    return 0.0f;
                }
                return (float) (totalDelta - idleDelta) / totalDelta * 100; // 返回CPU负载百分比
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0.0f; // 默认返回0
    }


    /**
     * Cancels every task scheduled on the timer and nulls the field, so the next startMonitor
     * creates a new Timer; a second call does nothing.
     */
    public void cancleTask() {
        if (timer != null){
            Log.d("1213","FTS alignmentMessageFTS消息同步 取消监测 ");
            timer.cancel();
            timer = null;
        }
    }
}
