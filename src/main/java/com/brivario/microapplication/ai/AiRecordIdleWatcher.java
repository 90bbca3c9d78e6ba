/*
 * Relays screen-off, screen-on and whole-app background and foreground changes to one Callback,
 * stamping each with SystemClock.elapsedRealtime. start registers a receiver for the two screen
 * actions and adds itself as a process lifecycle observer, where process onStop maps to background
 * and onStart to foreground; stop undoes both. The registered flag makes repeated start or stop
 * calls no-ops, so one stop ends whatever one or more starts set up.
 */
package com.brivario.microapplication.ai;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import cn.rongcloud.common.util.log.SLog;

/**
 * Ai灵记 应用级空闲观察器：监听熄屏/亮屏广播与 APP 前后台切换，并回调给 {@link Callback}。
 *
 * 时间基准统一 {@link SystemClock#elapsedRealtime()}。
 */
final class AiRecordIdleWatcher implements DefaultLifecycleObserver {

    private static final String TAG = "AiRecordIdleWatcher";

    interface Callback {
        /** SCREEN_OFF：屏幕熄灭 */
        void onScreenOff(long timestampMs);
        /** SCREEN_ON：屏幕点亮 */
        void onScreenOn(long timestampMs);
        /** APP 退到后台 */
        void onAppBackground(long timestampMs);
        /** APP 回到前台 */
        void onAppForeground(long timestampMs);
    }

    private final Context appContext;
    private final Callback callback;
    private boolean registered;

    AiRecordIdleWatcher(Context context, Callback callback) {
        // Keeps the application context, so the receiver registration is not tied to the lifetime
        // of the component passed in.
        this.appContext = context.getApplicationContext();
        this.callback = callback;
    }

    /** 幂等：熄屏 + APP 生命周期 双监听整体只注册一次 */
    void start() {
        if (registered) return;
        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_SCREEN_OFF);
        f.addAction(Intent.ACTION_SCREEN_ON);
        // From Android 13 a runtime receiver registration must state an export flag; older
        // versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(screenReceiver, f, Context.RECEIVER_EXPORTED);
        } else {
            appContext.registerReceiver(screenReceiver, f);
        }
        // Adding the observer while the app is already started delivers onStart at once, so start
        // may report a foreground event immediately.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        registered = true;
        SLog.d("Teams-Log", TAG, "Ai灵记 IdleWatcher started", true);
    }

    /** 反注册，避免泄漏 */
    void stop() {
        if (!registered) return;
        // An unregister failure is ignored so the lifecycle observer is still removed and the flag
        // reset.
        try { appContext.unregisterReceiver(screenReceiver); } catch (Exception ignore) {}
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
        registered = false;
        SLog.d("Teams-Log", TAG, "Ai灵记 IdleWatcher stopped", true);
    }

    // ===== APP 生命周期 =====

    @Override public void onStop(LifecycleOwner owner)  { callback.onAppBackground(SystemClock.elapsedRealtime()); }
    /**
     * Process-level events: onStart comes when the app's first activity starts, onStop after its
     * last one stops, not per screen.
     */
    @Override public void onStart(LifecycleOwner owner) { callback.onAppForeground(SystemClock.elapsedRealtime()); }

    // ===== 熄屏广播 =====

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Null intents and other actions are ignored; the time is read before dispatch so the
            // callback gets the moment of receipt.
            if (intent == null) return;
            String action = intent.getAction();
            long nowMs = SystemClock.elapsedRealtime();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                callback.onScreenOff(nowMs);
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                callback.onScreenOn(nowMs);
            }
        }
    };

}
