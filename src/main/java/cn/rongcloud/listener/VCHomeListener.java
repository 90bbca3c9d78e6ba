/*
 * Reports Home-key, recent-apps and long-press-Home presses to a caller-supplied KeyListener by
 * listening for the system's close-system-dialogs broadcast. The caller builds it with a Context,
 * sets a KeyListener, then pairs startListen with stopListen. The registered flag is the state
 * shared by those two methods, so repeated starts or stops are harmless. HomeBtnReceiver reads the
 * listener field on each broadcast, so the listener can be swapped while registered.
 */
package cn.rongcloud.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

/**
 * 监听按下Home键或长按Home键
 */
public class VCHomeListener {
    private final Context mContext;
    private final IntentFilter mHomeBtnIntentFilter;
    private final HomeBtnReceiver mHomeBtnReceiver;
    private KeyListener keyListener;
    public static final String TAG = "VCHomeListener";
    private boolean registered;

    public void setKeyListener(KeyListener keyListener) {
        this.keyListener = keyListener;
    }

    public VCHomeListener(Context context) {
        mContext = context;
        // Only this one action is received, so the reason extra is the only way the three keys are
        // told apart.
        mHomeBtnIntentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        mHomeBtnReceiver = new HomeBtnReceiver();
    }

    /**
     * 开始监听Home键
     * Start listening to the home key
     */
    public void startListen() {
        if (mContext == null) {
            Log.e(TAG, "context is null and startHomeListen fail");
            return;
        }
        // 防止多次重复调用
        //Prevent multiple repeated calls
        if (registered) return;

        // From API 33 the not-exported flag is passed explicitly; older releases use the
        // two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { //33：android 13 Tiramisu
            mContext.registerReceiver(mHomeBtnReceiver,
                    mHomeBtnIntentFilter,
                    Context.RECEIVER_NOT_EXPORTED);
        }else {
            mContext.registerReceiver(mHomeBtnReceiver, mHomeBtnIntentFilter);
        }

        // Set only after registerReceiver returns, so a throwing registration leaves the listener
        // marked as stopped.
        registered = true;
    }

    /**
     * 停止监听Home键
     * Stop listening to the home key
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
            mContext.unregisterReceiver(mHomeBtnReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "receiver already unregistered");
        } finally {
            // Cleared in finally so the flag also resets when the receiver was already gone,
            // letting a later startListen register again.
            registered = false;
        }
    }

    class HomeBtnReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                // A missing reason or an unset listener ends the callback silently.
                String reason = intent.getStringExtra("reason");
                if (reason != null && keyListener != null) {
                    // For example, reason "homekey" calls home() and "assist" calls longHome();
                    // any other reason value triggers nothing.
                    if (reason.equals("homekey")) {
                        keyListener.home();
                    } else if (reason.equals("recentapps")) {
                        keyListener.recent();
                    } else if (reason.equals("assist")) {
                        keyListener.longHome();
                    }
                }
            }
        }
    }

    public interface KeyListener {
        public void home();

        public void recent();

        public void longHome();
    }
}
