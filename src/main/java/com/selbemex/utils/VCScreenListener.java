/*
 * Reports screen-on, screen-off and unlock (user present) broadcasts to one ScreenStateListener.
 * The constructor prepares the filter and receiver. startListen and stopListen register and
 * unregister that receiver on the stored context, so they must be paired. getScreenState asks
 * PowerManager for the current state and fires the same onScreenOn or onScreenOff callback, so a
 * caller can learn the starting state without waiting for a broadcast.
 */
package com.selbemex.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.util.Log;

public class VCScreenListener {
    public static final String TAG = "VCScreenListener";
    private Context mContext;
    private IntentFilter screenIntentFilter = null;
    private ScreenBroadcastReceiver mScreenReceiver;
    private ScreenStateListener screenStateListener;

    /**
     * onUserPresent follows the user-present broadcast, which comes after screen-on once the
     * device is unlocked, so a listener can see both in turn.
     */
    public interface ScreenStateListener {
        public void onUserPresent();

        public void onScreenOn();

        public void onScreenOff();
    }

    public void setScreenStateListener(ScreenStateListener l) {
        this.screenStateListener = l;
    }

    public VCScreenListener(Context context) {
        this.mContext = context;
        screenIntentFilter = new IntentFilter();
        screenIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenIntentFilter.addAction(Intent.ACTION_USER_PRESENT);
        mScreenReceiver = new ScreenBroadcastReceiver();
    }

    public void startListen() {
        if (mContext != null) {
            mContext.registerReceiver(mScreenReceiver, screenIntentFilter);
        } else {
            Log.e(TAG, "context is null and startHomeListen fail");
        }
    }

    /**
     * Returns nothing; the answer goes only through the listener, and with no listener set the
     * call only queries PowerManager.
     */
    public void getScreenState() {
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        boolean screenOn = pm.isScreenOn();
        if (screenOn) {
            if (this.screenStateListener != null) {
                screenStateListener.onScreenOn();
            }
        } else {
            if (this.screenStateListener != null) {
                screenStateListener.onScreenOff();
            }
        }
    }

    public void stopListen() {
        if (mContext != null) {
            // unregisterReceiver throws IllegalArgumentException when the receiver was not
            // registered, so stopListen needs a matching startListen.
            mContext.unregisterReceiver(mScreenReceiver);
        } else {
            Log.e(TAG, "context is null and stopHomeListen fail");
        }

    }

    private class ScreenBroadcastReceiver extends BroadcastReceiver {
        /**
         * Holds the last action received; it is written before the listener check, so it changes
         * even for broadcasts that are dropped.
         */
        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            // Broadcasts that arrive while no listener is set are dropped, not queued, so call
            // getScreenState after setting one to catch up.
            if (screenStateListener == null) {
                return;
            }
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                screenStateListener.onScreenOn();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                screenStateListener.onScreenOff();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                screenStateListener.onUserPresent();
            }
        }
    }
}
