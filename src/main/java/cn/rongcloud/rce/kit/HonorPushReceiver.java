/*
 * Honor push service callbacks: new tokens are only passed to the base class, and data messages
 * are logged, with an error logged when the message is null or its data is empty.
 */
package cn.rongcloud.rce.kit;

import android.text.TextUtils;

import com.hihonor.push.sdk.HonorMessageService;
import com.hihonor.push.sdk.HonorPushDataMsg;

import io.rong.push.common.RLog;

public class HonorPushReceiver extends HonorMessageService {

    @Override
    public void onNewToken(String pushToken) {
        super.onNewToken(pushToken);
    }

    @Override
    public void onMessageReceived(HonorPushDataMsg honorPushDataMsg) {
        super.onMessageReceived(honorPushDataMsg);
        RLog.d("honorPushDataMsg", "onPushMsg" + honorPushDataMsg);
        if (honorPushDataMsg == null) {
            RLog.e("HonorPushReceiver", "honorPushDataMsg is empty");
            return;
        }

        // A message with non-empty data returns here without further handling.
        if (!TextUtils.isEmpty(honorPushDataMsg.getData())) {
            return;
        }

        RLog.e("HMSPushService", "pRemoteMessage.getData is empty");
    }
}
