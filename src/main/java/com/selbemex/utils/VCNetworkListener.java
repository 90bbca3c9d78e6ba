/*
 * Watches connectivity broadcasts and reports changes in the active network type to a
 * NetworkListener. The constructor builds the filter and receiver and fetches the
 * ConnectivityManager. startListen and stopListen register and unregister the receiver and swallow
 * any exception either throws. On each connectivity broadcast, the receiver asks getNetworkType
 * for the current type and calls back only when it differs from an earlier recorded value.
 */
package com.selbemex.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class VCNetworkListener {

    public static final String TAG = "VCNetworkListener";

    private static final int NETWORK_NONE = -1;
    private static final int NETWORK_MOBILE = 0;
    private static final int NETWORK_WIFI = 1;
    private static final int NETWORD_ETHERNET = 2;

    /**
     * Holds the type seen on the last connectivity broadcast. The first broadcast after creation
     * only records a type and fires no callback.
     */
    private int oldNetworkType = -2; //-2 is uninit

    private Context mContext;
    private NetworkReceiver mNetworkReceiver;
    private IntentFilter mNetworkIntentFilter;
    private NetworkListener mNetworkListener;
    private ConnectivityManager mConnectivityManager;

    public interface NetworkListener{

        void onNetworkDisconnect();

        /**
         * network is 0 (mobile), 1 (wifi) or 2 (NETWORD_ETHERNET); a value of -1 goes to
         * onNetworkDisconnect instead.
         */
        void onNetworkChange(int network);
    }

    public VCNetworkListener(Context context){

        mContext = context;

        mNetworkIntentFilter = new IntentFilter();

        mNetworkIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mNetworkIntentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);

        mNetworkReceiver = new NetworkReceiver();

        mConnectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void setmNetworkListener(NetworkListener l){
        mNetworkListener = l;
    }

    public void startListen(){

        try {
            if (mContext != null) {

                mContext.registerReceiver(mNetworkReceiver, mNetworkIntentFilter);
            } else {
                Log.e(TAG, "context is null and startHomeListen fail");
            }
        }catch (Exception e){
            // registration failures are ignored
        }
    }

    public void stopListen(){

        try {
            if (mContext != null) {
                mContext.unregisterReceiver(mNetworkReceiver);
            } else {
                Log.e(TAG, "context is null and stopHomeListen fail");
            }
        }catch (Exception e){
            // thrown when the receiver is not registered; ignored
        }
    }

    class NetworkReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context arg0, Intent intent)
        {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
            {
                int networkType = getNetworkType();

                // Example: old 1 and new -1 calls onNetworkDisconnect. Old 1 and new 1 calls
                // nothing. Old -2 calls nothing, but the new value is still stored below.
                if(oldNetworkType != -2 && oldNetworkType != networkType){

                    Log.i(TAG,"network state change, networkType:" + networkType);
                    if(mNetworkListener != null){
                        if(networkType != -1){
                            mNetworkListener.onNetworkChange(networkType);
                        }else{
                            mNetworkListener.onNetworkDisconnect();
                        }
                    }
                }

                // The value is updated even when no listener is set, so a listener added later
                // hears only about changes after this point.
                oldNetworkType = networkType;
            }
        }
    }

    /**
     * Returns NETWORK_NONE (-1) when there is no active network, when it is not connected, and
     * when it is connected with a type other than mobile, wifi or 9.
     */
    public int getNetworkType()
    {
        int netType = NETWORK_NONE;

        NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();

        if(networkInfo != null && networkInfo.isConnected()){


            if (networkInfo.getType() == mConnectivityManager.TYPE_MOBILE)
            {
                netType = NETWORK_MOBILE;
            }
            else if (networkInfo.getType() == mConnectivityManager.TYPE_WIFI)
            {
                netType = NETWORK_WIFI;
            }else if (networkInfo.getType() == 9){
                netType = NETWORD_ETHERNET;
            }

        }

        return netType;
    }

    public boolean isNetworkConnected()
    {
        int netType = getNetworkType();

        // A connected network of an unrecognized type reports false here, because getNetworkType
        // maps it to NETWORK_NONE.
        return netType != NETWORK_NONE;
    }

}
