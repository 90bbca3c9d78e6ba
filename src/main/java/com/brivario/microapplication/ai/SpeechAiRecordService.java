/*
 * Runs microphone transcription as a foreground service. An AudioRecord captures 16 kHz mono PCM,
 * and the NativeNui engine pulls that audio through onNuiNeedAudioData. Engine events are turned
 * into TranscriberListener callbacks, float-window updates and notification text. Engine start,
 * stop and init calls are posted to a dedicated HandlerThread, while the timer, float window and
 * most state publishing run on the main Handler. Session state lives in the AiRecordDataManager
 * singleton. The pausingNotStopping and resumeNotNewStart flags tell the completion and started
 * events whether a stopDialog was a pause and whether a startDialog was a resume. A pause timeout
 * and a wait-for-network mode are layered on top of that shared state.
 */
package com.brivario.microapplication.ai;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.net.event.NetEvent;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.esreport.EsReportUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.idst.nui.AsrResult;
import com.alibaba.idst.nui.Constants;
import com.alibaba.idst.nui.INativeNuiCallback;
import com.alibaba.idst.nui.KwsResult;
import com.alibaba.idst.nui.NativeNui;
import com.brivario.microapplication.R;
import com.brivario.microapplication.nodependency.AiMinutesBridgeEmitter;
import com.brivario.microapplication.nodependency.AiMinutesEventBuilder;
import com.brivario.microapplication.nodependency.AiRecordSessionFacade;

import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.utils.Utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the engine callback interface, so the same object supplies audio to the engine and
 * receives its results. It is bound in-process through LocalBinder and subscribes to EventBus from
 * onCreate until onDestroy.
 */
public class SpeechAiRecordService extends Service implements INativeNuiCallback {

    private static final String CHANNEL_ID = "ai_record_channel";
    private static final int NOTIFICATION_ID = 0x7101;
    private static final int SAMPLE_RATE = 16000;
    /**
     * 20 * 2 * 1 * 16000 / 1000 = 640 bytes, which is 20 ms of 16-bit mono PCM at 16 kHz.
     */
    private static final int WAVE_FRAME_SIZE = 20 * 2 * 1 * SAMPLE_RATE / 1000;
    private static final String SAMPLE_FORMAT = "pcm";

    public static final String ACTION_LAUNCH = "action_launch";
    public static final String ACTION_STOP   = "action_stop";

    private static final String TAG = "SpeechAiRecordService";

    /**
     * Handed out by onBind so callers in the same process can reach this instance through
     * LocalBinder.getService().
     */
    private final IBinder binder = new LocalBinder();
    private final NativeNui nui = new NativeNui();
    /**
     * True only after NativeNui.initialize returned 0 and until the engine is released; pause,
     * stop and timeout-stop all return early while it is false.
     */
    private boolean inited = false;
    private boolean saveAudioToFile = false;
    private boolean stopping = false;
    /**
     * Set before a pause's stopDialog so EVENT_TRANSCRIBER_COMPLETE leaves the recording state
     * alone, and cleared just before each startDialog. It is set back to true when a resume start
     * fails, and stopDialogInternal reads it to send the finish notice that the skipped completion
     * never sent.
     */
    private volatile boolean pausingNotStopping = false;
    /**
     * Set before a resume's startDialog so the next EVENT_TRANSCRIBER_STARTED calls
     * onTranscriberResume instead of onTranscriberStarted. That event consumes it, and a failed
     * resume start resets it.
     */
    private volatile boolean resumeNotNewStart = false;

    /**
     * Created lazily on the worker thread and read from onNuiNeedAudioData; releaseAudioRecord
     * nulls it before stopping the old instance, so a reader either sees the live record or null.
     */
    private volatile AudioRecord audioRecord;
    /**
     * Copy-on-write because the list is iterated from the main thread and from engine callbacks
     * while listeners may be added or removed.
     */
    private final List<TranscriberListener> listeners = new CopyOnWriteArrayList<>();
    private final AiRecordDataManager dataManager = AiRecordDataManager.getInstance();
    private final RecordingFloatWindowManager floatMgr = RecordingFloatWindowManager.getInstance();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private HandlerThread workerThread;
    private Handler workerHandler;

    private NotificationManager notificationManager;

    private String debugPath = "";

    /**
     * Stream address sent to the engine as "url" in the init params; it is filled from the start
     * intent or from dataManager.
     */
    private String meetingJoinUrl = "";
    /** 上次调用 {@link NativeNui#initialize} 时使用的地址；用于检测推流地址变更并 re-init */
    private String initializedMeetingJoinUrl = "";
    /**
     * Engine task id taken from the header of the EVENT_TRANSCRIBER_STARTED response. It names the
     * saved PCM file and tags error reports, and stays empty until the first started event
     * arrives.
     */
    private String curTaskId = "";

    /**
     * Holds "pause-timeout" between setPauseTimeoutEvent and the end of the session, so a
     * completion event reports that reason instead of "finished"; it is cleared after use.
     */
    private String pauseTimeout;

    private OutputStream recordingAudioFile;
    private String recordingAudioFilePath = "";

    /**
     * 等待 task_id 首包到达时,用于暂存音频数据.
     */
    private final LinkedBlockingQueue<byte[]> tmpAudioQueue = new LinkedBlockingQueue<>();

    /**
     * Self-reposting tick on the main thread every 1000 ms that pushes the elapsed time to the
     * float window. It ends its own chain as soon as recording stops or is paused.
     */
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            if (!dataManager.isRecording() || dataManager.isPaused()) return;
            floatMgr.updateTime(getElapsedMs());
            mainHandler.postDelayed(this, 1000);
        }
    };

    /** 仅在仍处于暂停态时执行超时停止，避免误停录 */
    private final Runnable pauseTimeoutRunnable = () -> {
        // Posted by the pause-timeout scheduling methods; a resume that cancels late can still let
        // it run, so the paused check is repeated here.
        if (!dataManager.isPaused()) {
            return;
        }
        // Hides the float window, marks the timeout reason and stops the engine.
        setPauseTimeoutEvent();
    };

    /** 等待网络期间重新启动转写 */
    private final Runnable resumeFromWaitingRunnable =
            this::resumeDialogFromWaiting;

    /**
     * Started only while a pause timeout is pending and stopped by cancelPauseTimeout. Its wake
     * callbacks recompute the remaining delay, because Handler delays count uptime, which stops
     * during deep sleep, while the pause start is measured with elapsedRealtime.
     */
    private AiRecordIdleWatcher idleWatcher;

    public SpeechAiRecordService() {
    }

    /**
     * Local-only binder; it returns the live service instance, so callers must run in the same
     * process.
     */
    public class LocalBinder extends Binder {
        public SpeechAiRecordService getService() {
            return SpeechAiRecordService.this;
        }
    }

    @Override
    public void onCreate() {
        // The notification channel must exist before onStartCommand builds the first foreground
        // notification. The worker thread must exist before any session method posts to it.
        super.onCreate();
        Log.d(TAG, "AI灵记 onCreate: service");

        // Registering here, with unregister in onDestroy, lets onFloatBoxEvent and
        // onNetworkAbleEvent fire only while the service is alive.
        EventBus.getDefault().register(this);
        AiRecordManager.getInstance().setCurrentService(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel();

        // Passed to the engine as debug_path and also used as the folder for the saved PCM files.
        debugPath = getExternalCacheDir().getAbsolutePath() + "/nui_debug";
        AiRecordNuiHelper.createDir(debugPath);

        workerThread = new HandlerThread("ai_record_nui_worker");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());

        // The float window's pause button drives the same pauseSession/resumeSession paths as
        // other callers, so all the guards apply.
        floatMgr.setListener(new RecordingFloatWindowManager.Listener() {
            @Override
            public void onPauseToggle(boolean isPaused) {
                if (isPaused) {
                    pauseSession();
                } else {
                    resumeSession();
                }
            }

            @Override
            public void onFloatClick(Context ctx) {
                AiRecordLaunchHelper.launchFromFloatClick(ctx);
            }
        });

        // Only the wake-side signals matter: screen on and app foreground re-check the pause
        // deadline, while screen off and background are ignored.
        idleWatcher = new AiRecordIdleWatcher(this, new AiRecordIdleWatcher.Callback() {
            @Override
            public void onScreenOn(long ts) {
                reschedulePauseTimeoutOnWake();
            }

            @Override
            public void onScreenOff(long ts) {
            }

            @Override
            public void onAppForeground(long ts) {
                reschedulePauseTimeoutOnWake();
            }

            @Override
            public void onAppBackground(long ts) {
            }
        });
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Built before any branch because both the success path and the rejection path must call
        // startForeground with a notification.
        Notification foregroundNotification = buildNotification(getString(R.string.rce_ai_minutes_preparing_to_transcribe));
        // Checked first because a microphone-typed startForeground without RECORD_AUDIO throws,
        // per the note on stopAfterRejectedForeground.
        if (!hasRecordPermission()) {
            Log.e(TAG, "RECORD_AUDIO not granted, stopSelf");
            stopAfterRejectedForeground(foregroundNotification);
            return START_NOT_STICKY;
        }
        try {
            startForegroundWithMicType(foregroundNotification);
        } catch (SecurityException e) {
            Log.e(TAG, "startForeground microphone rejected", e);
            stopAfterRejectedForeground(foregroundNotification);
            return START_NOT_STICKY;
        } catch (IllegalStateException e) {
            Log.e(TAG, "startForeground not allowed", e);
            stopAfterRejectedForeground(foregroundNotification);
            return START_NOT_STICKY;
        }
        // A sticky restart can deliver a null intent; in that case only the foreground start above
        // happens, and the previous URL is kept.
        if (intent != null) {
            String action = intent.getAction();
            String url = intent.getStringExtra("meetingJoinUrl");
            Log.d(TAG,"Ai灵记onStartCommand:meetingJoinUrl： "+meetingJoinUrl);
            // An empty extra never overwrites a URL that is already known.
            if (!TextUtils.isEmpty(url)) {
                meetingJoinUrl = url;
                dataManager.setMeetingJoinUrl(url);
            }
            // stopSession posts the stop to the worker queue before stopSelf triggers onDestroy,
            // which posts the release afterwards. The FIFO worker queue therefore runs stopDialog
            // before nui.release.
            if (ACTION_STOP.equals(action)) {
                stopSession();
                stopSelf();
                return START_NOT_STICKY;
            }
            // Launch only syncs the URL; the engine is initialized lazily by startSession through
            // ensureEngineInitialized.
            if (ACTION_LAUNCH.equals(action)) {
                Log.d(TAG, "Ai灵记ACTION_LAUNCH sync url only, defer nui init to startSession");
            }
        }
        return START_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG,"AI灵记 onDestroy:service ");
        // Posted to the worker so the release runs after any engine work already queued.
        // quitSafely lets those pending messages drain before the looper stops.
        workerHandler.post(() -> {
            releaseAudioRecord();
            if (inited) {
                nui.release();
                inited = false;
                initializedMeetingJoinUrl = "";
            }
        });
        workerThread.quitSafely();
        // Main-thread cleanup: pending timer and timeout callbacks are removed, so none fire after
        // the float window listener is detached.
        stopTimer();
        cancelPauseTimeout();
        AiRecordHeartbeatHelper.getInstance().stop();
        floatMgr.hide();
        floatMgr.setListener(null);
        EventBus.getDefault().unregister(this);
        AiRecordManager.getInstance().setCurrentService(null);
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    public void addListener(TranscriberListener listener) {
        // Duplicate registrations are ignored, so each listener receives each callback once; a
        // null listener is ignored.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);

        }
    }

    public void removeListener(TranscriberListener listener) {
        listeners.remove(listener);
    }

    /**
     * Blocks the caller until the worker has run ensureEngineInitialized, so engine calls stay on
     * a single thread. When already on the worker it calls directly, since waiting on its own
     * queue would deadlock.
     */
    public boolean initializeEngine() {
        if (Looper.myLooper() == workerThread.getLooper()) {
            return ensureEngineInitialized();
        }
        final boolean[] result = {false};
        final CountDownLatch latch = new CountDownLatch(1);
        boolean posted = workerHandler.post(() -> {
            result[0] = ensureEngineInitialized();
            latch.countDown();
        });
        // post returns false once the worker looper is quitting, so the result is false rather
        // than an endless wait.
        if (!posted) {
            return false;
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return result[0];
    }

    /**
     * Reads the latest URL from dataManager on the worker, so a URL changed by another component
     * is used for a possible re-init.
     */
    public void startSession() {
        workerHandler.post(() -> {
            String url = dataManager.getMeetingJoinUrl();
            if (!TextUtils.isEmpty(url)) {
                meetingJoinUrl = url;
            }
            startDialogInternal();
        });
    }

    /**
     * Runs on the worker like every other engine call, in order after any queued start or resume.
     */
    public void stopSession() {
        workerHandler.post(this::stopDialogInternal);
    }

    /**
     * 停止音频采集，保留引擎初始化以便 resume 快速恢复。
     */
    public void pauseSession() {
        // Checked on the calling thread before posting; the worker task repeats only the inited
        // check.
        if (!dataManager.isRecording() || dataManager.isPaused()) {
            SLog.d("Teams-Log", TAG, "Ai灵记pauseSession: 没有记录或者正在暂停", true);
            return;
        }
        workerHandler.post(this::pauseDialogInternal);
    }

    /**
     * The flag is set before stopDialog so the completion event this triggers keeps the recording
     * state. The main-thread block then freezes the timer at the current duration, arms the pause
     * timeout and reports the pause reason.
     */
    private void pauseDialogInternal() {
        if (!inited) {
            SLog.d("Teams-Log", TAG, "Ai灵记pauseDialogInternal: 未初始化", true);
            return;
        }
        pausingNotStopping = true;
        int stopRet = nui.stopDialog();
        SLog.d("Teams-Log", TAG, "Ai灵记pauseDialogInternal: stopDialog 结果：" + stopRet, true);
        AiRecordHeartbeatHelper.getInstance().stop();
        mainHandler.post(() -> {
            dataManager.markSessionPaused();
            dataManager.setWaitingForNetwork(false);
            stopTimer();
            floatMgr.updateTime(getElapsedMs());
            floatMgr.setPaused(true);
            schedulePauseTimeout();
            updateNotification(getString(R.string.rce_ai_minutes_transcription_paused));
            notifyState("paused");
            // The facade's reason is read once and cleared; a mic error marks it "interrupted"
            // just before calling pauseSession.
            String pauseReason = AiRecordSessionFacade.getInstance().consumePauseReason();
            notifySessionPaused(pauseReason);
        });
    }

    /**
     * The flag is set on the calling thread before posting, so it is already true when the
     * engine's started event arrives.
     */
    public void resumeSession() {
        if (!dataManager.isRecording() || !dataManager.isPaused()) {
            return;
        }
        resumeNotNewStart = true;
        workerHandler.post(this::resumeDialogInternal);
    }

    /**
     * Re-runs initialization if needed, which also re-inits on a changed URL. Paused is cleared
     * before startDialog so onNuiNeedAudioData stops returning 0 and feeds real audio.
     */
    private void resumeDialogInternal() {
        if (!inited) {
            if (!ensureEngineInitialized()) {
                return;
            }
        }
        if (!hasRecordPermission()) {
            notifyError(-1, "RECORD_AUDIO not granted");
            return;
        }
        dataManager.setPaused(false);
        ensureAudioRecord();
        if (audioRecord == null) {
            notifyError(-1, "AudioRecord init failed");
            return;
        }
        stopping = false;
        nui.setParams(genParams());
        pausingNotStopping = false;
        int startRet = nui.startDialog(Constants.VadMode.TYPE_P2T, genDialogParams());
        Log.i(TAG, "AI灵记 resume startDialog ret=" + startRet);
        // On failure the paused UI is restored. pausingNotStopping goes back to true so a later
        // completion still counts as a pause, and resumeNotNewStart is cleared so a later start is
        // not reported as a resume.
        if (startRet != 0) {
            mainHandler.post(() -> {
                dataManager.markSessionPaused();
                stopTimer();
                floatMgr.updateTime(getElapsedMs());
                floatMgr.setPaused(true);
            });
            notifyError(40099, "开始转写启动失败");
            pausingNotStopping = true;
            resumeNotNewStart = false;
            return;
        }
        // The engine's STATE_OPEN callback may already have started capture, so start it only if
        // it is not running.
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord.startRecording();
        }
        mainHandler.post(() -> {
            cancelPauseTimeout();
            dataManager.onSessionResume();
            floatMgr.setPaused(false);
            floatMgr.updateTime(getElapsedMs());
            startTimer();
            AiRecordHeartbeatHelper.getInstance().start(dataManager.getBusinessTaskId());
            updateNotification(getString(R.string.rce_ai_minutes_transcribing));
        });
    }

    /**
     * If the pause deadline passed while no callback fired, for example during sleep, the session
     * is ended instead of showing a stale paused window.
     */
    public void showFloatBox() {
        // 浮窗操作涉及 WindowManager 与权限判定，统一切到主线程
        mainHandler.post(() -> {
            if (dataManager.isPaused() && isPauseTimeoutReached()) {
                setPauseTimeoutEvent();
                return;
            }
            boolean isShow = floatMgr.show(this);
            Log.d(TAG, "Ai灵记showFloatBox:isShow: " + isShow);
            dataManager.setFloatBoxShowing(isShow);
            if (isShow) {
                floatMgr.updateTime(getElapsedMs());
                floatMgr.setPaused(dataManager.isPaused());
                // Re-arms the timeout with only the time left, so showing the window does not
                // extend the pause.
                if (dataManager.isPaused()) {
                    schedulePauseTimeoutRemaining();
                }
            }
        });
    }

    public void hideFloatBox() {
        // 同 showFloatBox，统一走主线程
        mainHandler.post(() -> {
            floatMgr.hide();
            dataManager.setFloatBoxShowing(false);
        });
    }

    public void setSaveAudioToFile(boolean save) {
        this.saveAudioToFile = save;
    }

    /**
     * 接收同进程内浮窗按钮事件：显示/隐藏 AI灵记浮窗。
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 100)
    public void onFloatBoxEvent(com.brivario.microapplication.ai.AiRecordFloatBoxEvent event) {
        if (event.getShow() == 1) {
            showFloatBox();
        } else if (event.getShow() == 0) {
            hideFloatBox();
        }
    }

    /**
     * The field URL wins over dataManager's, and the chosen URL is written back to both so they
     * agree. An empty URL fails with 40099. A matching URL on an inited engine returns true
     * without touching it, while a different one forces release and re-initialize. For example,
     * inited with A and the field now B: release, then initialize with B.
     */
    private boolean ensureEngineInitialized() {
        // 推流地址变更时需用最新的 meetingJoinUrl 重新初始化
        String resolvedMeetingJoinUrl = !TextUtils.isEmpty(meetingJoinUrl)
                ? meetingJoinUrl
                : dataManager.getMeetingJoinUrl();
        if (TextUtils.isEmpty(resolvedMeetingJoinUrl)) {
            SLog.d("Teams-Log", TAG, "Ai灵记ensureEngineInitialized 推流地址url为空", true);
            notifyError(40099, "meetingJoinUrl empty");
            return false;
        }
        meetingJoinUrl = resolvedMeetingJoinUrl;
        dataManager.setMeetingJoinUrl(resolvedMeetingJoinUrl);
        if (inited && TextUtils.equals(resolvedMeetingJoinUrl, initializedMeetingJoinUrl)) {
            return true;
        }
        if (inited) {
            Log.i(TAG, "Ai灵记推流地址变更，re-init nui. old="
                    + initializedMeetingJoinUrl + " new=" + resolvedMeetingJoinUrl);
            try {
                nui.release();
            } catch (Exception e) {
                Log.e(TAG, "Ai灵记nui.release on url change", e);
            }
            inited = false;
            initializedMeetingJoinUrl = "";
        }
        // genInitParams reads meetingJoinUrl, which was set to the resolved URL above, so the
        // engine gets the same address recorded in initializedMeetingJoinUrl.
        int ret = nui.initialize(this, genInitParams(), Constants.LogLevel.LOG_LEVEL_DEBUG, true);
        SLog.d("Teams-Log", TAG, "Ai灵记ensureEngineInitialized初始化结果initialize result = " + ret, true);
        if (ret == 0) {
            inited = true;
            initializedMeetingJoinUrl = resolvedMeetingJoinUrl;
            notifyState("idle");
            return true;
        }
        notifyError(40099,  "听悟sdk初始化失败");
        return false;
    }

    /**
     * Order matters: init, then permission, then a duplicate-start guard, then a paused check that
     * routes to the resume path. Only a fresh session reaches markSessionStarting and the new
     * segment setup.
     */
    private void startDialogInternal() {
        if (!ensureEngineInitialized()) {
            return;
        }
        if (!hasRecordPermission()) {
            SLog.d("Teams-Log", TAG, "Ai灵记startDialogInternal 麦克风权限未启动", true);
            notifyError(40005, "麦克风权限未启动");
            return;
        }
        // 已在录制中则不重复启动
        if (dataManager.isRecording() && !dataManager.isPaused()) {
            return;
        }
        // 暂停态直接复用恢复链路
        if (dataManager.isPaused()) {
            // resumeSession posts another worker task, which runs after this one returns.
            resumeSession();
            return;
        }
        // 未处于暂停态，直接开启录制
        dataManager.markSessionStarting();
        ensureAudioRecord();
        if (audioRecord == null) {
            SLog.d("Teams-Log", TAG, "Ai灵记startDialog audioRecord  init failed", true);
            notifyError(40099, "AudioRecord init failed");
            return;
        }
        dataManager.prepareNewDialogSegment();
        stopping = false;
        dataManager.setRecording(true);
        dataManager.setPaused(false);
        // The seed backdates the start so the clock continues from a previous duration. For
        // example, elapsedRealtime 1,000,000 and seed 90,000 give a start of 910,000, so the timer
        // first shows 90 s. A seed larger than the clock would go negative and falls back to now,
        // dropping the seed.
        long seedMs = dataManager.consumeSeededDurationMs();
        long recordingStartMs = SystemClock.elapsedRealtime() - seedMs;
        if (recordingStartMs < 0) {
            recordingStartMs = SystemClock.elapsedRealtime();
        }
        dataManager.setRecordingStartMs(recordingStartMs);
        nui.setParams(genParams());
        pausingNotStopping = false;
        int startRet = nui.startDialog(Constants.VadMode.TYPE_P2T, genDialogParams());
        SLog.d("Teams-Log", TAG, "Ai灵记startDialog结果 result：" + startRet, true);
        // Only the recording flag is rolled back, and no main-thread UI work is posted.
        if (startRet != 0) {
            dataManager.setRecording(false);
            notifyError(40099, "开始转写启动失败");
            return;
        }
        mainHandler.post(() -> {
            startTimer();
            AiRecordHeartbeatHelper.getInstance().start(dataManager.getBusinessTaskId());
            updateNotification(getString(R.string.rce_ai_minutes_transcribing));
            dataManager.markSessionRecording();
            notifyState("recording");
            notifyRecordStartAck();
        });
    }

    /**
     * The session flags are cleared on the worker right away, while the UI teardown and notices
     * run on main. The phase check skips the idle and finish notices when a completion event
     * already sent them.
     */
    private void stopDialogInternal() {
        if (!inited) {
            SLog.d("Teams-Log", TAG, "Ai灵记stopDialogInternal: 未初始化", true);
            return;
        }
        stopping = true;
        int stoRet = nui.stopDialog();
        SLog.d("Teams-Log", TAG, "Ai灵记stopDialogInternal stopDialog:ret=" + stoRet, true);
        dataManager.setRecording(false);
        dataManager.setPaused(false);
        dataManager.resetIndexStateForNewSession();
        AiRecordHeartbeatHelper.getInstance().stop();

        mainHandler.post(() -> {
            cancelPauseTimeout();
            stopTimer();
            floatMgr.hide();
            updateNotification(getString(R.string.rce_ai_minutes_transcription_completed));
            dataManager.setWaitingForNetwork(false);
            SLog.d("Teams-Log", TAG, "Ai灵记stopDialogInternal stopDialog2222：" + dataManager.getSessionPhase(), true);
            if (!"idle".equals(dataManager.getSessionPhase())) {
                dataManager.markSessionIdle();
                dataManager.resetSessionTiming();
                notifyState("idle");
                Log.d(TAG, "Ai灵机stopDialogInternal pausingNotStopping: " + pausingNotStopping);
                // 暂停态下停止时不会再走 EVENT_TRANSCRIBER_COMPLETE 的结束通知，这里补发
                if (pausingNotStopping) {
                    notifySessionFinished("finished");
                    pausingNotStopping = false;
                }
            }
        });
    }

    /**
     * 暂停时长超时：停止引擎并结束本次会话
     */
    private void pauseOverTimeStopTask() {
        if (!inited) {
            SLog.d("Teams-Log", TAG, "Ai灵记pauseOverTimeStopTask: 未初始化", true);
            return;
        }
        stopping = true;
        pausingNotStopping = false;

        int stopRet = nui.stopDialog();
        SLog.d("Teams-Log", TAG, "Ai灵记pauseOverTimeStopTask stopDialog:ret=" + stopRet, true);

        dataManager.setRecording(false);
        dataManager.setPaused(false);
        dataManager.resetIndexStateForNewSession();
        AiRecordHeartbeatHelper.getInstance().stop();
        mainHandler.post(() -> {
            cancelPauseTimeout();
            stopTimer();
            for (TranscriberListener l : listeners) {
                l.onTranscriberComplete();
            }
            floatMgr.hide();
            updateNotification(getString(R.string.rce_ai_minutes_transcription_completed));
            SLog.d("Teams-Log", TAG, "Ai灵记pauseOverTimeStopTask stopDialog 状态：" + dataManager.getSessionPhase(), true);
            if (!"idle".equals(dataManager.getSessionPhase())) {
                dataManager.markSessionIdle();
                dataManager.resetSessionTiming();
                notifyState("idle");
                notifySessionFinished("pause-timeout");
            }
            // Cleared after the direct finish notice so a later completion does not reuse the
            // timeout reason.
            pauseTimeout = "";
        });
    }

    /**
     * Reuses an existing instance. Without permission the field stays null, and every caller
     * checks for null and reports an error.
     */
    private void ensureAudioRecord() {
        if (audioRecord != null) {
            return;
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // 640 * 4 = 2560 bytes, four 20 ms frames. If the device rejects the setup the object
        // still exists, and onNuiNeedAudioData then returns -1.
        int minBuf = WAVE_FRAME_SIZE * 4;
        audioRecord = new AudioRecord(
                MediaRecorder.AudioSource.DEFAULT,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBuf);
    }

    /**
     * The field is nulled before stop and release, so a concurrent onNuiNeedAudioData sees null
     * and returns 0 instead of reading a released record. The PCM file is closed too, so the next
     * write opens a new one.
     */
    private void releaseAudioRecord() {
        AudioRecord rec = audioRecord;
        audioRecord = null;
        if (rec != null) {
            try {
                if (rec.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    rec.stop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            rec.release();
        }
        closeRecordingFile();
    }

    /**
     * Init JSON for the engine: the stream URL, with the field preferred over dataManager, plus
     * WAV saving into debugPath, the log level and a device id with a placeholder when none is
     * cached. It returns "" if building the JSON throws.
     */
    private String genInitParams() {
        try {
            String url = TextUtils.isEmpty(meetingJoinUrl)
                    ? dataManager.getMeetingJoinUrl()
                    : meetingJoinUrl;

            String deviceId = CacheManager.getInstance().getOaid();
            JSONObject obj = new JSONObject();
            obj.put("app_key", "default");
            obj.put("token", "default");
            //rtt推流地址
            obj.put("url", url);
            obj.put("save_wav", "true");
            obj.put("debug_path", debugPath);
            obj.put("log_track_level", String.valueOf(Constants.LogLevel.toInt(Constants.LogLevel.LOG_LEVEL_NONE)));
            obj.put("device_id", (deviceId == null || TextUtils.isEmpty(deviceId)) ? "empty_device_id" : deviceId);
            obj.put("service_mode", "1");
            obj.put("stash_partial_result", "false");
            SLog.d("Teams-Log", TAG, "Ai灵记genInitParams 推流地址url：" + url, true);
            return obj.toString();
        } catch (JSONException e) {
            Log.e(TAG, "genInitParams", e);
            return "";
        }
    }

    /**
     * Per-dialog parameters: intermediate results enabled, plus the 16000 sample rate and "pcm"
     * format that match the AudioRecord setup.
     */
    private String genParams() {
        try {
            JSONObject nls = new JSONObject();
            nls.put("enable_intermediate_result", true);
            nls.put("sample_rate", SAMPLE_RATE);
            nls.put("sr_format", SAMPLE_FORMAT);
            JSONObject top = new JSONObject();
            top.put("nls_config", nls);
            top.put("service_type", 4);
            return top.toString();
        } catch (JSONException e) {
            Log.e(TAG, "genParams", e);
            return "";
        }
    }

    /**
     * No extra dialog options are sent; the engine gets an empty JSON object.
     */
    private String genDialogParams() {
        return "{}";
    }

    private boolean hasRecordPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    private long getElapsedMs() {
        return dataManager.calcRecordingDurationMs();
    }

    /**
     * Removing first keeps a single tick chain; two chains would advance the displayed time twice
     * a second.
     */
    private void startTimer() {
        mainHandler.removeCallbacks(timerRunnable);
        mainHandler.post(timerRunnable);
    }

    private void stopTimer() {
        mainHandler.removeCallbacks(timerRunnable);
    }

    private void createNotificationChannel() {
        // Channels exist only on API 26+. It is created at low importance without sound or
        // vibration so the frequent status updates stay silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.rce_tab_ai_minutes),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private Notification buildNotification(String text) {
        PendingIntent pendingIntent = AiRecordLaunchHelper.createNotificationPendingIntent(this);
        // Looks up a drawable by name and falls back to the app icon when the lookup returns 0.
        int iconId = getResources().getIdentifier("notification_small_icon", "drawable", getPackageName());
        if (iconId <= 0) {
            iconId = getApplicationInfo().icon;
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(iconId)
                .setContentTitle(getString(R.string.rce_tab_ai_minutes))
                .setContentText(text != null ? text : getString(R.string.rce_ai_minutes_transcribing))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    private void updateNotification(String text) {
        // Reusing NOTIFICATION_ID replaces the foreground notification in place instead of posting
        // a second one.
        notificationManager.notify(NOTIFICATION_ID, buildNotification(text));
    }

    /**
     * 下发含 microphone 类型的 startForeground。
     */
    private void startForegroundWithMicType(Notification notification) {
        // On API 34+ the microphone service type is passed explicitly; older versions use the
        // untyped call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * 已 startForegroundService 但无法进入前台（如 RECORD_AUDIO 未授予），短暂前台后立即停止，避免 ANR。
     * 须用无 microphone 类型下发后 stopForeground，避免在无录音权限时再抛 SecurityException。
     */
    private void stopAfterRejectedForeground(Notification notification) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ServiceCompat.startForeground(this, NOTIFICATION_ID, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(NOTIFICATION_ID, notification);
            }
            // Removes the short-lived notification right away. stopSelf below runs even if the
            // foreground call threw.
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (RuntimeException e) {
            Log.e(TAG, "fallback startForeground failed", e);
        }
        stopSelf();
    }

    /**
     * Phases sent here are "idle", "recording", "paused" and "waiting_network".
     */
    private void notifyState(String phase) {
        for (TranscriberListener l : listeners) {
            l.onStateChanged(phase);
        }
    }

    private void notifyError(int code, String desc) {
        for (TranscriberListener l : listeners) {
            l.onError(code, desc);
        }
    }

    /**
     * Reads header.<key> from the engine response; an empty message or a missing header gives "".
     */
    private String getIdFromResponse(String strMsg, String key) {
        if (TextUtils.isEmpty(strMsg)) {
            return "";
        }
        JSONObject obj = JSON.parseObject(strMsg);
        JSONObject headJson = obj.getJSONObject("header");
        if (headJson == null) {
            return "";
        }
        return headJson.getString(key);
    }


    /**
     * The field is nulled in finally, so even after a failed close the next write opens a fresh
     * file.
     */
    private void closeRecordingFile() {
        try {
            if (recordingAudioFile != null) {
                recordingAudioFile.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "closeRecordingFile", e);
        } finally {
            recordingAudioFile = null;
        }
    }

    @Override
    public void onNuiEventCallback(Constants.NuiEvent nuiEvent, int resultCode,
                                   int arg2, KwsResult kwsResult, AsrResult asrResult) {
        // A null AsrResult becomes empty strings, so the branches below can test with
        // TextUtils.isEmpty instead of null checks.
        final String strMsg = asrResult == null ? "" : asrResult.allResponse;
        final String strASRResult = asrResult == null ? "" : asrResult.asrResult;
        final String strResultCode = asrResult == null ? "" : String.valueOf(asrResult.resultCode);
        Log.i(TAG, "Ai灵记onNuiEventCallback event=" + nuiEvent + " resultCode=" + resultCode);
        Log.i(TAG, "Ai灵记onNuiEventCallback response=" + strMsg);
        Log.i(TAG, "Ai灵记onNuiEventCallback asrResult=" + strASRResult);
        Log.i(TAG, "Ai灵记onNuiEventCallback asrResult.resultCode=" + strResultCode
                + " resumeNotNewStart:" + resumeNotNewStart);

        // Records the new task id on every start, including resumes. resumeNotNewStart picks the
        // resume callback, which also clears the waiting-for-network state.
        if (nuiEvent == Constants.NuiEvent.EVENT_TRANSCRIBER_STARTED) {
            SLog.d("Teams-Log", TAG, "AI灵机当前转写任务EVENT_TRANSCRIBER_STARTED---resumeNotNewStart："
                    + resumeNotNewStart + "  waitingForNetwork:" + dataManager.isWaitingForNetwork(), true);
            curTaskId = getIdFromResponse(strMsg, "task_id");
            dataManager.setCurTaskId(curTaskId);
            String taskId = dataManager.getBusinessTaskId();
            if (resumeNotNewStart) {
                resumeNotNewStart = false;
                dataManager.onSessionResume();
                dataManager.setWaitingForNetwork(false);
                for (TranscriberListener l : listeners) {
                    l.onTranscriberResume(taskId, strMsg);
                }
            } else {
                for (TranscriberListener l : listeners) {
                    l.onTranscriberStarted(taskId, strMsg);
                }
            }
        } else if (nuiEvent == Constants.NuiEvent.EVENT_SENTENCE_START) {
            // 恢复后第一次收到 EVENT_SENTENCE_START 时，用服务端句子起始时间校准本地时长
            AiRecordDataManager dm = AiRecordDataManager.getInstance();
            // A one-shot flag set when entering the network wait: the first sentence start after
            // resuming uses payload.time to realign the local duration. Values of 0 or below, such
            // as getTime's -1, skip the alignment but still consume the flag.
            if (dm.consumeNeedAlignDurationAfterResume()) {
                long sentenceBeginTime = getTime(strMsg);
                if (sentenceBeginTime > 0) {
                    dm.alignDurationWithSentenceBegin(sentenceBeginTime);
                    mainHandler.post(() -> floatMgr.updateTime(getElapsedMs()));
                }
                SLog.d("Teams-Log", TAG,
                        "Ai灵记时长校准:EVENT_SENTENCE_START  beginTime=" + sentenceBeginTime
                                + " duration=" + dm.calcRecordingDurationMs(),
                        true);
            }
            for (TranscriberListener l : listeners) {
                l.onSentenceBegin(strMsg);
            }
        } else if (nuiEvent == Constants.NuiEvent.EVENT_TRANSCRIBER_COMPLETE) {
            SLog.d("Teams-Log", TAG, "AI灵机当前转写任务结束，pausingNotStopping：" + pausingNotStopping, true);
            // A completion while waiting for network only ends the failed engine run, not the
            // session, so recording stays true for the retry.
            if (dataManager.isWaitingForNetwork()) {
                // 等待网络期间收到的结束事件不视为会话结束
                stopping = false;
                return;
            }
            stopping = false;
            // A pause's own stopDialog ends here; the session stays recording and paused.
            if (pausingNotStopping) {
                // 用户主动暂停之后的 stop dialog，不清 recording 状态
                return;
            }
            dataManager.setRecording(false);
            mainHandler.post(() -> {
                stopTimer();
                AiRecordHeartbeatHelper.getInstance().stop();
                for (TranscriberListener l : listeners) {
                    l.onTranscriberComplete();
                }
                Log.d(TAG, "Ai灵机onNuiEventCallback:EVENT_TRANSCRIBER_COMPLETE： " + dataManager.getSessionPhase());
                if (!"idle".equals(dataManager.getSessionPhase())) {
                    dataManager.markSessionIdle();
                    dataManager.resetSessionTiming();
                    notifyState("idle");
                    // Reports "pause-timeout" if a timeout triggered this stop, otherwise
                    // "finished".
                    notifySessionFinished(!TextUtils.isEmpty(pauseTimeout) ? pauseTimeout : "finished");
                    pauseTimeout = "";
                }
            });
        } else if (nuiEvent == Constants.NuiEvent.EVENT_ASR_PARTIAL_RESULT) {
            if (!TextUtils.isEmpty(strASRResult)) {
                for (TranscriberListener l : listeners) {
                    l.onPartialResult(strASRResult);
                }
            }
        } else if (nuiEvent == Constants.NuiEvent.EVENT_SENTENCE_END) {
            if (!TextUtils.isEmpty(strASRResult)) {
                for (TranscriberListener l : listeners) {
                    l.onSentenceEnd(strASRResult);
                }
            }
        } else if (nuiEvent == Constants.NuiEvent.EVENT_ASR_ERROR) {
            Log.d(TAG, "Ai灵记onNuiEventCallback:error ");

            stopping = false;

            // The decision runs on main, where it reads the current network and session state.
            mainHandler.post(() -> {
                boolean noNet = !Utils.isNetWorkAvailable(this);
                boolean isUserPaused = dataManager.isPaused();
                boolean isInRec = dataManager.isRecording();
                SLog.d("Teams-Log", TAG, "AI灵记onNuiEventCallback EVENT_ASR_ERROR: resultCode:"
                        + resultCode + " reason:" + AiRecordNuiHelper.getMsgWithErrorCode(this, resultCode), true);
                SLog.d("Teams-Log", TAG, "AI灵记onNuiEventCallback EVENT_ASR_ERROR: noNet："
                        + noNet + " isUserPaused:" + isUserPaused + " isInRec:" + isInRec
                        + " dataManager.isWaitingForNetwork()" + dataManager.isWaitingForNetwork(), true);

                // 走"等待网络"的两种分支:
                //   1) 录制中、用户未主动暂停,且无网络 → 进入等待态
                //   2) 已处于等待重试中,但本次仍报错:若网络仍断开就留在等待态;若网络已恢复,则再触发一次 resumeDialogFromWaiting
                if (isInRec && !isUserPaused && (noNet || dataManager.isWaitingForNetwork())) {
                    if (!dataManager.isWaitingForNetwork()) {
                        // 第一次：进入 waiting
                        enterWaitingForNetwork("asr_error_no_network");
                        return;
                    }
                    // 已在 waiting,再次失败:有网则延迟重连,没网就只留在等待态
                    if (noNet) {
                        return;
                    }
                    SLog.d("Teams-Log", TAG, "Ai灵记waiting 中 ASR_ERROR 且有网，重试 resume", true);
                    workerHandler.removeCallbacks(resumeFromWaitingRunnable);
                    workerHandler.postDelayed(resumeFromWaitingRunnable, 800L);
                    return;
                }

                // Any other error ends the session. The float window is hidden, the error is
                // reported as 40009 for no network or 40099 with the engine's message otherwise,
                // and the phase goes to idle with a paused notice whose reason is "interrupted".
                dataManager.setRecording(false);
                dataManager.setPaused(false);
                stopTimer();
                AiRecordHeartbeatHelper.getInstance().stop();
                Log.d(TAG, "Ai灵记onNuiEventCallback:  EVENT_ASR_ERROR:hide");
                floatMgr.hide();
                updateNotification(getString(R.string.rce_ai_minutes_transcription_errpr));
                if (noNet) {
                    SLog.d("Teams-Log", TAG, getString(R.string.notice_network_unavailable), true);
                    EsReportUtils.getInstance().reportAiMinutesError(CacheTask.getInstance().getUserId(), curTaskId,
                            nuiEvent.name(), getString(R.string.notice_network_unavailable));
                    notifyError(40009, getString(R.string.notice_network_unavailable));
                } else {
                    EsReportUtils.getInstance().reportAiMinutesError(CacheTask.getInstance().getUserId(), curTaskId,
                            nuiEvent.name(), strMsg);
                    notifyError(40099, AiRecordNuiHelper.getMsgWithErrorCode(this, resultCode));
                }
                dataManager.markSessionIdle();
                dataManager.resetSessionTiming();
                notifyState("idle");
                notifySessionPaused("interrupted");
            });
            return;
        } else if (nuiEvent == Constants.NuiEvent.EVENT_MIC_ERROR) {
            Log.d(TAG, "Ai灵记onNuiEventCallback: EVENT_MIC_ERROR");
            mainHandler.post(() -> {
                SLog.d("Teams-Log", TAG, getString(R.string.rc_record_error_hint), true);
                EsReportUtils.getInstance().reportAiMinutesError(CacheTask.getInstance().getUserId(), curTaskId,
                        nuiEvent.name(), strMsg);
                notifyError(40099, getString(R.string.rc_record_error_hint));
                // 麦克风异常按中断原因暂停会话
                AiRecordSessionFacade.getInstance().markPauseReasonInterrupted();
                pauseSession();
            });
        }
    }

    private String extractHeaderName(String strMsg) {
        try {
            JSONObject obj = JSON.parseObject(strMsg);
            JSONObject header = obj.getJSONObject("header");
            return header == null ? "" : header.getString("name");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns -1 for a null parse result, a missing payload or any exception. fastjson's
     * getLongValue yields 0 when "time" is absent, and callers treat 0 or below as "no time".
     */
    public long getTime(String jsonStr) {
        try {
            JSONObject resultJsonObj = JSON.parseObject(jsonStr);
            if (resultJsonObj == null) {
                SLog.d("Teams-Log", TAG, "Ai灵记JSON解析结果为null, jsonStr={}", true);
                return -1;
            }
            // 获取payload节点的JSON对象
            JSONObject payloadObj = resultJsonObj.getJSONObject("payload");
            if (payloadObj == null) {
                SLog.d("Teams-Log", TAG, "Ai灵记payload节点不存在, jsonStr={}", true);
                return -1;
            }
            // 获取payload中的time值
            return payloadObj.getLongValue("time");
        } catch (Exception e) {
            // 捕获JSON解析异常、空指针等所有异常
            SLog.d("Teams-Log", TAG, "Ai灵记解析JSON获取time失败, jsonStr={}", true);
            return -1;
        }
    }

    private String extractResultText(String strMsg) {
        try {
            JSONObject obj = JSON.parseObject(strMsg);
            JSONObject payload = obj.getJSONObject("payload");
            return payload == null ? "" : payload.getString("result");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * @param pcm 音频数据缓冲区
     * @param len 需要读取的长度
     * @return 实际读取的字节数；暂停或无 AudioRecord 时为 0，AudioRecord 未初始化时为 -1
     */
    @Override
    public int onNuiNeedAudioData(byte[] pcm, int len) {
        // A local copy lets releaseAudioRecord null the field during the read without this method
        // seeing it change.
        AudioRecord rec = audioRecord;
        if (rec == null || dataManager.isPaused()) {
            return 0;
        }
        if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
            return -1;
        }
        // The engine pulls audio at its own pace. Negative error codes from AudioRecord.read are
        // passed through unchanged, and only positive reads are saved.
        int read = rec.read(pcm, 0, len);
        if (saveAudioToFile && read > 0) {
            writeAudioToFile(pcm, read);
        }
        return read;
    }

    /**
     * Audio that arrives before the first task id is copied into the queue, since the caller's
     * buffer may be reused. Once a task id exists, the file is opened in append mode under
     * debugPath and the queued chunks are written in order before the current one.
     */
    private void writeAudioToFile(byte[] pcm, int len) {
        if (recordingAudioFile == null) {
            if (TextUtils.isEmpty(curTaskId)) {
                // 等待 task_id 首包,缓存音频数据.
                byte[] pcmClone = new byte[len];
                System.arraycopy(pcm, 0, pcmClone, 0, len);
                tmpAudioQueue.offer(pcmClone);
                return;
            } else {
                // 已经有 task id,创建文件.
                try {
                    this.recordingAudioFilePath = this.debugPath + "/tingwu_task_id_" + this.curTaskId + ".pcm";
                    recordingAudioFile = new FileOutputStream(recordingAudioFilePath, true);
                } catch (IOException e) {
                    Log.e(TAG, "writeAudioToFile", e);
                }
            }
        }

        if (recordingAudioFile != null) {
            while (!tmpAudioQueue.isEmpty()) {
                byte[] pcmTmp = tmpAudioQueue.poll();
                if (pcmTmp != null) {
                    try {
                        recordingAudioFile.write(pcmTmp);
                    } catch (IOException e) {
                        Log.e(TAG, "flush cached audio", e);
                    }
                }
            }

            try {
                recordingAudioFile.write(pcm, 0, len);
            } catch (IOException e) {
                Log.e(TAG, "writeAudioToFile", e);
            }
        }
    }

    @Override
    public void onNuiAudioStateChanged(Constants.AudioState state) {
        Log.d(TAG, "Ai灵记onNuiAudioStateChanged: " + state.name());

        // The engine opening audio starts capture unless paused; the resume paths start it
        // themselves if it is still stopped.
        if (state == Constants.AudioState.STATE_OPEN) {
            if (audioRecord != null) {
                if (!dataManager.isPaused()) {
                    audioRecord.startRecording();
                }
            }
        } else if (state == Constants.AudioState.STATE_PAUSE) {
            if (audioRecord != null) {
                // Stop failures are ignored because the record may already be stopped or released.
                try {
                    if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        audioRecord.stop();
                    }
                } catch (Exception ignored) {
                }
            }
        } else if (state == Constants.AudioState.STATE_CLOSE) {
            // On close the AudioRecord and the PCM file are released, and the next start recreates
            // them through ensureAudioRecord.
            releaseAudioRecord();
        }
    }

    @Override
    public void onNuiAudioRMSChanged(float vol) {
        for (TranscriberListener l : listeners) {
            l.onAudioRmsChanged(vol);
        }
    }

    @Override
    public void onNuiVprEventCallback(Constants.NuiVprEvent event) {
        Log.i(TAG, "onNuiVprEventCallback event=" + event);
    }

    @Override
    public void onNuiLogTrackCallback(Constants.LogLevel level, String logMessage) {
        Log.i(TAG, "onNuiLogTrackCallback level=" + level + " log=" + logMessage);
    }

    /**
     * Reasons come from the pause-reason facade on a user pause, or are "interrupted" after an ASR
     * error.
     */
    private void notifySessionPaused(String reason) {
        for (TranscriberListener l : listeners) {
            Log.d(TAG, "Ai灵记notifySessionPaused: ");
            l.onSessionPaused(reason);
        }
    }

    /**
     * Reasons sent are "finished" or "pause-timeout".
     */
    private void notifySessionFinished(String reason) {
        for (TranscriberListener l : listeners) {
            l.onSessionFinished(reason);
        }
    }

    private void notifyRecordStartAck() {
        for (TranscriberListener l : listeners) {
            l.onRecordStartAck();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Closing the app's task hides the window, posts the stop to the worker and then stops the
        // service.
        Log.d(TAG, "Ai灵记hideFloatBox:onTaskRemoved ");
        hideFloatBox();
        stopSession();
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    // ======================== 暂停超时停止录制 ========================

    private void schedulePauseTimeout() {
        // The value from getTimeoutMinutes is used directly as a millisecond delay, and 0 or less
        // disables the timeout. The idle watcher starts only when a timeout is actually armed.
        mainHandler.removeCallbacks(pauseTimeoutRunnable);
        long timeoutMs = dataManager.getTimeoutMinutes();
        if (timeoutMs <= 0) return;
        mainHandler.postDelayed(pauseTimeoutRunnable, timeoutMs);
        if (idleWatcher != null) {
            idleWatcher.start();
        }
    }

    /**
     * Also stops the idle watcher, so wake events no longer re-arm a timeout after a resume or
     * stop.
     */
    private void cancelPauseTimeout() {
        mainHandler.removeCallbacks(pauseTimeoutRunnable);
        if (idleWatcher != null) {
            idleWatcher.stop();
        }
    }

    /**
     * For example, a timeout of 600,000, a pause that started at 1,000,000 and now 1,700,000 give
     * 700,000 >= 600,000, so it is reached. A pause start of 0 or less counts as not paused.
     */
    private boolean isPauseTimeoutReached() {
        long timeoutMs = dataManager.getTimeoutMinutes();
        long pauseElapsedMs = dataManager.getPauseStartedElapsedMs();
        if (timeoutMs <= 0 || pauseElapsedMs <= 0) {
            return false;
        }
        return SystemClock.elapsedRealtime() - pauseElapsedMs >= timeoutMs;
    }

    /**
     * Re-arms with the time left measured on elapsedRealtime, so time spent asleep counts. For
     * example, timeout 600,000 with 450,000 already elapsed posts the runnable 150,000 ms out.
     */
    private void reschedulePauseTimeoutOnWake() {
        if (!dataManager.isPaused()) return;
        if (isPauseTimeoutReached()) {
            setPauseTimeoutEvent();
            return;
        }
        long remain = dataManager.getTimeoutMinutes() - (SystemClock.elapsedRealtime() - dataManager.getPauseStartedElapsedMs());
        if (remain <= 0) return;
        mainHandler.removeCallbacks(pauseTimeoutRunnable);
        mainHandler.postDelayed(pauseTimeoutRunnable, remain);
    }

    /**
     * 按暂停的剩余时长重新安排超时；已超时则直接结束
     */
    private void schedulePauseTimeoutRemaining() {
        // Cancelling first also stops the idle watcher, which is restarted below only if time
        // remains.
        cancelPauseTimeout();
        long timeoutMs = dataManager.getTimeoutMinutes();
        long pauseElapsedMs = dataManager.getPauseStartedElapsedMs();
        if (timeoutMs <= 0 || pauseElapsedMs <= 0) {
            return;
        }
        long remain = timeoutMs - (SystemClock.elapsedRealtime() - pauseElapsedMs);
        if (remain <= 0) {
            setPauseTimeoutEvent();
            return;
        }
        mainHandler.postDelayed(pauseTimeoutRunnable, remain);
        if (idleWatcher != null) {
            idleWatcher.start();
        }
    }

    /** 暂停态到达超时：隐藏浮窗并结束本次转写 */
    private void setPauseTimeoutEvent() {
        // Checks both the manager's live state and the stored flag, so a window either one thinks
        // is showing gets hidden.
        if (floatMgr.isShowing() || dataManager.isFloatBoxShowing()) {
            SLog.d("Teams-Log", TAG, "Ai灵记 pause timeout setPauseTimeoutEvent hideFloatBox", true);
            hideFloatBox();
        }
        // Set before the stop so the finish reason is known even if a completion event also
        // reports the end.
        pauseTimeout = "pause-timeout";
        SLog.d("Teams-Log", TAG, "Ai灵记 pause timeout hideFloatBox", true);
        pauseOverTimeStopTask();
    }

    /**
     * 进入等待网络恢复状态并更新通知
     */
    private void enterWaitingForNetwork(String reason) {
        dataManager.onEnterWaitingForNetwork();
        dataManager.markNeedAlignDurationAfterResume();
        dataManager.setPaused(false);
        updateNotification(getString(R.string.rce_ai_minutes_transcribing));
        AiRecordHeartbeatHelper.getInstance().stop();
        SLog.d("Teams-Log", TAG, "AI灵记enterWaitingForNetwork reason=" + reason, true);
        notifyState("waiting_network");
    }

    /**
     * Acts only while waiting for network. If still recording and not paused it posts a restart to
     * the worker; otherwise a pause or stop happened during the wait, so the wait is dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkAbleEvent(NetEvent.NetworkAbleEvent event) {
        if (event == null) {
            return;
        }
        AiRecordDataManager dm = AiRecordDataManager.getInstance();
        String taskId = dm.getBusinessTaskId();
        if (!event.isEnable()) {
            SLog.d("Teams-Log", TAG, "Ai灵记 onNetworkAbleEvent当前网络不可用，当前活跃taskId:" + taskId, true);
            return;
        }
        SLog.d("Teams-Log", TAG, "Ai灵记 onNetworkAbleEvent当前网络可用,当前活跃taskId:" + taskId, true);
        if (dm.isWaitingForNetwork()) {
            if (dm.isRecording() && !dm.isPaused()) {
                // 网络恢复，重新启动转写
                workerHandler.post(this::resumeDialogFromWaiting);
                return;
            }
            // 等网期间如果已经暂停或停录，就放弃自动恢复
            SLog.d("Teams-Log", TAG, "Ai灵记 onNetworkAbleEvent等网期间如果已经暂停/停录，" +
                    "就放弃自动恢复，当前活跃taskId:" + taskId, true);
            dm.setWaitingForNetwork(false);
        }
    }

    /**
     * The guards are re-checked on the worker because state may change between posting and
     * running, for example during the 800 ms retry delay.
     */
    private void resumeDialogFromWaiting() {
        if (!dataManager.isWaitingForNetwork()) {
            return;
        }
        if (!dataManager.isRecording() || dataManager.isPaused()) {
            dataManager.setWaitingForNetwork(false);
            return;
        }
        SLog.d("Teams-Log", TAG, "Ai灵记 onNetworkAbleEvent网络恢复，清除等待状态", true);
        if (!inited) {
            if (!ensureEngineInitialized()) {
                // A failed init with no network re-enters the wait on main; with network it just
                // returns and leaves the wait flag as it was.
                if (!Utils.isNetWorkAvailable(this)) {
                    mainHandler.post(() -> enterWaitingForNetwork("resume_init_failed_no_network"));
                }
                return;
            }
        }
        if (!hasRecordPermission()) {
            notifyError(-1, "RECORD_AUDIO not granted");
            return;
        }
        // Set before startDialog so the started event reports a resume and clears the waiting
        // state.
        resumeNotNewStart = true;
        ensureAudioRecord();
        if (audioRecord == null) {
            notifyError(-1, "AudioRecord init failed");
            return;
        }
        stopping = false;
        nui.setParams(genParams());
        int startRet = nui.startDialog(Constants.VadMode.TYPE_P2T, genDialogParams());
        Log.d(TAG, "Ai灵记resumeDialogFromWaiting 重新startDialog结果: " + startRet);
        if (startRet != 0) {
            // A failed start re-enters the wait only if the network is down again, and the resume
            // flag is cleared so a later start is not reported as a resume.
            if (!Utils.isNetWorkAvailable(this)) {
                mainHandler.post(() -> enterWaitingForNetwork("resume_startDialog_failed_no_network"));
            }
            resumeNotNewStart = false;
            return;
        }
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord.startRecording();
        }
        // Main-thread restore after a successful restart: the pause timeout is cancelled, the
        // timer and heartbeat restart and "recording" is published.
        mainHandler.post(() -> {
            cancelPauseTimeout();
            dataManager.onSessionResume();
            floatMgr.setPaused(false);
            startTimer();
            AiRecordHeartbeatHelper.getInstance().start(dataManager.getBusinessTaskId());
            updateNotification(getString(R.string.rce_ai_minutes_transcribing));
            notifyState("recording");
        });
    }

    private void emitDuration() {
        AiRecordDataManager dm = AiRecordDataManager.getInstance();
        AiMinutesBridgeEmitter.getInstance().emit(
                AiMinutesEventBuilder.duration(dm.getBusinessTaskId(), dm.calcRecordingDurationMs()));
    }
}
