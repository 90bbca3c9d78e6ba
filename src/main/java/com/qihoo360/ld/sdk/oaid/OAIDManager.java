/*
 * Obtains an OAID and passes it to the caller's callback, blocking the calling thread for at most
 * timeoutMillis. getOAID picks a provider from the manufacturer type, runs it on ioExecutor and
 * waits on that task's Future. getHonorOAID runs two lookups side by side on cachedExecutor, one
 * through the shared HonorOaidService and one through a HonorSdkOaidProvider. It joins them with a
 * two-count latch and reports both results in a single call. Results go through wrapped callbacks,
 * but exceptions caught in the waiting code go to the raw callback; the timeout and log flag are
 * static settings read on each call.
 */
package com.qihoo360.ld.sdk.oaid;

import android.content.Context;

import com.qihoo360.ld.sdk.oaid.core.AsyncHonorCallback;
import com.qihoo360.ld.sdk.oaid.core.AsyncOaidCallback;
import com.qihoo360.ld.sdk.oaid.core.OaidException;
import com.qihoo360.ld.sdk.oaid.core.OaidProviderFactory;
import com.qihoo360.ld.sdk.oaid.core.OaidResultListener;
import com.qihoo360.ld.sdk.oaid.util.ManufacturerUtils;
import com.qihoo360.ld.sdk.oaid.util.OaidLogger;
import com.qihoo360.ld.sdk.oaid.util.OaidTask;
import com.qihoo360.ld.sdk.oaid.util.ThreadFactories;
import com.qihoo360.ld.sdk.oaid.provider.HonorOaidService;
import com.qihoo360.ld.sdk.oaid.provider.honor.HonorSdkOaidProvider;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * OAID获取入口，getOAID使用单线程池，getHonorOAID使用不限数量的线程池。
 */
public class OAIDManager {

    private static String logTag = "OAIDManager";

    /**
     * Wait limit in milliseconds for both getters, read when each call starts waiting; setTimeout
     * only accepts positive values, so it stays above zero.
     */
    private static long timeoutMillis = 3000;

    private static final int MAX_THREADS = 1;

    /**
     * Shared by both pools with different units: 60 milliseconds of idle life for the ioExecutor
     * thread, 60 seconds for cachedExecutor threads.
     */
    private static final long KEEP_ALIVE_TIME = 60L;

    /**
     * Zero core threads, one maximum thread and a queue with no set bound mean getOAID tasks run
     * one after another on at most one thread; a task stuck in a provider delays every later
     * getOAID task, which can then time out while still queued.
     */
    private static final ExecutorService ioExecutor = new ThreadPoolExecutor(0, MAX_THREADS, KEEP_ALIVE_TIME,
            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactories.NamedThreadFactory());

    /**
     * A SynchronousQueue holds no tasks, so each submit reuses an idle thread or starts a new one,
     * letting the two getHonorOAID lookups run at the same time.
     */
    private static final ExecutorService cachedExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
            KEEP_ALIVE_TIME, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
            new ThreadFactories.NamedThreadFactory());

    /**
     * Built on the first getHonorOAID call from that call's context and reused afterwards, so
     * later contexts are not used; both lookup tasks read it, and the second may store a
     * HonorSdkOaidProvider in its honorSdkProvider field.
     */
    private static HonorOaidService honorOaidService;

    /**
     * 通过OAIDManager.setTimeout() 进行设置超时时间，默认3秒
     * 
     * @param context   context
     * @param callback 返回OAID回调对象
     */
    public static void getOAID(final Context context, OAIDInfoCallback callback) {
        // Results from the task, from the task's onError and from the timeout branch all go
        // through this wrapper, which is given ioExecutor along with the caller's callback.
        final OAIDInfoCallback wrappedCallback = new AsyncOaidCallback(callback, ioExecutor);
        final Future<?> future = ioExecutor.submit(new OaidTask() {
            @Override
            public void execute() throws IOException {
                // The manufacturer type decides, through OaidProviderFactory.create, which
                // provider is asked; its listener maps success to onOAIDGetComplete(true, oaid)
                // and passes any provider error code on unchanged.
                String manufacturerType = ManufacturerUtils.getManufacturerType();
                OaidLogger.log(logTag, "manufacturerType ==> " + manufacturerType);
                // 创建相应的Provider
                OaidProviderFactory.create(context, manufacturerType).getOaid(new OaidResultListener() {
                    @Override
                    public void onSuccess(String oaid) {
                        wrappedCallback.onOAIDGetComplete(true, oaid);
                    }

                    @Override
                    public void onError(int errCode, Exception e) {
                        wrappedCallback.onOAIDGetError(false, errCode, e);
                    }
                });
            }

            @Override
            public void onError(Throwable e) {
                // Reports a Throwable given to this task as code 101, keeping only its message in
                // a new OaidException, after OaidTask's own handling runs.
                super.onError(e);
                OaidLogger.logError(logTag, "getOAID", e);
                wrappedCallback.onOAIDGetError(false, 101, new OaidException(e.getMessage()));
            }
        });
        try {
            // Blocks the caller for up to timeoutMillis, 3000 ms by default. This only waits for
            // execute to return: if the provider answers its listener later, the result still
            // arrives through the wrapper. A timeout does not cancel the task, so it may still
            // report after the 104 error.
            future.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException | InterruptedException e) {
            // Interruption, or a failure surfaced by the Future, goes to the unwrapped callback
            // with code 101.
            callback.onOAIDGetError(false, 101, e);
        } catch (TimeoutException e) {
            OaidLogger.log(logTag, "getOAID timeout e " + e);
            // Code 104 marks a timeout and is reported through the wrapper, like task results.
            wrappedCallback.onOAIDGetError(false, 104, new OaidException("getOAID timeout"));
        }
    }

    /**
     * 此方法获取HONOR OAID <br/>
     * 通过OAIDManager.setTimeout() 进行设置超时时间，默认3秒
     *
     * @param context context对象
     * @param callback 返回honor OAID回调对象
     */
    public static void getHonorOAID(final Context context, final HonorOAIDInfoCallback callback) {
        OaidLogger.log(logTag, "getHonorOAID");
        // Every report on this path uses this wrapper built over cachedExecutor, except the catch
        // block below, which calls the raw callback.
        final HonorOAIDInfoCallback wrappedCallback = new AsyncHonorCallback(callback, cachedExecutor);
        // Other devices fail at once with code 102, and no task is submitted.
        if (!ManufacturerUtils.isHonorDevice()) {
            wrappedCallback.onOAIDGetError(false, 102, new Exception("不是honor设备"));
            return;
        }
        // One count per lookup task. A task counts down when it finds its source unsupported, or
        // when its listener gets a result or an error. await returns early once both counts are
        // gone.
        final CountDownLatch countDownLatch = new CountDownLatch(2);
        try {
            // Single-element arrays serve as result holders the anonymous tasks and listeners can
            // write, since captured locals must be effectively final; their defaults, false and
            // null, are reported for a lookup that fails or does not finish in time.
            final boolean[] isSupported = {false};
            final String[] oaid = {null};
            final boolean[] isHonorSdkSupported = {false};
            final String[] honorOaid = {null};
            if (honorOaidService == null) {
                honorOaidService = new HonorOaidService(context);
            }
            // First lookup: asks the shared HonorOaidService directly and fills isSupported and
            // oaid.
            cachedExecutor.submit(new OaidTask() {
                @Override
                public void execute() throws IOException {
                    if (!honorOaidService.isSupported()) {
                        OaidLogger.log(logTag, "getOAID isSupported is false");
                        isSupported[0] = false;
                        countDownLatch.countDown();
                        return;
                    }
                    honorOaidService.getOaid(new OaidResultListener() {
                        @Override
                        public void onSuccess(String s) {
                            isSupported[0] = true;
                            oaid[0] = s;
                            countDownLatch.countDown();
                        }

                        @Override
                        public void onError(int errCode, Exception e) {
                            // An error only logs and counts down, so isSupported stays false and
                            // oaid stays null.
                            OaidLogger.logWarning(logTag, "getOAID error errorCode: " + errCode + " e: " + e);
                            countDownLatch.countDown();
                        }
                    });
                }
            });
            // Second lookup: goes through a HonorSdkOaidProvider, fills isHonorSdkSupported and
            // honorOaid, and reads and may set fields of the shared service.
            cachedExecutor.submit(new OaidTask() {
                @Override
                public void execute() throws Throwable {
                    HonorOaidService service = honorOaidService;
                    boolean honorSdkSupported;
                    // 已设置的Provider是Honor SDK Provider时直接使用，否则使用单独创建的实例
                    if (service.provider != null && service.provider instanceof HonorSdkOaidProvider) {
                        honorSdkSupported = service.provider.isSupported(service.context);
                    } else {
                        // The separately created provider is cached on the service, so the fetch
                        // below and later calls reuse it instead of building another.
                        if (service.honorSdkProvider == null) {
                            service.honorSdkProvider = new HonorSdkOaidProvider();
                        }
                        honorSdkSupported = service.honorSdkProvider.isSupported(service.context);
                    }
                    if (!honorSdkSupported) {
                        OaidLogger.log(logTag, "getOAID isHonorSDKSupported is false");
                        isHonorSdkSupported[0] = false;
                        countDownLatch.countDown();
                        return;
                    }
                    // The fetch repeats the provider choice: the service's provider when it is a
                    // HonorSdkOaidProvider, otherwise honorSdkProvider, which the check above
                    // creates when needed.
                    HonorOaidService honorService = honorOaidService;
                    OaidResultListener listener = new OaidResultListener() {
                        @Override
                        public void onSuccess(String s) {
                            isHonorSdkSupported[0] = true;
                            honorOaid[0] = s;
                            countDownLatch.countDown();
                        }

                        @Override
                        public void onError(int errCode, Exception e) {
                            OaidLogger.logWarning(logTag, "getOAIDFromHonorSDK error errorCode: " + errCode + " e: " + e);
                            countDownLatch.countDown();
                        }
                    };
                    // Returning here skips the count down, so this task's count stays and the
                    // await below waits the full timeout, then reports false and null for this
                    // lookup.
                    if (honorService.context == null) {
                        OaidLogger.logWarning(honorService.logTag, " context or getter is null");
                        return;
                    }
                    if (honorService.provider != null && honorService.provider instanceof HonorSdkOaidProvider) {
                        honorService.provider.getOaid(listener);
                        return;
                    }
                    if (honorService.honorSdkProvider == null) {
                        honorService.honorSdkProvider = new HonorSdkOaidProvider();
                    }
                    honorService.honorSdkProvider.getOaid(listener);
                }
            });

            // The boolean from await is ignored, so on timeout the holders are reported as they
            // stand. Example: the first lookup succeeds with value a and the second finds the SDK
            // unsupported; the latch goes from 2 to 0 and the call reports (true, a, false, null)
            // before the timeout.
            countDownLatch.await(timeoutMillis, TimeUnit.MILLISECONDS);
            wrappedCallback.onOAIDGetComplete(isSupported[0], oaid[0], isHonorSdkSupported[0], honorOaid[0]);
        } catch (Exception e) {
            // InterruptedException from await, or any exception while building the service or
            // submitting a task, goes straight to the caller's callback with code 101, bypassing
            // the wrapper.
            callback.onOAIDGetError(false, 101, e);
        }
    }

    /**
     * 设置是否输出日志辅助排查问题
     * 
     * @param logEnable 是否允许日志
     */
    public static void setLogEnable(boolean logEnable) {
        // A static flag on OaidLogger, so it affects logging for every later call.
        OaidLogger.enabled = logEnable;
    }

    /**
     * 设置超时时间，不设置3000毫秒，传入小于等于0不生效
     * 
     * @param timeout 毫秒时长
     */
    public static void setTimeout(long timeout) {
        // Example: setTimeout(500) makes both getters wait at most 500 ms on their next calls; 0
        // or a negative value only logs a warning and keeps the previous limit.
        if (timeout > 0) {
            OAIDManager.timeoutMillis = timeout;
        } else {
            OaidLogger.logWarning(logTag, "timeout must > 0");
        }
    }

}
