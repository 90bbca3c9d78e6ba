/*
 * Adapts Xiaomi push callbacks to the Rong PushManager. Clicks and arrivals are converted with
 * PushUtils.transformXiaomi and forwarded tagged as PushType.XIAOMI. A registration result either
 * hands the regId and app region to onReceiveToken or reports a "request_token" error with the
 * result code. Pass-through messages and other command results are only logged, and every callback
 * does nothing with a null message.
 */
package cn.rongcloud.rce.kit;

import android.content.Context;
import android.util.Log;

import cn.rongcloud.common.util.log.SLog;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import io.rong.push.PushManager;
import io.rong.push.PushType;
import io.rong.push.core.PushUtils;
import io.rong.push.notification.PushNotificationMessage;

import java.util.List;

public class MyMiReceiver extends PushMessageReceiver {

    private static final String TAG = "MyMiReceiver";

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        Log.v(TAG, "onReceivePassThroughMessage is called. ");
        if (message != null) {
            Log.v(TAG, "onReceivePassThroughMessage is called. " + message.toString());
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        if (message != null) {
            Log.d(TAG, "onNotificationMessageClicked is called. " + message.toString());
            PushNotificationMessage pushNotificationMessage = PushUtils.transformXiaomi(message);
            // The click is forwarded even when transformXiaomi returns null, unlike the arrival
            // path below, and the second argument is passed as null.
            PushManager.getInstance().onNotificationMessageClicked(context,
                    null,
                    PushType.XIAOMI,
                    pushNotificationMessage);
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        if (message != null) {
            Log.d(TAG, "onNotificationMessageArrived is called. " + message.toString());
            PushNotificationMessage pushNotificationMessage = PushUtils.transformXiaomi(message);
            // Arrivals reach PushManager only when the transform yields a message.
            if (pushNotificationMessage != null) {
                PushManager.getInstance()
                        .onNotificationMessageArrived(context,
                                PushType.XIAOMI,
                                pushNotificationMessage);
            }
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        if (message != null) {
            Log.d(TAG, "onCommandResult is called. " + message.toString());
        }
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        if (message == null) {
            return;
        }
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // A null or short argument list yields nulls instead of an index error; for example, a
        // one-element list gives regId = arguments[0] and cmdArg2 = null.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        SLog.d("Teams-Log", "push信息", "Xiaomi onReceiveRegisterResult code=" + message.getResultCode()
                + " cmd=" + command + " regId=" + cmdArg1 + " cmdArg2=" + cmdArg2);
        // Only the register command is acted on; any other command is logged above and then
        // ignored.
        if (MiPushClient.COMMAND_REGISTER.equals(command)) {
            // Result code 0 is the only success. Any other code is passed unchanged to
            // onErrorResponse, and the regId is not reported.
            if (message.getResultCode() == 0) {
                // 注册成功, 上报 regid
                PushManager.getInstance().onReceiveToken(context,
                        PushType.XIAOMI,
                        cmdArg1,
                        MiPushClient.getAppRegion(context),
                        true);
            } else {
                // 注册失败, 异常上报
                PushManager.getInstance().onErrorResponse(context,
                        PushType.XIAOMI,
                        "request_token",
                        message.getResultCode());
            }
        }

    }
}
