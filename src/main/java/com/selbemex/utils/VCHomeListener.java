/*
 * Turns system-dialog-close broadcasts into home, long-home and recent-apps callbacks. The
 * constructor builds the filter and receiver. startListen registers the receiver with the stored
 * context and stopListen unregisters it, so the two calls must be paired. The receiver reads
 * keyListener on every broadcast, so setKeyListener can set or swap the listener at any time.
 */
package com.selbemex.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class VCHomeListener
{
    public static final String TAG = "VCHomeListener";

    private Context mContext;
    private HomeBtnReceiver mHomeBtnReceiver;
    private IntentFilter mHomeBtnIntentFilter;

    private KeyListener keyListener;

    public VCHomeListener(Context context){

        mContext = context;
        mHomeBtnIntentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        mHomeBtnReceiver = new HomeBtnReceiver();
    }

    public void setKeyListener(KeyListener l){

        keyListener = l;
    }

    public interface KeyListener{

        void home();
        void longHome();
        void recent();
    }

    public void startListen(){

        if(mContext != null){

            // The same receiver instance is kept in a field so that stopListen can unregister
            // exactly this registration.
            mContext.registerReceiver(mHomeBtnReceiver,mHomeBtnIntentFilter);
        }else{
            Log.e(TAG,"context is null and startHomeListen fail");
        }
    }

    public void stopListen(){

        if(mContext != null){
            mContext.unregisterReceiver(mHomeBtnReceiver);
        }else{
            Log.e(TAG,"context is null and stopHomeListen fail");
        }
    }


    class HomeBtnReceiver extends BroadcastReceiver{


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)){
                String reason = intent.getStringExtra("reason");
                // A broadcast is dropped if it has no reason extra or if no listener has been set
                // yet; any reason other than the three below is ignored.
                if(reason != null && keyListener != null){
                    if (reason.equals("homekey")) {
                        keyListener.home();
                    }else if (reason.equals("recentapps")) {
                        keyListener.recent();

                    }else if(reason.equals("assist")){

                        // The "assist" reason is reported to the listener as a long press of home.
                        keyListener.longHome();
                    }
                }
            }
        }
    }
}
