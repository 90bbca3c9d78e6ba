/*
 * Reports errors, crashes and aggregated diagnostics to Sentry through one process-wide instance.
 * init must run before any report: it configures the SDK from the current server address and a
 * stored performance flag. It also installs a log filter that drops any log lacking a non-blank
 * log.ns attribute, and a send hook that stamps the cached user and adds recent fatal logcat lines
 * to SIGABRT events. Direct reports become Sentry events or messages at once. Network failures and
 * read-receipt results are counted under locks, then flushed as Sentry logs by main-looper timers
 * after a fixed window.
 */
package cn.rongcloud.sentry;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.cache.TeamsShareDataManager;
import cn.rongcloud.common.R;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.util.SPUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.common.util.log.SentryLog;

import com.google.gson.Gson;

import io.sentry.Hint;
import io.sentry.SamplingContext;
import io.sentry.Sentry;
import io.sentry.SentryAttribute;
import io.sentry.SentryAttributes;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.SentryLogEvent;
import io.sentry.SentryLogEventAttributeValue;
import io.sentry.SentryLogLevel;
import io.sentry.SentryOptions;
import io.sentry.android.core.SentryAndroid;
import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.logger.SentryLogParameters;
import io.sentry.protocol.Message;
import io.sentry.protocol.SentryException;
import io.sentry.protocol.SentryStackFrame;
import io.sentry.protocol.SentryStackTrace;
import io.sentry.protocol.User;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SentryReportUtil {

    public static String SHARED_PREFERENCE_PERFORMANCE = "SENTRY_PERFORMANCE";
    public static String KEY_PERFORMANCE = "KEY_PERFORMANCE";

    /**
     * True from the first network failure of a window until flushNetworkErrors starts, so one
     * window has only one delayed flush posted; guarded by networkErrorReportLock.
     */
    private boolean networkErrorFlushScheduled;
    /**
     * Created lazily under the lock on the first network failure; it posts to the main looper, so
     * flushes run on the main thread.
     */
    private Handler networkErrorReportHandler;
    private final Object networkErrorReportLock = new Object();
    /**
     * Pending network-failure counts for the current window, keyed by redacted path plus code;
     * guarded by networkErrorReportLock and emptied on each flush.
     */
    private final Map<String, NetworkErrorReportBatch> networkErrorBatches = new HashMap<>();
    /**
     * At most this many path/code pairs are logged per window, highest counts first; the rest are
     * summed into one "other" entry.
     */
    private static final int NETWORK_ERROR_REPORT_MAX_KEYS = 8;
    private static final long NETWORK_ERROR_REPORT_WINDOW_MS = 10_000L;

    private static final long READ_STATUS_REPORT_WINDOW_MS = 5_000L;
    private Handler readStatusReportHandler;
    private final Object readStatusReportLock = new Object();
    /**
     * Success and failure batches are kept apart, each with its own timer; a null field means no
     * window is open for that outcome.
     */
    private ReadStatusReportBatch readStatusSuccessBatch;
    private ReadStatusReportBatch readStatusFailBatch;

    /**
     * The instance is built when the holder class is first loaded, which the JVM does once, so
     * every caller shares the same batches and locks.
     */
    public static SentryReportUtil getInstance() {
        return Instance.sIns;
    }

    /**
     * Must be called once before any report method, because every report goes through the static
     * Sentry API configured here.
     */
    public void init() {
        SentryAndroid.init(
                BaseApplication.getContext(),
                new SentryLog(),
                new Sentry.OptionsConfiguration<SentryAndroidOptions>() {
                    @Override
                    public void configure(SentryAndroidOptions options) {
                        // Debug mode and the DSN both come from the server address that is current
                        // at init time; a later address change is not picked up without
                        // re-initialising.
                        options.setDebug(
                                ServerAddressManager.getInstance()
                                        .getServerAddress()
                                        .isDebug());
                        options.setDsn(
                                ServerAddressManager.getInstance()
                                        .getServerAddress()
                                        .getSentryDsn());
                        // Set session timeout to 5s.
                        options.setSessionTrackingIntervalMillis(5000);
                        // Keeps only the last 10 breadcrumbs per event, while the automatic
                        // breadcrumb sources are all switched on.
                        options.setMaxBreadcrumbs(10);
                        options.enableAllAutoBreadcrumbs(true);
                        // Only about 60% of error events are sent; the SDK samples each one
                        // independently.
                        options.setSampleRate(0.6D);

                        // 性能开关优先读取 MMKV，旧版 SharedPreferences 中的值迁移过去
                        boolean bClosePerformance;
                        if (SPUtil.isContainKeyForMMKV(KEY_PERFORMANCE, 3)) {
                            // The MMKV value wins once present; the legacy SharedPreferences store
                            // is read only when the key is absent there.
                            bClosePerformance = TeamsShareDataManager.getInstance().getBoolean(KEY_PERFORMANCE, false, 3);
                        } else {
                            SharedPreferences sharedPreferences =
                                    BaseApplication.getContext()
                                            .getSharedPreferences(
                                                    SHARED_PREFERENCE_PERFORMANCE, Context.MODE_PRIVATE);
                            bClosePerformance = sharedPreferences.getBoolean(KEY_PERFORMANCE, false);
                            // Copies the legacy value into the shared store, so on the next init
                            // the first branch is taken.
                            TeamsShareDataManager.getInstance().put(KEY_PERFORMANCE, bClosePerformance, 3);
                        }
                        SLog.i("SentryReportUtil","ClosePerformance", ": " + bClosePerformance);
                        // Debug builds get full request bodies, screenshots and ANR reports
                        // regardless of the stored flag. In other builds, the flag switches ANR
                        // capture, thread dumps, historical ANRs and the newer performance mode on
                        // or off. The same flag moves the trace sample rate between 1.0 and 0.1.
                        if (ServerAddressManager.getInstance().getServerAddress().isDebug()) {
                            options.setEnvironment("DEBUG");
                            options.setAnrReportInDebug(true);
                            options.setMaxRequestBodySize(
                                    SentryOptions.RequestSize.ALWAYS);
                            options.setAttachScreenshot(true);
                        } else {
                            options.setMaxRequestBodySize(
                                    SentryOptions.RequestSize.MEDIUM);
                            options.setAnrEnabled(bClosePerformance);
                            options.setTracesSampleRate(bClosePerformance ? 1.0D : 0.1D);
                            options.setAttachAnrThreadDump(bClosePerformance);
                            options.setReportHistoricalAnrs(bClosePerformance);
                            options.setEnablePerformanceV2(bClosePerformance);
                        }

                        // The sampler returns null for every transaction and so gives no
                        // per-transaction rate of its own.
                        options.setTracesSampler(
                                new SentryOptions.TracesSamplerCallback() {
                                    @Override
                                    public Double sample(SamplingContext samplingContext) {
                                        return null;
                                    }
                                });

                        options.setEnableUncaughtExceptionHandler(true);
                        options.getLogs().setEnabled(true);
                        // Only logs that carry a non-blank log.ns attribute are sent. The network
                        // and read-status logs below set it to "api" and "im", and any other log
                        // event is dropped here.
                        options.getLogs()
                                .setBeforeSend(
                                        new SentryOptions.Logs.BeforeSendLogCallback() {
                                            @Override
                                            public SentryLogEvent execute(SentryLogEvent event) {
                                                Map<String, SentryLogEventAttributeValue> attrs = event.getAttributes();
                                                // A log with no attribute map cannot carry log.ns
                                                // and is dropped.
                                                if (attrs == null) return null;
                                                SentryLogEventAttributeValue ns = attrs.get("log.ns");
                                                if (ns == null || ns.getValue() == null ||
                                                        TextUtils.isEmpty(String.valueOf(ns.getValue()).trim())) {
                                                    return null;
                                                }
                                                return event;
                                            }
                                        });
                        options.setBeforeSend(
                                new SentryOptions.BeforeSendCallback() {
                                    @Override
                                    public SentryEvent execute(SentryEvent event, Hint hint) {
                                        // The user is rebuilt from the cache on every event, so a
                                        // login or account switch after init is still reflected.
                                        event.setUser(getCurUser());
                                        attachNativeAbortLog(event);
                                        return event;
                                    }
                                });

                        android.util.Log.d("Sentry", "init: Sentry ");
                    }
                });
    }

    /**
     * Caps the logcat text attached to a native abort; the tail is kept because the last fatal
     * lines are nearest the abort.
     */
    private static final int NATIVE_ABORT_LOG_MAX_CHARS = 4000;

    /**
     * Adds the fatal logcat lines only to events whose exception list contains a SIGABRT entry.
     * The extra is set to "empty" when nothing could be read, so its absence and an empty read can
     * be told apart.
     */
    private static void attachNativeAbortLog(SentryEvent event) {
        if (!isNativeAbort(event)) {
            return;
        }
        String logcat = readNativeAbortLog();
        event.setExtra("art_abort_log", TextUtils.isEmpty(logcat) ? "empty" : logcat);
    }

    /**
     * A null exception list, as on plain message events, counts as not an abort.
     */
    private static boolean isNativeAbort(SentryEvent event) {
        List<SentryException> exceptions = event.getExceptions();
        if (exceptions == null) {
            return false;
        }
        for (SentryException exception : exceptions) {
            if ("SIGABRT".equals(exception.getType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs logcat in dump mode (-d) over the last 80 lines. The filter keeps only fatal-level
     * lines from the art, libc and DEBUG tags, and *:S silences every other tag.
     */
    private static String readNativeAbortLog() {
        Process process = null;
        try {
            process = new ProcessBuilder(
                    "/system/bin/logcat",
                    "-d",
                    "-t",
                    "80",
                    "-v",
                    "brief",
                    "art:F",
                    "libc:F",
                    "DEBUG:F",
                    "*:S"
            ).redirectErrorStream(true).start();
            Process logcat = process;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Output is drained on a separate thread so that a blocked read cannot stall event
            // sending past the timeouts below.
            java.lang.Thread thread = new java.lang.Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputStream input = logcat.getInputStream();
                        byte[] buffer = new byte[1024];
                        // Stops after roughly 16 KiB; the check runs before each read, so the
                        // buffer can exceed this by up to one 1024-byte chunk.
                        while (output.size() < 16 * 1024) {
                            int read = input.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            output.write(buffer, 0, read);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }, "sentry-art-log");
            thread.start();
            // Waits at most one second for the reader, then kills logcat so its stream closes. The
            // second short join then lets the reader drain what was already written.
            thread.join(1000L);
            process.destroy();
            thread.join(200L);
            String log = new String(output.toByteArray(), StandardCharsets.UTF_8).trim();
            if (log.length() > NATIVE_ABORT_LOG_MAX_CHARS) {
                // Keeps the last 4000 characters; for example, a 5000-character log loses its
                // first 1000.
                log = log.substring(log.length() - NATIVE_ABORT_LOG_MAX_CHARS);
            }
            return log;
        } catch (Exception ignored) {
            // Any failure to start or read logcat yields an empty string, which the caller records
            // as "empty".
            return "";
        } finally {
            if (process != null) {
                // Destroys the process on every path, including when an exception skipped the
                // earlier destroy.
                process.destroy();
            }
        }
    }

    /**
     * Id, domain account (stored as the email field) and name are read from CacheManager at call
     * time.
     */
    private User getCurUser() {
        User user = new User();
        user.setId(CacheManager.getInstance().getUserId());
        user.setEmail(CacheManager.getInstance().getCacheGetWayDomainAccount());
        user.setUsername(CacheManager.getInstance().getUserName());
        return user;
    }

    /**
     * Sends only the exception message and the calling thread id, with no type or stack trace; a
     * null message gives a null value.
     */
    public void reportException(Exception e) {
        List<SentryException> sentryExceptions = new ArrayList<>();
        String name = e.getMessage();
        SentryException sentryException = new SentryException();
        sentryException.setThreadId(Thread.currentThread().getId());
        sentryException.setValue(name);
        sentryExceptions.add(sentryException);
        SentryEvent event = new SentryEvent();
        event.setLevel(SentryLevel.ERROR);
        event.setExceptions(sentryExceptions);
        Sentry.captureEvent(event);
    }

    /**
     * Builds one Sentry exception per link in the cause chain, outermost first, and sends it as a
     * FATAL event.
     */
    public void reportUncaughtException(Thread thread, Throwable throwable) {
        if (throwable == null) {
            return;
        }

        try {
            List<SentryException> sentryExceptions = new ArrayList<>();
            // The identity set stops the walk when a cause chain loops back to a throwable already
            // seen. The depth limit caps it at 10 entries, even for long, non-cyclic chains.
            Set<Throwable> visitedThrowables =
                    Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
            final int maxThrowableDepth = 10;
            int count = 0;
            Throwable current = throwable;
            while (current != null
                    && count < maxThrowableDepth
                    && visitedThrowables.add(current)) {
                SentryException sentryException = new SentryException();
                sentryException.setType(current.getClass().getName());
                sentryException.setValue(current.getMessage());
                // The crashing thread may be null; then no thread id is set on any entry.
                if (thread != null) {
                    sentryException.setThreadId(thread.getId());
                }
                StackTraceElement[] stackTrace = current.getStackTrace();
                if (stackTrace != null && stackTrace.length > 0) {
                    sentryException.setStacktrace(getSentryStackTrace(stackTrace));
                }
                sentryExceptions.add(sentryException);
                current = current.getCause();
                count++;
            }
            SentryEvent event = new SentryEvent();
            event.setLevel(SentryLevel.FATAL);
            event.setExceptions(sentryExceptions);
            Sentry.captureEvent(event);
            // Blocks up to two seconds so the event can leave before the crashing process exits.
            Sentry.flush(2000L);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Java lists the innermost frame first, while Sentry expects the outermost caller first, so
     * the array is copied in reverse.
     */
    private SentryStackTrace getSentryStackTrace(StackTraceElement[] stackTraceElements) {
        List<SentryStackFrame> stackFrames = new ArrayList<>();
        for (int i = stackTraceElements.length - 1; i >= 0; i--) {
            StackTraceElement element = stackTraceElements[i];
            SentryStackFrame frame = new SentryStackFrame();
            frame.setFilename(element.getFileName());
            frame.setFunction(element.getMethodName());
            frame.setModule(element.getClassName());
            // Non-positive line numbers, such as native or unknown frames, are sent as no line
            // rather than as 0 or a negative number.
            frame.setLineno(element.getLineNumber() > 0 ? element.getLineNumber() : null);
            frame.setNative(element.isNativeMethod());
            stackFrames.add(frame);
        }
        return new SentryStackTrace(stackFrames);
    }

    /**
     * The message fills the resource format with the enum's error text and the free byte count.
     * The early warning is sent as WARNING and the storage failure as FATAL.
     */
    public void reportStorageEmptyMessage(ErrorInfo errorInfo, long freeBytes) {

        if (errorInfo == null) {
            return;
        }
        Message message = new Message();
        message.setMessage(
                String.format(
                        BaseApplication.getContext().getString(R.string.rce_remain_space),
                        errorInfo.error,
                        freeBytes));

        SentryEvent sentryEvent = new SentryEvent();
        sentryEvent.setMessage(message);
        if (errorInfo == ErrorInfo.DISK_STORAGE_EMPTY_EARLY_WARNING) {

            sentryEvent.setLevel(SentryLevel.WARNING);

        } else if (errorInfo == ErrorInfo.DISK_STORAGE_EMPTY_NOW) {

            sentryEvent.setLevel(SentryLevel.FATAL);
        }

        Sentry.captureEvent(sentryEvent);
    }

    // 上报异常信息错误
    public void reportMessage(SentryLevel level, String data) {

        // Null or empty text is dropped without sending.
        if (TextUtils.isEmpty(data)) {
            return;
        }
        Sentry.captureMessage(data, level);
    }

    /**
     * The "Meeting---" prefix goes through reportMessage, so empty data still sends a message made
     * of the prefix alone.
     */
    public void reportRtcMeetingError(SentryLevel level, String data) {
        reportMessage(level, "Meeting---" + data);
    }

    /**
     * Codes in whiteErrorCodeList are skipped completely, neither logged locally nor counted.
     */
    public void reportNetworkError(String url, int code, String msg) {
        if (whiteErrorCodeList.contains(code)) {
            return;
        }

        Map<String, String> info = new HashMap<>();
        info.put("url", url);
        info.put("code", code + "");
        info.put("msg", msg);
        // The local log gets the full URL and message, but only the redacted path and code are
        // counted for Sentry.
        SLog.d("Teams-HttpRequest", "ReportNetworkError", new Gson().toJson(info), true);
        enqueueNetworkError(redactRequestPath(url), code);
    }

    private void enqueueNetworkError(String path, int code) {
        // A newline joins path and code into the key, so each distinct pair gets its own batch and
        // count.
        String key = path + "\n" + code;
        synchronized (networkErrorReportLock) {
            if (networkErrorReportHandler == null) {
                networkErrorReportHandler = new Handler(Looper.getMainLooper());
            }
            NetworkErrorReportBatch batch = networkErrorBatches.get(key);
            if (batch == null) {
                batch = new NetworkErrorReportBatch(path, code);
                networkErrorBatches.put(key, batch);
            }
            batch.count++;
            // Only the first failure of a window posts the flush; later failures in the next 10
            // seconds just raise counts.
            if (!networkErrorFlushScheduled) {
                networkErrorFlushScheduled = true;
                networkErrorReportHandler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                flushNetworkErrors();
                            }
                        },
                        NETWORK_ERROR_REPORT_WINDOW_MS);
            }
        }
    }

    /**
     * Swaps the batches out under the lock and clears the flag, so failures that arrive during
     * emission start a new window. Emitting then happens outside the lock.
     */
    private void flushNetworkErrors() {
        List<NetworkErrorReportBatch> batches;
        synchronized (networkErrorReportLock) {
            networkErrorFlushScheduled = false;
            batches = new ArrayList<>(networkErrorBatches.values());
            networkErrorBatches.clear();
        }
        if (batches.isEmpty()) {
            return;
        }

        // Sorts by count, highest first, so the most frequent pairs keep their own entries.
        Collections.sort(
                batches,
                new Comparator<NetworkErrorReportBatch>() {
                    @Override
                    public int compare(NetworkErrorReportBatch o1, NetworkErrorReportBatch o2) {
                        return o2.count - o1.count;
                    }
                });

        int otherCount = 0;
        // With 10 pairs, for example, the top 8 are logged individually and the counts of the 9th
        // and 10th are summed into "other".
        if (batches.size() > NETWORK_ERROR_REPORT_MAX_KEYS) {
            for (int i = NETWORK_ERROR_REPORT_MAX_KEYS; i < batches.size(); i++) {
                otherCount += batches.get(i).count;
            }
            batches = new ArrayList<>(batches.subList(0, NETWORK_ERROR_REPORT_MAX_KEYS));
        }

        for (NetworkErrorReportBatch batch : batches) {
            emitNetworkErrorLog(batch.path, String.valueOf(batch.code), batch.count);
        }
        if (otherCount > 0) {
            emitNetworkErrorLog("other", "mixed", otherCount);
        }
    }

    /**
     * Each entry becomes one WARN log carrying log.ns "api", so the log filter set in init passes
     * it. The window length is included so counts can be read as per-10-second totals.
     */
    private void emitNetworkErrorLog(String path, String code, int count) {
        try {
            SentryAttributes attrs =
                    SentryAttributes.of(
                            SentryAttribute.stringAttribute("log.ns", "api"),
                            SentryAttribute.stringAttribute("log.event", "request_fail"),
                            SentryAttribute.stringAttribute("errorCode", code),
                            SentryAttribute.stringAttribute("reason", "business-error"),
                            SentryAttribute.stringAttribute("url", path),
                            SentryAttribute.integerAttribute("count", count),
                            SentryAttribute.integerAttribute("windowMs", (int) NETWORK_ERROR_REPORT_WINDOW_MS));
            Sentry.logger().log(SentryLogLevel.WARN, SentryLogParameters.create(attrs), "api.request_fail " + code);
        } catch (Exception e) {
            Log.e("SentryReportUtil", "flush network error report failed", e);
        }
    }

    private static String redactRequestPath(String url) {
        if (TextUtils.isEmpty(url)) {
            return "unknown";
        }

        int schemeIndex = url.indexOf("://");
        int pathStart =
                schemeIndex >= 0
                        ? url.indexOf('/', schemeIndex + 3)
                        : url.indexOf('/');
        if (pathStart < 0) {
            return "unknown";
        }

        int queryStart = url.indexOf('?', pathStart);
        String path =
                queryStart >= 0
                        ? url.substring(pathStart, queryStart)
                        : url.substring(pathStart);
        if (path.startsWith("/api/")) {
            path = path.substring("/api".length());
        }

        StringBuilder redacted = new StringBuilder();
        int start = 0;
        // Splits on slashes; empty segments from leading, doubled or trailing slashes are skipped.
        // The loop ends once a segment reaches the end of the path.
        while (start <= path.length()) {
            int end = path.indexOf('/', start);
            if (end < 0) {
                end = path.length();
            }
            if (end > start) {
                String segment = path.substring(start, end);
                redacted.append('/').append(
                        isStablePathSegment(segment) ? segment : ":id");
            }
            if (end == path.length()) {
                break;
            }
            start = end + 1;
        }
        // A path made only of slashes, such as "/api/" after stripping, produces no segments and
        // becomes "unknown".
        return redacted.length() == 0 ? "unknown" : redacted.toString();
    }

    /**
     * A segment counts as stable if it is shorter than 20 characters and either a version like
     * "v2" or "V10", or made only of ASCII letters, '_' and '-'. Any digit outside a version, or
     * any other character, makes it unstable.
     */
    private static boolean isStablePathSegment(String segment) {
        if (segment.length() >= 20) {
            return false;
        }
        if (segment.length() >= 2 && (segment.charAt(0) == 'v' || segment.charAt(0) == 'V')) {
            boolean apiVersion = true;
            for (int i = 1; i < segment.length(); i++) {
                if (!Character.isDigit(segment.charAt(i))) {
                    apiVersion = false;
                    break;
                }
            }
            if (apiVersion) {
                return true;
            }
        }
        for (int i = 0; i < segment.length(); i++) {
            char ch = segment.charAt(i);
            if ((ch >= 'a' && ch <= 'z')
                    || (ch >= 'A' && ch <= 'Z')
                    || ch == '_'
                    || ch == '-') {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Only logs the map locally; the URL is not used and nothing is sent to Sentry.
     */
    public void reportBussinessError(String url, Map<String, String> map) {
        SLog.d("Teams-HttpRequest", "ReportBusinessError", new Gson().toJson(map), true);
    }

    public void reportSendReadReceiptResponseFailedError(boolean group, String targetId, int messageCount) {
        enqueueReadStatusReport(false, group, targetId, messageCount);
    }

    public void reportSendReadReceiptResponseResendSuccess(boolean group, String targetId, int messageCount) {
        enqueueReadStatusReport(true, group, targetId, messageCount);
    }

    /**
     * 在窗口期内汇总已读同步结果，窗口结束后统一写入 Sentry Logs。
     */
    private void enqueueReadStatusReport(boolean success, boolean group, String targetId, int messageCount) {
        // Reports with no target or a non-positive message count are ignored.
        if (TextUtils.isEmpty(targetId) || messageCount <= 0) {
            return;
        }
        synchronized (readStatusReportLock) {
            if (readStatusReportHandler == null) {
                readStatusReportHandler = new Handler(Looper.getMainLooper());
            }

            ReadStatusReportBatch batch;
            if (success) {
                batch = readStatusSuccessBatch;
            } else {
                batch = readStatusFailBatch;
            }
            if (batch == null) {
                batch = new ReadStatusReportBatch();
                if (success) {
                    readStatusSuccessBatch = batch;
                } else {
                    readStatusFailBatch = batch;
                }
            }

            // Message counts add up, while targets are sets, so repeated reports for the same
            // conversation count it once per window.
            batch.messageCount += messageCount;
            if (group) {
                batch.groupMessageCount += messageCount;
                batch.groupTargets.add(targetId);
            } else {
                batch.privateMessageCount += messageCount;
                batch.privateTargets.add(targetId);
            }
            // Records the time of the first report in the window; later reports leave it
            // unchanged.
            if (batch.failedAt == 0L) {
                batch.failedAt = System.currentTimeMillis();
            }

            if (!batch.scheduled) {
                batch.scheduled = true;
                // The runnable captures the outcome flag, so each timer flushes only its own
                // batch.
                readStatusReportHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        flushReadStatusReport(success);
                    }
                }, READ_STATUS_REPORT_WINDOW_MS);
            }
        }
    }

    /**
     * Detaches the batch under the lock, so a report arriving afterwards opens a fresh batch with
     * its own timer.
     */
    private void flushReadStatusReport(boolean success) {
        ReadStatusReportBatch batch;
        synchronized (readStatusReportLock) {
            if (success) {
                batch = readStatusSuccessBatch;
                readStatusSuccessBatch = null;
            } else {
                batch = readStatusFailBatch;
                readStatusFailBatch = null;
            }
        }
        if (batch == null || batch.messageCount <= 0) {
            return;
        }

        // A target reported both as a group and as a private conversation is counted in both sets.
        int conversationCount = batch.groupTargets.size() + batch.privateTargets.size();
        // The scope is "private" when no group targets were seen, "group" when only group targets
        // were seen, and "mixed" otherwise.
        String scope = batch.groupTargets.isEmpty()
                ? "private"
                : batch.privateTargets.isEmpty() ? "group" : "mixed";
        String eventName = success ? "read_sync_resend_ok" : "read_sync_fail";
        String message = "im." + eventName;
        try {
            SentryLogParameters parameters = SentryLogParameters.create(SentryAttributes.of(
                    SentryAttribute.stringAttribute("log.ns", "im"),
                    SentryAttribute.stringAttribute("log.event", eventName),
                    SentryAttribute.stringAttribute("scope", scope),
                    SentryAttribute.stringAttribute(
                            "eventLabel", success ? "已读同步补发成功" : "已读同步失败"),
                    SentryAttribute.stringAttribute(
                            "source", success ? "resend" : "initial"),
                    SentryAttribute.integerAttribute("messageCount", batch.messageCount),
                    SentryAttribute.integerAttribute("conversationCount", conversationCount),
                    SentryAttribute.integerAttribute("groupMessageCount", batch.groupMessageCount),
                    SentryAttribute.integerAttribute("privateMessageCount", batch.privateMessageCount),
                    SentryAttribute.integerAttribute("groupConversationCount", batch.groupTargets.size()),
                    SentryAttribute.integerAttribute("privateConversationCount", batch.privateTargets.size()),
                    SentryAttribute.integerAttribute("windowMs", (int) READ_STATUS_REPORT_WINDOW_MS),
                    SentryAttribute.doubleAttribute("failedAt", (double) batch.failedAt)));
            // Resend successes are logged at INFO and initial failures at WARN, both with log.ns
            // "im", so they pass the log filter.
            SentryLogLevel level = success ? SentryLogLevel.INFO : SentryLogLevel.WARN;
            Sentry.logger().log(level, parameters, message);
            SLog.d("Teams-HttpRequest", message,
                    "scope=" + scope
                            + ",messageCount=" + batch.messageCount
                            + ",conversationCount=" + conversationCount, true);
        } catch (Exception e) {
            Log.e("SentryReportUtil", "flush read status report failed", e);
        }
    }

    /**
     * Prefixes "Call---" and otherwise behaves like reportMessage.
     */
    public void reportRtcCallError(SentryLevel level, String data) {
        reportMessage(level, "Call---" + data);
    }

    /**
     * The error text is placed into the storage message; the numeric code is stored but not read
     * in this class.
     */
    public enum ErrorInfo {
        DISK_STORAGE_EMPTY_EARLY_WARNING(1, "Android客户端磁盘空间不足告警"),
        DISK_STORAGE_EMPTY_NOW(2, "Android客户端磁盘空间不足，存储失败");

        private int code;
        private String error;

        ErrorInfo(int code, String error) {
            this.code = code;
            this.error = error;
        }
    }

    private static class Instance {
        static SentryReportUtil sIns = new SentryReportUtil();
    }

    /**
     * Business error codes that reportNetworkError drops before logging or counting.
     */
    private static List<Integer> whiteErrorCodeList = new ArrayList<>();

    static {
        whiteErrorCodeList.add(10007);
        whiteErrorCodeList.add(11714);
        whiteErrorCodeList.add(12103);
        whiteErrorCodeList.add(10100);
        whiteErrorCodeList.add(10123);
        whiteErrorCodeList.add(27030);
        whiteErrorCodeList.add(22062);
        whiteErrorCodeList.add(10639);
    }

    private static List<String> whiteHostList = new ArrayList<>();

    static {
        whiteHostList.add("report.example");
    }

    /**
     * Requires an exact, case-sensitive match of the whole host string; subdomains or hosts with
     * ports do not match.
     */
    public boolean isWhiteHostUrl(String host) {
        return whiteHostList.contains(host);
    }

    /**
     * Accumulates one outcome's read-receipt results for a single window; fields are accessed only
     * under readStatusReportLock.
     */
    private static final class ReadStatusReportBatch {
        private long failedAt;
        private int groupMessageCount;
        private int messageCount;
        private int privateMessageCount;
        private boolean scheduled;
        private final Set<String> groupTargets = new HashSet<>();
        private final Set<String> privateTargets = new HashSet<>();
    }

    /**
     * Path and code identify the batch; count grows under networkErrorReportLock until the
     * window's flush.
     */
    private static final class NetworkErrorReportBatch {
        private final String path;
        private final int code;
        private int count;

        private NetworkErrorReportBatch(String path, int code) {
            this.path = path;
            this.code = code;
        }
    }

}
