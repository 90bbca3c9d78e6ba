/*
 * Runs a list of baseline items through device checks on a small thread pool and reports each
 * result through a callback. startBaselineCheck hands one runnable to the pool. That runnable
 * walks the list in order, has dealBaseline write a result into each item, calls onItemChecked for
 * it, and calls onCheckFinished after the last item. Results are written into the item objects
 * themselves, so each reported item already carries its result.
 */
package com.quavetia.vpnclient.sdk.baselinesdk;

import android.content.Context;

import com.quavetia.vpnclient.sdk.util.BaselineCheckUtils;
import com.quavetia.vpnclient.sdk.util.Logger;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/***
 * 基线检测线程
 */
public class BaselineCheckThread {
    /**
     * Holds the caller's list reference; dealBaseline writes results into these item objects.
     */
    private final List<BaselineItem> mBaselineItemList;

    /**
     * Two core threads, up to four, extra idle threads end after 2 seconds, and the queue holds 6
     * tasks; each start submits a single task.
     */
    private final ExecutorService mExecutorService = new ThreadPoolExecutor(2,4
            ,2,TimeUnit.SECONDS,new ArrayBlockingQueue<>(6));
    public BaselineCheckThread(List<BaselineItem> baselineItemList) {
        this.mBaselineItemList = baselineItemList;
    }

    /**
     * Returns at once; all callbacks later run on a pool thread, not on the caller's thread.
     */
    public void startBaselineCheck(Context context,String take_id, BaselineCheckCallback callback) throws ExecutionException, InterruptedException {
        baselineCheckRunnable(context,take_id,callback);
    }
    private void baselineCheckRunnable(Context context,String task_id, BaselineCheckCallback callback){

        Runnable runnable = ()-> {
            mBaselineItemList.forEach(item->{
                dealBaseline(context,item);
                if(callback!=null){
                    callback.onItemChecked(task_id,item);
                }

            });
            if(callback!=null){
                callback.onCheckFinished(task_id);
            }

        };
        mExecutorService.execute(runnable);
    }


    public void dealBaseline(Context context,BaselineItem baselineItem) {
        // An item whose rule id matches no case keeps whatever result it already had.
        switch (baselineItem.getRule_id()) {
            case "012040001":
                // 移动应用中是否使用自签的根证书
                boolean hasTrustedCredentials = BaselineCheckUtils.hasTrustedCredentials(context);
                Logger.e("hasTrustedCredentials  "+hasTrustedCredentials);
                // Boolean checks are inverted: the item's result is true when the check returns
                // false.
                baselineItem.setResult(!hasTrustedCredentials);
                break;
            case "012040002":
                boolean isroot = BaselineCheckUtils.hasRootPrivilege();
                Logger.e("isroot  "+isroot);
                baselineItem.setResult(!isroot);
                break;
            case "012040003":
                boolean isOpenDevelopmentSetting = BaselineCheckUtils.isOpenDevelopmentSetting(context);
                Logger.e("isOpenDevelopmentSetting  "+isOpenDevelopmentSetting);
                baselineItem.setResult(!isOpenDevelopmentSetting);
                break;
            case "012040004":
                boolean isUSBDebugSetting = BaselineCheckUtils.isUSBDebugSetting(context);
                Logger.e("isUSBDebugSetting  "+isUSBDebugSetting);
                baselineItem.setResult(!isUSBDebugSetting);
                break;

            case "012040005":
                int LockScreenPwd = BaselineCheckUtils.getLockScreenPwd(context);
                Logger.e("lockScreenPwd  "+LockScreenPwd);
                // True for any nonzero value; for example 1 gives true here but false under
                // 012040006, which accepts only exactly 2.
                baselineItem.setResult(LockScreenPwd!=0);
                break;
            case "012040006":
                int LockScreenPwd2 = BaselineCheckUtils.getLockScreenPwd(context);
                Logger.e("lockScreenPwd2  "+LockScreenPwd2);
                baselineItem.setResult(LockScreenPwd2==2);
                break;

            case "012040007":
                boolean wifiSafe = BaselineCheckUtils.isWifiSafe(context);
                Logger.e("wifiSafe  "+wifiSafe);
                baselineItem.setResult(!wifiSafe);
                break;
            case "012040008":
                boolean isWifiProxy = BaselineCheckUtils.isWifiProxy(context);
                Logger.e("isWifiProxy  "+isWifiProxy);
                baselineItem.setResult(!isWifiProxy);
                break;
            case "012040009":
                boolean wifiByWEP = BaselineCheckUtils.isWifiByWEP(context);
                Logger.e("wifiSafe2  "+wifiByWEP);
                baselineItem.setResult(!wifiByWEP);
                break;

        }
    }

    /**
     * Work already queued still runs, but any later start on this instance is rejected by the
     * pool.
     */
    public void stopBaselineThread() {
        mExecutorService.shutdown();
    }

}
