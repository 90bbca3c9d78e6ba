/*
 * Passes call state to one registered MyPhoneStateListener. The constructor builds a filter for
 * the phone-state and outgoing-call broadcasts and the receiver that handles them. startListen
 * registers that receiver on the context. An outgoing-call broadcast reports onOffhook at once.
 * Any other matching broadcast makes the receiver attach its inner PhoneStateListener to
 * TelephonyManager, which then maps idle to onIdle and off-hook to onOffhook. stopListen detaches
 * that listener and unregisters the receiver, so it must follow a startListen.
 */
package com.selbemex.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class VCPhoneListener {
    public static final String TAG = "VCPhoneListener";
    private Context mContext;
    private IntentFilter mPhoneIntentFilter = null;
    private PhoneReceiver mPhoneReceiver;
    private MyPhoneStateListener mPhoneListener;

    /**
     * onOffhook fires both for the off-hook call state and for an outgoing-call broadcast, so a
     * dialled call can report it twice. The ringing state has no callback.
     */
    public interface MyPhoneStateListener {
        public void onIdle();

        public void onOffhook();
    }

    /**
     * Each callback reads this field when it fires and skips it when null, so the listener can be
     * set or swapped before or after startListen.
     */
    public void setPhoneListener(MyPhoneStateListener l) {
        this.mPhoneListener = l;
    }

    public VCPhoneListener(Context context) {
        this.mContext = context;
        mPhoneIntentFilter = new IntentFilter();
        mPhoneIntentFilter.addAction("android.intent.action.PHONE_STATE");
        mPhoneIntentFilter.addAction("android.intent.action.NEW_OUTGOING_CALL");
        mPhoneReceiver = new PhoneReceiver();
    }

    public void startListen() {
        if (mContext != null) {
            mContext.registerReceiver(mPhoneReceiver, mPhoneIntentFilter);
        } else {
            Log.e(TAG, "context is null and startPhoneListen fail");
        }
    }

    public void stopListen() {
        if (mContext != null) {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // LISTEN_NONE detaches the call-state listener that onReceive attached;
                // unregistering the receiver alone would leave those callbacks running.
                tm.listen(mPhoneReceiver.listener, PhoneStateListener.LISTEN_NONE);
            }
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered, so stopListen needs a matching startListen.
            mContext.unregisterReceiver(mPhoneReceiver);
        } else {
            Log.e(TAG, "context is null and stopPhoneListen fail");
        }

    }

    class PhoneReceiver extends BroadcastReceiver {
        /**
         * One listener object per receiver is shared by every registration in onReceive. Any state
         * other than idle or off-hook falls through the switch with no callback.
         */
        PhoneStateListener listener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        if (mPhoneListener != null) {
                            mPhoneListener.onIdle();
                        }
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        if (mPhoneListener != null) {
                            mPhoneListener.onOffhook();
                        }
                        break;
                }
            }
        };

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
                if (mPhoneListener != null) {
                    mPhoneListener.onOffhook();
                }
            } else {
                TelephonyManager tm = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                // Runs on every phone-state broadcast, passing the same listener object and event
                // mask each time.
                tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
    }
}
