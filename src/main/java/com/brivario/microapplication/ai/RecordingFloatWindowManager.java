/*
 * Shows one app-wide draggable overlay window with the recording's elapsed time, its paused state,
 * a waveform animation and a pause button. show inflates the layout, binds the child views,
 * attaches a drag/tap touch listener and adds the view through WindowManager. hide removes it, and
 * releaseInternal drops every view and context reference, so the next show rebuilds the window
 * from scratch. Callers push state in through updateTime and setPaused, which redraw the timer
 * text and waveform. User actions go out through Listener; a tap with no listener set falls back
 * to AiRecordLaunchHelper.
 */
package com.brivario.microapplication.ai;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.common.application.MultiDexApp;
import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.widget.FloatingRecordingWaveformView;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.brivario.teamslib.R;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * 录音悬浮小窗：可拖动，点击时交给 {@link Listener}，未设置时由 {@link AiRecordLaunchHelper} 处理。
 * Application 上下文 + TYPE_APPLICATION_OVERLAY。
 */
public class RecordingFloatWindowManager {

    /**
     * Largest change in window position, in pixels on each axis between touch-down and release,
     * for which the release still counts as a tap rather than a drag.
     */
    private static final int CLICK_SLOP_PX = 20;

    /**
     * Holder idiom: the single instance is created the first time getInstance touches Holder, and
     * JVM class initialization guarantees it is built once.
     */
    private static final class Holder {
        private static final RecordingFloatWindowManager INSTANCE = new RecordingFloatWindowManager();
    }

    public static RecordingFloatWindowManager getInstance() {
        return Holder.INSTANCE;
    }

    private Context mAppContext;
    /**
     * Context passed to show, kept so a tap launches from the caller's context rather than the
     * application context; it is cleared on hide.
     */
    private Context mBizContext;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private View floatView;
    private Listener listener;
    private LinearLayout rootLayout;
    private FloatingRecordingWaveformView waveformView;
    private TextView timerView;
    private ImageView pauseView;
    private boolean showing;
    private boolean paused;
    /**
     * Last value from updateTime; releaseInternal does not reset it, so a later show redraws the
     * last known time.
     */
    private long lastElapsedMs;

    private RecordingFloatWindowManager() {
    }

    public boolean isShowing() {
        return showing;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean show() {
        return show(MultiDexApp.getContext());
    }

    /**
     * Returns true when the window is on screen, or already was. Returns false for a null context,
     * for a missing overlay permission (after a toast), or when addView fails.
     */
    public boolean show(Context context) {
        Log.d("1213","纪听show: context == null："+(context == null));
        Log.d("1213","纪听show: showing："+showing);

        if (context == null) {
            return false;
        }
        // Both contexts are refreshed even when the window is already showing, so a later tap uses
        // the most recent caller's context.
        mAppContext = context.getApplicationContext();
        mBizContext = context;
        // Already showing: only resync the UI with the current paused state and time; no second
        // view is added.
        if (showing) {
            updatePauseUi();
            refreshTimerText();
            return true;
        }
        if (!checkFloatPermission(mAppContext)) {
            ToastUtil.showToastLong(R.string.qf_txt_permission_overlay_alert_floatbox_content);
            return false;
        }
        windowManager = (WindowManager) mAppContext.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = createLayoutParams();
        floatView = LayoutInflater.from(mAppContext).inflate(R.layout.layout_recording_float, null);
        bindViews(floatView);
        floatView.setOnTouchListener(createTouchListener());
        try {
            // If addView throws, all references are dropped and showing stays false, so a later
            // show starts over.
            windowManager.addView(floatView, layoutParams);
            showing = true;
            updatePauseUi();
            refreshTimerText();
            return true;
        } catch (Exception e) {
            releaseInternal();
            return false;
        }
    }

    /**
     * Does nothing when not showing. A removeView exception is swallowed so that references are
     * still released and showing becomes false.
     */
    public void hide() {
        if (!showing) {
            return;
        }
        if (waveformView != null) {
            waveformView.stopAnim();
        }
        try {
            if (windowManager != null && floatView != null) {
                windowManager.removeView(floatView);
            }
        } catch (Exception ignored) {
        }
        releaseInternal();
    }

    /**
     * The value is stored even with no window; refreshTimerText returns early while timerView is
     * null.
     */
    public void updateTime(long elapsedMs) {
        lastElapsedMs = elapsedMs;
        refreshTimerText();
    }

    /**
     * Only records the state and refreshes the UI without notifying the listener, so this is how
     * the owner confirms a toggle requested through onPauseToggle.
     */
    public void setPaused(boolean isPaused) {
        paused = isPaused;
        updatePauseUi();
        refreshTimerText();
    }

    private void bindViews(View view) {
        rootLayout = view.findViewById(R.id.recording_float_root);
        waveformView = view.findViewById(R.id.float_waveform_view);
        timerView = view.findViewById(R.id.float_timer);
        pauseView = view.findViewById(R.id.float_pause);
        pauseView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // 通话占用麦克风时不允许从暂停恢复，只提示；不修改 {@link #paused}。
                if (paused && AiRecordManager.getInstance().isMicOccupiedByCall()) {
                    ToastUtil.showToast(R.string.rce_on_a_call);
                    return;
                }
                // Requests the opposite state; paused itself changes only when the owner calls
                // setPaused back. With no listener set, the click has no effect.
                boolean next = !paused;
                if (listener != null) {
                    listener.onPauseToggle(next);
                }
            }
        });
    }

    private void refreshTimerText() {
        if (timerView == null) {
            return;
        }
        String time = formatElapsed(lastElapsedMs);
        int resId = paused ? R.string.rce_recording_float_paused : R.string.rce_recording_float_recording;
        // The formatted time fills the string resource's argument. For example, 75000 ms while
        // paused gives "00:01:15" in the paused template.
        timerView.setText(mAppContext.getString(resId, time));
    }

    private void updatePauseUi() {
        if (waveformView == null || pauseView == null) {
            return;
        }
        if (paused) {
            waveformView.stopAnim();
            pauseView.setImageResource(R.drawable.icon_ai_munites_pause);
        } else {
            waveformView.startAnim();
            pauseView.setImageResource(R.drawable.icon_ai_munites_recording);
        }
    }

    /**
     * A drag moves the window by raw pointer deltas. A release is a tap only if the net window
     * displacement since ACTION_DOWN stays within CLICK_SLOP_PX on both axes. Every event is
     * consumed so the whole gesture keeps arriving here.
     */
    private View.OnTouchListener createTouchListener() {
        return new View.OnTouchListener() {
            private float lastRawX;
            private float lastRawY;
            private int downOffsetX;
            private int downOffsetY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // After hide there is no window to move, so events are simply consumed.
                if (layoutParams == null || windowManager == null) {
                    return true;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastRawX = event.getRawX();
                        lastRawY = event.getRawY();
                        downOffsetX = layoutParams.x;
                        downOffsetY = layoutParams.y;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float deltaX = event.getRawX() - lastRawX;
                        float deltaY = event.getRawY() - lastRawY;
                        // The cast truncates each delta while lastRawX/Y advance by the full
                        // delta, so fractions are lost per move event; a delta of 2.7 px moves the
                        // window 2 px.
                        layoutParams.x += (int) deltaX;
                        layoutParams.y += (int) deltaY;
                        lastRawX = event.getRawX();
                        lastRawY = event.getRawY();
                        windowManager.updateViewLayout(v, layoutParams);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Net displacement is used, so dragging away and back still counts as a
                        // tap. Example: down at x=300, up at x=315 gives moveX 15 ≤ 20, a tap
                        // unless the fast-double-click guard rejects it.
                        int moveX = Math.abs(layoutParams.x - downOffsetX);
                        int moveY = Math.abs(layoutParams.y - downOffsetY);
                        if (moveX <= CLICK_SLOP_PX && moveY <= CLICK_SLOP_PX && !KeyBoardUtil.isFastDoubleClick()) {
                            onClickToResume();
                        }
                        break;
                }
                return true;
            }
        };
    }

    private void onClickToResume() {
        Context ctx = mBizContext != null ? mBizContext : mAppContext;
        if (listener != null) {
            listener.onFloatClick(ctx);
            return;
        }
        AiRecordLaunchHelper.launchFromFloatClick(ctx);
    }

    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        int overlayType;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            overlayType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            overlayType = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // The overlay type is set only when permission is granted; otherwise the LayoutParams
        // default type remains.
        if (checkFloatPermission(mAppContext)) {
            params.type = overlayType;
        }
        // Not focusable, so key input stays with the underlying app; NOT_TOUCH_MODAL lets touches
        // outside the window pass through to it.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        params.format = PixelFormat.TRANSLUCENT;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.START | Gravity.TOP;
        int screenWidth = mAppContext.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = mAppContext.getResources().getDisplayMetrics().heightPixels;
        int initialWidth = dp(120);
        // Places an assumed 120 dp wide window 16 dp from the right edge. At width 1080 px and
        // density 3: 1080 − 360 − 48 = 672. The max keeps it at least 16 dp from the left on
        // narrow screens.
        params.x = Math.max(dp(16), screenWidth - initialWidth - dp(16));
        params.y = dp(100);
        return params;
    }

    public static boolean checkFloatPermission(Context context) {
        return Settings.canDrawOverlays(context);
    }

    /**
     * paused, lastElapsedMs and listener are not reset here, so they survive across hide and show.
     */
    private void releaseInternal() {
        showing = false;
        floatView = null;
        mBizContext = null;
        mAppContext = null;
        rootLayout = null;
        waveformView = null;
        timerView = null;
        pauseView = null;
        windowManager = null;
        layoutParams = null;
    }

    private int dp(int value) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 16 dp at density 1.33 is 21.28
        // + 0.5, which gives 21.
        return (int) (value * mAppContext.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static String formatElapsed(long elapsedMs) {
        // Negative input clamps to zero, and sub-second remainders are truncated. 3,725,400 ms is
        // 3725 s, which formats as 01:02:05. Hours are not wrapped, so 100 hours gives
        // "100:00:00".
        long totalSeconds = TimeUnit.MILLISECONDS.toSeconds(Math.max(0L, elapsedMs));
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * 切换小窗可见性（不销毁 view，仅改 visibility）。
     */
    public void setVisible(boolean visible) {
        // Acts only on a window that is currently shown. Making it visible restarts the waveform
        // through updatePauseUi unless paused; hiding it stops the waveform.
        if (floatView == null || !showing) {
            return;
        }
        floatView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            updatePauseUi();
            refreshTimerText();
        } else if (waveformView != null) {
            waveformView.stopAnim();
        }
    }

    /**
     * Outbound user actions; the manager keeps one listener, and setListener replaces it.
     */
    public interface Listener {
        /** 点击浮窗时回调；未设置 Listener 时走默认跳转 */
        void onFloatClick(Context context);

        /** 小窗内点击暂停/继续，传入取反后的 paused 状态 */
        void onPauseToggle(boolean nextPaused);
    }
}
