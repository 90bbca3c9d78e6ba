/*
 * Holds the shared state of one recording session as a process-wide singleton: the merged
 * transcript text, task and meeting identifiers, UI flags, the session phase string, and the
 * timing figures behind the displayed duration. Transcript payloads enter through appendContent,
 * which merges indexed segments in order and rewrites earlier ones in place;
 * prepareNewDialogSegment starts a fresh index round while keeping the text. Duration is measured
 * from an elapsedRealtime start, minus the pause and network-wait spans that markSessionPaused,
 * onSessionResume and the network-wait pair keep up to date. resetSessionTiming or clearAll must
 * run before a new session so no figures carry across sessions.
 */
package com.brivario.microapplication.ai;

import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Ai灵记-H5 页面内单例管理器
 */
public class AiRecordDataManager {

    /** 静默超时兜底：当本轮录制未给出明确超时上限时，使用 20 分钟 */
    public static final long DEFAULT_PAUSE_TIMEOUT_MINUTES =20;

    /** WebView Activity 所在任务栈 taskId */
    private static volatile int webViewTaskId = -1;

    /**
     * Stored statically outside the singleton, so clearAll never resets it; -1 means no task id
     * has been recorded.
     */
    public static void setWebViewTaskId(int id) { webViewTaskId = id; }

    public static int getWebViewTaskId() { return webViewTaskId; }

    /**
     * Lazy holder: the class is initialised on the first getInstance call, and the JVM runs that
     * initialisation once even with concurrent callers.
     */
    private static final class Holder {
        private static final AiRecordDataManager INSTANCE = new AiRecordDataManager();
    }

    public static AiRecordDataManager getInstance() {
        return Holder.INSTANCE;
    }

    private AiRecordDataManager() {
    }

    /** 转写结果总缓冲区（按 index 更新时直接覆盖对应位置） */
    private final StringBuilder transcript = new StringBuilder(100000);

    /**
     * 段落原始内容缓存：index -> 文本。
     * 覆盖即替换。
     */
    private final Map<Integer, String> segmentMap = new ConcurrentHashMap<>();

    /** 每句在 transcript 中的起始下标：index -> offset */
    private final Map<Integer, Integer> positionMap = new ConcurrentHashMap<>();

    /** 已按顺序合入 transcript 的最大 index；-1 表示本轮会话初始 */
    private volatile int maxContinuousIndex = -1;

    /** 暂停开始时的 SystemClock.elapsedRealtime()；>0 表示暂停计时中 */
    private volatile long pauseStartedElapsedMs;
    /**
     * Grows on each resume and on each exit from a network wait; alignDurationWithSentenceBegin
     * may instead overwrite it with a recomputed value.
     */
    private volatile long totalPausedMs; // 累计暂停时长，单位 ms

    /**
     * 配置会议加入链接（openWeb 下发的 url）。
     */
    public void setMeetingJoinUrl(String meetingJoinUrl) {
        // Null is normalised to an empty string, so the getter never returns null; the two task-id
        // setters below do the same.
        this.meetingJoinUrl = meetingJoinUrl == null ? "" : meetingJoinUrl;
    }

    public String getMeetingJoinUrl() {
        return meetingJoinUrl;
    }
    /** Ai灵记-当前灵记任务id */
    private String curTaskId = "";
    public void setCurTaskId(String curTaskId) {
        this.curTaskId = curTaskId == null ? "" : curTaskId;
    }
    public String getCurTaskId() {
        return curTaskId;
    }
    /** 业务任务id，与 curTaskId 平行 */
    private String businessTaskId = "";
    public void setBusinessTaskId(String businessTaskId) {
        this.businessTaskId = businessTaskId == null ? "" : businessTaskId;
    }
    public String getBusinessTaskId() {
        return businessTaskId;
    }
    /** 会议加入链接（openWeb 下发） */
    private String meetingJoinUrl = "";

    /** 是否正在录制（含暂停中，未结束） */
    private volatile boolean recording;

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public boolean isRecording() {
        return recording;
    }

    /** 是否处于录制暂停状态（仅 isRecording=true 时有意义） */
    private volatile boolean paused;

    public void setPaused(boolean paused) { this.paused = paused; }

    public boolean isPaused() { return paused; }

    /** 是否为横屏悬浮转写盒模式 */
    private volatile boolean floatBoxShowing;

    public void setFloatBoxShowing(boolean floatBoxShowing) {
        this.floatBoxShowing = floatBoxShowing;
    }

    public boolean isFloatBoxShowing() {
        return floatBoxShowing;
    }

    /** 当前是否在转写页面（用户是否在转写tab） */
    private volatile boolean inTranscriptionPage;

    public void setInTranscriptionPage(boolean inTranscriptionPage) {
        this.inTranscriptionPage = inTranscriptionPage;
    }

    public boolean isInTranscriptionPage() {
        return inTranscriptionPage;
    }

    /**
     * 点击开始的时间
     */
    private volatile long recordingStartMs;

    /**
     * Must come from SystemClock.elapsedRealtime, since every duration calculation here subtracts
     * it from that clock; 0 or less means recording has not started.
     */
    public void setRecordingStartMs(long ms) {
        this.recordingStartMs = ms;
    }

    public long getRecordingStartMs() {
        return recordingStartMs;
    }
    /**
     * 会话相位：
     *   "idle"      - 无会话
     *   "starting"  - 启动中
     *   "recording" - 录制中
     *   "paused"    - 已暂停
     *   "stopping"  - 停止中
     */
    private volatile String sessionPhase = "idle";

    /**
     * Null falls back to idle; any other string is stored as given, with no check against the five
     * phases listed above.
     */
    public void setSessionPhase(String phase) { this.sessionPhase = (phase == null) ? "idle" : phase; }

    public String getSessionPhase() { return sessionPhase; }

    public void markSessionStarting() { sessionPhase = "starting"; }

    /**
     * The wall-clock start is captured only on the first switch to recording after a reset, so
     * later resumes keep the original start.
     */
    public void markSessionRecording() {
        sessionPhase = "recording";
        if (sessionStartWallMs <= 0) sessionStartWallMs = System.currentTimeMillis();
    }

    public void markSessionPaused() {
        // 先把 pause 前的实际录制时长落盘到 accumulatedDurationMs，后续 resume 叠加
        if (!paused && recordingStartMs > 0) {
            // Recorded span so far is the time since start minus earlier pauses, e.g. now 61000,
            // start 1000, paused 10000 gives 50000.
            long elapsed = Math.max(0L, SystemClock.elapsedRealtime() - recordingStartMs - totalPausedMs);
            // Taking the max keeps the stored figure from ever shrinking here.
            accumulatedDurationMs = Math.max(accumulatedDurationMs, elapsed);
        }
        // Only the first pause call stamps the start, so a repeated pause without a resume keeps
        // measuring from the original moment; nothing is stamped before recording has started.
        if (pauseStartedElapsedMs <= 0 && recordingStartMs > 0) {
            pauseStartedElapsedMs = SystemClock.elapsedRealtime();
        }
        paused = true;
        sessionPhase = "paused";
    }

    public void markSessionStopping() { sessionPhase = "stopping"; }

    public void markSessionIdle() { sessionPhase = "idle"; }

    /** 恢复录制：把本次暂停时长计入 totalPausedMs */
    public void onSessionResume() {
        // Adds the finished pause span once and zeroes the stamp, so a second resume call adds
        // nothing.
        if (pauseStartedElapsedMs > 0) {
            totalPausedMs += SystemClock.elapsedRealtime() - pauseStartedElapsedMs;
            pauseStartedElapsedMs = 0L;
        }
        sessionPhase = "recording";
        paused = false;
    }

    // ========== 暂停期间不计入录制时长 ==========

    /** 本次会话开始的 wall-clock unix ms */
    private volatile long sessionStartWallMs;
    public long getSessionStartWallMs() { return sessionStartWallMs; }
    /** 本次录制会话已累计的录制毫秒数 */
    private volatile long accumulatedDurationMs;
    /** 超时时长（ms，由分钟数换算）；0 表示使用默认值 */
    private volatile long mTimeoutMinutes;

    /**
     * Converts minutes to milliseconds, e.g. 5 becomes 300000; zero or negative stores 0, which
     * selects the default.
     */
    public void setTimeoutMinutes(long m) { this.mTimeoutMinutes = (m > 0) ? (m * 60000L) : 0L; }
    /**
     * Returns milliseconds: a stored 0 yields the 20-minute default, 1200000 ms.
     */
    public long getTimeoutMinutes() { return mTimeoutMinutes > 0 ? mTimeoutMinutes : DEFAULT_PAUSE_TIMEOUT_MINUTES * 60000L; }
    public long getPauseStartedElapsedMs() { return pauseStartedElapsedMs; }
    /**
     * 计算当前累计录制毫秒：
     * 未开始/暂停中 → 返回 accumulatedDurationMs；
     * 录制中 → 本轮 delta 与历史取大。
     */
    public long calcRecordingDurationMs() {
        // Not started yet, so only the accumulated or seeded-in figure is available.
        if (recordingStartMs <= 0) return accumulatedDurationMs;
        // While paused the figure frozen by markSessionPaused is returned, so the displayed clock
        // stops.
        if (paused) return accumulatedDurationMs;
        long now = SystemClock.elapsedRealtime();
        // An open network-wait window is not recording time either.
        long waitStart = networkWaitStartedElapsedMs;
        // Only an open wait window is subtracted here; closed windows were already folded into
        // totalPausedMs by onLeaveWaitingForNetwork.
        long ongoingWaitMs = waitStart > 0 ? Math.max(0L, now - waitStart) : 0L;
        long delta = Math.max(0L, now - recordingStartMs - totalPausedMs - ongoingWaitMs);
        // The max lets a stored figure larger than the live delta win, so the displayed duration
        // never drops below what was recorded before.
        return Math.max(accumulatedDurationMs, delta);
    }

    /** 启动新的灵记会话时调用，把所有 timing 状态复位 */
    public void resetSessionTiming() {
        // Zeroing the wall-clock start lets the next markSessionRecording capture a fresh one.
        sessionStartWallMs = 0L;
        accumulatedDurationMs = 0L;
        pauseStartedElapsedMs = 0L;
        totalPausedMs = 0L;
        recordingStartMs = 0L;
        // 初始种子清空：每次新会话独立判断来源，防止上一次残留。
        seededDurationMs = 0L;
        // Clears the timeout override so the next session uses the default unless it is set again.
        mTimeoutMinutes = 0L;
    }

    /**
     * 外部注入的初始累计毫秒（见 {@link #resetSessionTiming()} 之后注入）。
     * <p>
     * 与 {@link #accumulatedDurationMs} 不同，该字段一次性消费。
     */
    private volatile long seededDurationMs;

    /** 由 H5 注入初始累计时长；一次性消费。 */
    public void seedDurationFromH5(long ms) {
        // Negative input is clamped to 0, which consumeSeededDurationMs reports as no seed.
        this.seededDurationMs = Math.max(0L, ms);
    }

    /** 消费初始种子，返回 0 表示无种子。 */
    public long consumeSeededDurationMs() {
        // Read-then-clear: a second call returns 0 until seedDurationFromH5 runs again.
        long v = seededDurationMs;
        seededDurationMs = 0L;
        return Math.max(0L, v);
    }

    /**
     * 获取合并后的全量转写文本
     */
    public String getFullTranscript() {
        return transcript.toString();
    }

    /**
     * 清空转写、任务、录制及计时等状态
     */
    public void clearAll() {
        // Truncates the buffer while StringBuilder keeps its capacity for reuse.
        transcript.setLength(0);
        resetIndexStateForNewSession();
        meetingJoinUrl = "";
        curTaskId = "";
        businessTaskId = "";
        recording = false;
        paused = false;
        floatBoxShowing = false;
        inTranscriptionPage = false;
        sessionPhase = "idle";
        resetSessionTiming();
        // Network-wait state is reset here but not in resetSessionTiming, so only clearAll or
        // onLeaveWaitingForNetwork closes an open wait window.
        waitingForNetwork = false;
        needAlignDurationAfterResume = false;
        networkWaitStartedElapsedMs = 0L;
    }

    /**
     * 清理 index 状态（新会话开始或 clearAll 时调用）
     */
    public void resetIndexStateForNewSession() {
        segmentMap.clear();
        positionMap.clear();
        // With -1, index 0 is the next one appendContent treats as contiguous.
        maxContinuousIndex = -1;
    }

    /**
     * 准备新一轮段落处理：追加 '\n'（非空时）并清空 index 状态。
     * transcript 保留以展示完整对话。
     */
    public void prepareNewDialogSegment() {
        // A newline separates rounds only when text exists, so the transcript never starts with a
        // blank line.
        if (transcript.length() > 0) {
            transcript.append('\n');
        }
        // Positions are dropped as well, so segments from earlier rounds can no longer be
        // rewritten by a repeated index.
        resetIndexStateForNewSession();
    }

    /**
     * 接收 payload 并写入转写。「覆盖/追加/滞后」语义全部基于 index：
     *   1) segmentMap 里已存在 index 且 maxContinuousIndex 也已覆盖到它 → 该段已写入 transcript，新 result 直接覆盖旧位置
     *   2) 能接上 maxContinuousIndex+1 → 正常追加、推进 maxContinuousIndex
     * 否则该 index 缓存等待。
     */
    public String appendContent(String content) {
        // Empty input, a missing payload or an empty result leave the transcript unchanged; every
        // path returns the current full text.
        if (TextUtils.isEmpty(content)) {
            return transcript.toString();
        }
        JSONObject root = JSON.parseObject(content);
        JSONObject payload = root.getJSONObject("payload");
        if (payload == null) {
            return transcript.toString();
        }
        String result = payload.getString("result");
        if (TextUtils.isEmpty(result)) {
            return transcript.toString();
        }
        Integer index = payload.getInteger("index");
        // Without an index the result is appended directly and never enters segmentMap or
        // positionMap, so it cannot be rewritten later.
        if (index == null) {
            transcript.append(result);
            return transcript.toString();
        }
        int idx = index;
        // The put runs before any check, so even a segment that cannot be merged yet replaces
        // earlier cached text for its index; a non-null prev at or below maxContinuousIndex marks
        // an update.
        String prev = segmentMap.put(idx, result);
        //更新/覆盖
        if (prev != null && idx <= maxContinuousIndex) {
            // Every index up to maxContinuousIndex has a recorded start, so this segment's text is
            // already in the buffer and is rewritten in place.
            Integer pos = positionMap.get(idx);
            if (pos != null) {
                // Example: text AB with starts 0→0 and 1→1; index 0 resent as AA replaces range
                // 0–1, giving AAB, and diff 1 moves index 1's start to 2.
                transcript.replace(pos, pos + prev.length(), result);
                int diff = result.length() - prev.length();
                if (diff != 0) {
                    // Shifting every later start keeps positionMap in step with the buffer after a
                    // length change.
                    for (Map.Entry<Integer, Integer> e : positionMap.entrySet()) {
                        if (e.getKey() > idx) {
                            e.setValue(e.getValue() + diff);
                        }
                    }
                }
            }
            return transcript.toString();
        }
        //能接上则追加，并合入已缓存的后续段；否则只留在 segmentMap 等待
        if (idx == maxContinuousIndex + 1) {
            // Example: max is -1, index 1 (B) arrives and is only cached; then index 0 (A) is
            // appended and the loop pulls in cached B, leaving AB with max 1.
            positionMap.put(idx, transcript.length());
            transcript.append(result);
            maxContinuousIndex = idx;
            // Drains cached successors up to the first gap; any index other than max+1, negative
            // ones included, stays cached until the gap closes or the round resets.
            for (int next = idx + 1; segmentMap.containsKey(next); next++) {
                positionMap.put(next, transcript.length());
                transcript.append(segmentMap.get(next));
                maxContinuousIndex = next;
            }
        }
        return transcript.toString();
    }

    /** 是否处于"网络断开的计时暂停"态 */
    private volatile boolean waitingForNetwork;

    /** UI 时长是否需要以首条 SENTENCE_BEGIN 为基准校准 */
    private volatile boolean needAlignDurationAfterResume;

    /** 进入等待网络时的 elapsedRealtime；>0 表示等待中 */
    private volatile long networkWaitStartedElapsedMs;

    public boolean isWaitingForNetwork() { return waitingForNetwork; }

    /** 仅标记态用，不记时长（计时由 onEnter/onLeaveWaitingForNetwork 统一记） */
    public void setWaitingForNetwork(boolean v) { this.waitingForNetwork = v; }

    /**
     * Stays set until consumeNeedAlignDurationAfterResume or clearAll clears it.
     */
    public void markNeedAlignDurationAfterResume() { this.needAlignDurationAfterResume = true; }

    /**
     * 消费并清除「恢复后需对齐时长」标记。
     * @return 本次是否需要执行对齐
     */
    public boolean consumeNeedAlignDurationAfterResume() {
        // Returns true at most once per mark, so one mark triggers at most one alignment.
        if (!needAlignDurationAfterResume) return false;
        needAlignDurationAfterResume = false;
        return true;
    }

    /**
     * 用首条 SENTENCE_BEGIN 的 begin_time（总录制毫秒）校正当前累计时长，
     * 并据此反推 totalPausedMs。
     *
     * @param utterBeginTimeMs 首条句子的 begin_time（总录制毫秒）
     */
    public void alignDurationWithSentenceBegin(long utterBeginTimeMs) {
        // Skipped when the begin time is negative or recording has not started.
        if (utterBeginTimeMs < 0 || recordingStartMs <= 0) return;
        // Solves start + paused + begin = now for the paused total, e.g. now 100000, start 1000,
        // begin 80000 gives 19000; a negative result is clamped to 0.
        long newTotalPausedMs = SystemClock.elapsedRealtime() - recordingStartMs - utterBeginTimeMs;
        this.totalPausedMs = Math.max(0L, newTotalPausedMs);
        // Sets the accumulated figure outright and may lower it, unlike markSessionPaused, which
        // only raises it.
        this.accumulatedDurationMs = utterBeginTimeMs;
    }

    /**
     * 断网时进入等待态（记 waitingForNetwork=true 并开始 networkWait 计时窗口）。
     */
    public void onEnterWaitingForNetwork() {
        waitingForNetwork = true;
        // Keeps the first stamp on repeated calls, so one outage counts as one window.
        if (networkWaitStartedElapsedMs <= 0) {
            networkWaitStartedElapsedMs = SystemClock.elapsedRealtime();
        }
    }

    /**
     * 恢复时结算：把 networkWait 窗口累进 totalPausedMs。
     */
    public void onLeaveWaitingForNetwork() {
        // Moves the closed window into totalPausedMs so calcRecordingDurationMs keeps excluding it
        // after the wait ends.
        if (networkWaitStartedElapsedMs > 0) {
            long waitCost = SystemClock.elapsedRealtime() - networkWaitStartedElapsedMs;
            if (waitCost > 0) totalPausedMs += waitCost;
            networkWaitStartedElapsedMs = 0L;
        }
        waitingForNetwork = false;
    }
}
