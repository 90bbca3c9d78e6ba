package io.rong.callkit.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.rong.callkit.zj.ZJPlayerManager;

/**
 * Hands headset plug and Bluetooth headset changes to ZJPlayerManager, which re-routes the call
 * audio.
 */
public class HeadsetPlugReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            // The sticky broadcast delivered on registration describes the current state, not a
            // change.
            if (isInitialStickyBroadcast()) {
                return;
            }
            boolean plugged = intent.getIntExtra("state", 0) == 1;
            ZJPlayerManager.getInstance().handleHeadset(new HeadsetInfo(plugged, HeadsetInfo.HeadsetType.WiredHeadset));
        } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothProfile.STATE_DISCONNECTED);
            if (state == BluetoothProfile.STATE_CONNECTED) {
                ZJPlayerManager.getInstance().handleHeadset(new HeadsetInfo(true, HeadsetInfo.HeadsetType.BluetoothA2dp));
            } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                ZJPlayerManager.getInstance().handleHeadset(new HeadsetInfo(false, HeadsetInfo.HeadsetType.BluetoothA2dp));
            }
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_OFF) {
                ZJPlayerManager.getInstance().handleHeadset(new HeadsetInfo(false, HeadsetInfo.HeadsetType.BluetoothA2dp));
            }
        }
    }
}
