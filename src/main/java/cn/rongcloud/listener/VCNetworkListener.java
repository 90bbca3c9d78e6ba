/*
 * Watches connectivity broadcasts and tells a NetworkListener when the active network type changes
 * or is lost. startListen and stopListen register and unregister one receiver, guarded by the
 * shared registered flag. On each connectivity broadcast the receiver calls getNetworkType, which
 * maps the active NetworkInfo to -1, 0, 1 or 2. It compares that value with the last one it saw
 * and calls back only on a real change. getNetworkType and isNetworkConnected can also be called
 * directly, with or without the receiver registered.
 */
package cn.rongcloud.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

/**
 * 网络状态监听，包含断网及网络状态改变等情况。
 */
public class VCNetworkListener {
    private Context mContext;
    private NetworkReceiver mNetworkReceiver;
    private IntentFilter mNetworkIntentFilter;
    private ConnectivityManager mConnectivityManager;
    private static final int NETWORK_MOBILE = 0;
    private static final int NETWORK_WIFI = 1;
    private static final int NETWORD_ETHERNET = 2;//电缆
    private static final int NETWORK_NONE = -1;
    /**
     * -2 marks that no broadcast has been handled yet, so the first type seen is only recorded and
     * never reported.
     */
    private int oldNetworkType = -2;
    public static final String TAG = "VCNetworkListener";
    private NetworkListener mNetworkListener;
    private boolean registered;

    public void setmNetworkListener(NetworkListener mNetworkListener) {
        this.mNetworkListener = mNetworkListener;
    }

    /**
     * 构造方法。
     *
     * @param context
     */
    public VCNetworkListener(Context context) {
        mContext = context;
        mNetworkIntentFilter = new IntentFilter();
        mNetworkIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The outgoing-call action also reaches the receiver, but onReceive acts only on the
        // connectivity action, so these broadcasts do nothing.
        mNetworkIntentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        mNetworkReceiver = new NetworkReceiver();
        // Resolved once here, so getNetworkType can be called before startListen.
        mConnectivityManager =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * 开始监听网络状态
     * Start listening to network status
     */
    public void startListen() {
        if (mContext == null) {
            Log.e(TAG, "context is null and startHomeListen fail");
            return;
        }
        // 防止多次重复调用
        //Prevent multiple repeated calls
        if (registered) return;
        // Any registration exception is logged and leaves registered false, so startListen can
        // simply be called again.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { //33：android 13 Tiramisu
                mContext.registerReceiver(mNetworkReceiver,
                        mNetworkIntentFilter,
                        Context.RECEIVER_NOT_EXPORTED);
            }else {
                mContext.registerReceiver(mNetworkReceiver, mNetworkIntentFilter);
            }
            registered = true;
        } catch (Exception e) {
            Log.e(TAG, "startListen failed");
        }
    }

    /**
     * 停止监听网络状态
     * Stop listening for network status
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
            mContext.unregisterReceiver(mNetworkReceiver);
        } catch (Exception e) {
            Log.e(TAG, "receiver already unregistered");
        } finally {
            registered = false;
        }
    }

    /**
     * 网络监听接收。
     */
    class NetworkReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                int netWorkType = getNetworkType();
                // Trace: the first broadcast with Wi-Fi sets old from -2 to 1 with no callback,
                // and a second Wi-Fi broadcast changes nothing. A switch to mobile then calls
                // onNetworkChange(0). Losing the network then calls onNetworkDisconnect.
                if (oldNetworkType == -2 || oldNetworkType == netWorkType) {
                    oldNetworkType = netWorkType;
                } else {
                    Log.i(TAG, "network state change, networkType:"+ netWorkType);
                    // Updated before the null-listener check, so a change seen with no listener
                    // set is not reported later.
                    oldNetworkType = netWorkType;
                    if (mNetworkListener == null) {
                        return;
                    }
                    if (netWorkType != NETWORK_NONE) {
                        mNetworkListener.onNetworkChange(netWorkType);
                    } else {
                        mNetworkListener.onNetworkDisconnect();
                    }
                }
            }
        }
    }

    /**
     * 获取网络类型。
     *
     * @return -1：没有网络  1：wifi网络  0：移动网络  2：有线网络
     */
    public int getNetworkType() {
        NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
        // A network that exists but is not connected counts as no network.
        if (networkInfo != null && networkInfo.isConnected()) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return NETWORK_MOBILE;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return NETWORK_WIFI;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                return NETWORD_ETHERNET;
            }
        }
        // Also reached for a connected network of any other type, which is therefore reported as a
        // disconnect.
        return NETWORK_NONE;
    }

    public boolean isNetworkConnected() {
        // -1 is NETWORK_NONE, so this is true for mobile, Wi-Fi and Ethernet alike.
        return getNetworkType() != -1;
    }

    /**
     *网络状态监听回调
     */
    public interface NetworkListener {
        /**
         * 网络断开连接回调
         */
        void onNetworkDisconnect();

        /**
         * 网络状态改变回调
         * @param networkType
         * 值为VCNetworkListener 的常量
         * NETWORK_MOBILE = 0移动网络,
         * NETWORK_WIFI = 1wifi,
         * NETWORD_ETHERNET = 2有线网络
         */
        void onNetworkChange(int networkType);
    }

}
