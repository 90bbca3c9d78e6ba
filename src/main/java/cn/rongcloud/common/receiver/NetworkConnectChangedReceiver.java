/*
 * Broadcast receiver that, on each broadcast it receives, checks every network the
 * ConnectivityManager reports. It posts one NetEvent.NetworkAbleEvent on the default EventBus. The
 * event carries true when at least one network is connected, and false when none is connected or
 * when there are no networks at all. It also logs each network's type name and connection state
 * together in one debug line.
 */
package cn.rongcloud.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import cn.rongcloud.common.net.event.NetEvent;
import cn.rongcloud.common.util.log.SLog;

import org.greenrobot.eventbus.EventBus;

public class NetworkConnectChangedReceiver extends BroadcastReceiver {

    private static final String TAG = "NetworkConnectChangedReceiver";

    public NetworkConnectChangedReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SLog.d("Teams-HttpRequest", TAG, "网络状态发生变化");
        SLog.d("Teams-HttpRequest", TAG, "API level 大于23");
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = connectivityManager.getAllNetworks();
        // Having no networks at all is reported as unavailable.
        if(networks.length == 0) {
            SLog.d("Teams-HttpRequest", TAG, "网络连接不可用，俗称没网");
            EventBus.getDefault().post(new NetEvent.NetworkAbleEvent(false));
            return;
        }
        StringBuilder statBuilder = new StringBuilder();
        // Stays false unless some network is connected, so a list with none connected posts false,
        // just as the empty case does.
        boolean anyConnected = false;
        for (Network n : networks) {
            // The loop does not stop at the first connected network, so the log line covers every
            // network.
            NetworkInfo nInfo = connectivityManager.getNetworkInfo(n);
            // Entries are appended with no separator, e.g. "WIFI connect is trueMOBILE connect is
            // false".
            statBuilder.append(nInfo.getTypeName()).append(" connect is ").append(nInfo.isConnected());
            if (nInfo.isConnected()) {
                anyConnected = true;
            }
        }
        SLog.d("Teams-HttpRequest", TAG, statBuilder.toString());
        // Exactly one event is posted per broadcast on this path; the empty case above returns
        // after posting its own.
        EventBus.getDefault().post(new NetEvent.NetworkAbleEvent(anyConnected));
    }
}
