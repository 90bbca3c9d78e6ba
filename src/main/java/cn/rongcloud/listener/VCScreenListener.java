/*
 * Forwards screen-on, screen-off and user-unlock broadcasts to a ScreenStateListener. startListen
 * and stopListen register and unregister one receiver, and the shared registered flag makes
 * repeated calls harmless. getScreenState asks PowerManager for the current state and reports it
 * through the same onScreenOn and onScreenOff callbacks. It works without the receiver being
 * registered.
 */
package cn.rongcloud.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

public class VCScreenListener {
    private Context mContext;
    private boolean registered;
    private ScreenStateListener screenStateListener;
    private ScreenBroadcastReceiver mScreenReceiver;
    private IntentFilter screenIntentFilter;
    public static final String TAG = "VCScreenListener";

    public void setScreenStateListener(ScreenStateListener screenStateListener) {
        this.screenStateListener = screenStateListener;
    }

    public VCScreenListener(Context context) {
        mContext = context;
        screenIntentFilter = new IntentFilter();
        screenIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // User-present arrives after the screen is turned on and the user has got past the lock
        // screen, so it maps to onUserPresent.
        screenIntentFilter.addAction(Intent.ACTION_USER_PRESENT);
        mScreenReceiver = new ScreenBroadcastReceiver();
    }

    /**
     * 开始监听屏幕状态
     */
    public void startListen() {
        if (mContext == null) {
            Log.e(TAG, "context is null and startHomeListen fail");
            return;
        }
        // 防止多次重复调用
        //Prevent multiple repeated calls
        if (registered) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { //33：android 13 Tiramisu
            mContext.registerReceiver(mScreenReceiver,
                    screenIntentFilter,
                    Context.RECEIVER_NOT_EXPORTED);
        }else {
            mContext.registerReceiver(mScreenReceiver, screenIntentFilter);
        }

        registered = true;
    }

    /**
     * 获取屏幕状态
     */
    public void getScreenState() {
        // The state is read from PowerManager at call time, and a null listener makes this a
        // silent no-op.
        PowerManager manager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        if (manager.isScreenOn()) {
            if (screenStateListener != null) {
                screenStateListener.onScreenOn();
            }
        } else {
            if (screenStateListener != null) {
                screenStateListener.onScreenOff();
            }
        }
    }

    /**
     * 停止监听屏幕状态
     */
    public void stopListen() {
        if (mContext == null) {
            Log.e(TAG, "context is null and stopHomeListen fail");
            return;
        }
        // 防止取消广播失败
        //Prevent failure to cancel broadcast
        if (!registered) return;
        try {
            mContext.unregisterReceiver(mScreenReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "receiver already unregistered");
        } finally {
            registered = false;
        }
    }

    private class ScreenBroadcastReceiver extends BroadcastReceiver {
        /**
         * Holds the last action received, but it is reassigned at the start of each onReceive.
         */
        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            action = intent.getAction();
            // The receiver calls the listener without a null check, so setScreenStateListener must
            // be called before startListen.
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                screenStateListener.onScreenOn();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                screenStateListener.onScreenOff();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                screenStateListener.onUserPresent();
            }
        }

    }

    /**
     * Each callback runs once per matching broadcast, and onScreenOn and onScreenOff also run once
     * per getScreenState call.
     */
    public interface ScreenStateListener {// 返回给调用者屏幕状态信息
        public void onScreenOn();

        public void onScreenOff();

        public void onUserPresent();
    }


}
