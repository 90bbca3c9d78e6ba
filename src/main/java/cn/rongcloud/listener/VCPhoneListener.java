/*
 * Tells a MyPhoneStateListener when a call goes off-hook or returns to idle. Outgoing calls are
 * caught from the new-outgoing-call broadcast. Incoming calls are caught from phone-state
 * broadcasts, on which the receiver attaches a PhoneStateListener to TelephonyManager. startListen
 * registers the broadcast receiver, and stopListen removes both it and that PhoneStateListener.
 * The registered flag guards the pair against repeated calls.
 */
package cn.rongcloud.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class VCPhoneListener {

    private Context mContext;
    private PhoneReceiver mPhoneReceiver;
    private IntentFilter mPhoneIntentFilter;
    public static final String TAG = "VCPhoneListener";
    /**
     * Read by both the broadcast receiver and the PhoneStateListener at callback time, so setting
     * it later still takes effect.
     */
    private MyPhoneStateListener mPhoneListener;
    private boolean registered;

    /**
     * 设置电话状态回调，通过 onOffhook() 和 onIdle() 通知通话状态。
     *
     * @param mPhoneListener
     */
    public void setPhoneListener(MyPhoneStateListener mPhoneListener) {
        this.mPhoneListener = mPhoneListener;
    }


    public VCPhoneListener(Context context) {
        mContext = context;
        mPhoneIntentFilter = new IntentFilter();
        // Phone-state broadcasts are what trigger attaching the call-state listener in onReceive.
        mPhoneIntentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        mPhoneIntentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        mPhoneReceiver = new PhoneReceiver();
    }

    /**
     * 开始监听电话状态
     * Start listening to the phone status
     */
    public void startListen() {
        if (mContext == null) {
            Log.e(TAG, "context is null and startPhoneListen fail");
            return;
        }
        // 防止多次重复调用
        //Prevent multiple repeated calls
        if (registered) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { //33：android 13 Tiramisu
            mContext.registerReceiver(mPhoneReceiver,
                    mPhoneIntentFilter,
                    Context.RECEIVER_NOT_EXPORTED);
        }else {
            mContext.registerReceiver(mPhoneReceiver, mPhoneIntentFilter);
        }

        registered = true;
    }

    /**
     * 停止监听电话状态
     * Stop monitoring phone status
     */
    public void stopListen() {
        if (mContext == null) {
            Log.e(TAG, "context is null and stopPhoneListen fail");
            return;
        }
        // 防止取消广播失败
        //Prevent failure to cancel broadcast
        if (!registered) return;
        // The PhoneStateListener is detached first, since unregistering the receiver alone would
        // leave TelephonyManager still delivering call-state callbacks.
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            tm.listen(mPhoneReceiver.listener, PhoneStateListener.LISTEN_NONE);
        }
        try {
            mContext.unregisterReceiver(mPhoneReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "receiver already unregistered");
        } finally {
            registered = false;
        }
    }

    /**
     * 电话监听接收。
     */
    class PhoneReceiver extends BroadcastReceiver {

        /**
         * One instance per receiver, so each phone-state broadcast passes the same object to
         * listen() and stopListen can detach it by reference.
         */
        PhoneStateListener listener = new PhoneStateListener() {

            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);
                // Only idle and off-hook reach the callback, so ringing produces no notification.
                switch (state) {
                    //无任何状态时（也就是电话挂断或没有电话 ）
                    case TelephonyManager.CALL_STATE_IDLE:
                        if (mPhoneListener != null)
                            mPhoneListener.onIdle();
                        break;
                    //接起电话时
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        if (mPhoneListener != null)
                            mPhoneListener.onOffhook();
                        break;
                    //电话响铃时
                    case TelephonyManager.CALL_STATE_RINGING:

                        break;
                }

            }
        };

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // A dialled call is reported as off-hook as soon as the broadcast arrives, without
            // waiting for TelephonyManager.
            if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action))
            {//如果是拨打电话
                if (mPhoneListener != null)
                    mPhoneListener.onOffhook();
            }
            else
            {//如果是来电
                // Any other action here is a phone-state change, and listen() delivers call-state
                // updates through the listener above.
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }

    }


    public interface MyPhoneStateListener {
        /**
         * 接起电话时（接电话、向外拨打电话）
         */
        public void onOffhook();

        /**
         * 无任何状态时（也就是电话挂断或没有电话 ）
         */
        public void onIdle();
    }

}
