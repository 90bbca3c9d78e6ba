/*
 * Registers a message router with IMTask that handles multi-client, presence, device-monitor,
 * kick-off and user-type-change messages, and passes them on through EventBus, LiveData or the
 * dispatcher's reLogin. Most messages are handled only if they were sent after a CacheTask
 * timestamp, so older or replayed ones are dropped. After a connect succeeds, a default
 * push-receive setting is applied once per user, tracked by a per-user flag kept in the
 * shared-data store or in a private SharedPreferences file. Push tokens are uploaded to a server
 * path through the dispatcher's HTTP helper.
 */
package io.rong.imkit.rcelib;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import cn.rongcloud.cache.ShareData;
import cn.rongcloud.cache.TeamsShareDataManager;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.util.SPUtil;
import cn.rongcloud.common.util.SystemUtil;
import cn.rongcloud.common.util.log.SLog;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.message.KickOffMessage;
import io.rong.imkit.message.PresenceNotificationMessage;
import io.rong.imkit.message.RCEDeviceMonitorMessage;
import io.rong.imkit.message.RCEMultiClientMessage;
import io.rong.imkit.message.UserTypeChangedMessage;
import io.rong.imkit.rcelib.utils.DeviceInfoUtils;
import io.rong.imkit.utils.language.LangUtils;
import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.push.RongPushClient;
import io.rong.push.notification.PushNotificationMessage;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * context, taskDispatcher and TAG are not declared in this class but come from the ITask base; the
 * null checks on them below guard against calls made before they are set.
 */
public class DevicesManagerTask extends ITask {

    public static final String SCOPE = "multiclient";

    public static final String PC_LOCK_SCREEN = "pc_lock_screen";

    public static final String MOBILE_NOTIFY = "mobile_notify";

    /**
     * Written from presence messages about the current user and read by the router to pick its
     * return value; postValue lets the receive thread write it. It holds null until the first
     * matching presence message arrives.
     */
    private MutableLiveData<Boolean> webStatusLiveData = new MutableLiveData<>();

    /**
     * Only exposed through getNotificationLiveData; no code in this class posts a value to it.
     */
    private MutableLiveData<Boolean> notificationLiveData = new MutableLiveData<>();

    /**
     * Wall-clock milliseconds of the last accepted UserTypeChangedMessage, and 0 until one
     * arrives; it is public static so other code can read it without the instance.
     */
    public static long receiveUserTypeTime = 0;

    private static final String PUSH_DEVICE_TOKEN_URL = "/rce-app/push/deviceToken/sync";

    /**
     * The holder class is loaded on the first getInstance call, which creates the single instance
     * lazily under the JVM's class-initialisation locking.
     */
    private static class SingleTonHolder {
        private static DevicesManagerTask sIns = new DevicesManagerTask();
    }

    public static DevicesManagerTask getInstance() {
        return SingleTonHolder.sIns;
    }

    private DevicesManagerTask() {
    }

    @Override
    public void onInit(Application application, TaskDispatcher taskDispatcher) {
        super.onInit(application, taskDispatcher);
        // Each onInit call adds another router, so running it twice would handle every message
        // twice.
        IMTask.getInstance().addReceiveMessageWrapperRouter(
                new IMTask.ReceiveMessageWrapperRouter() {
                    @Override
                    public boolean onReceived(
                            Message message, int left, boolean hasPackage, boolean offline) {
                        MessageContent messageContent = message.getContent();
                        if (messageContent instanceof RCEMultiClientMessage) {
                            RCEMultiClientMessage multiClientMessage =
                                    (RCEMultiClientMessage) messageContent;
                            // Multi-client messages are gated on the cache refresh time, while the
                            // other types use the last login time; for example, with a refresh
                            // time of 1000 a message sent at 900 is ignored.
                            if (CacheTask.getInstance().getRefreshTime()
                                    < message.getSentTime()) {
                                // Only the REQUEST action is acted on, and the two types are
                                // compared by their numeric value; any other action type is
                                // dropped without effect.
                                if (multiClientMessage.getActionType().getValue()
                                        == RCEMultiClientMessage.ActionType.REQUEST.getValue()) {

                                    // 主动抛出lockMsg 给对应的界面接收
                                    EventBus.getDefault().post(multiClientMessage);

                                    //  如果是后台 进行消息 需要反馈通知
                                    if (SystemUtil.isInBackground(context)) {
                                        // In the foreground only the EventBus post above reaches
                                        // the user, while in the background a local system
                                        // notification is raised as well.
                                        sendNotification(context, message);
                                    }
                                }
                            }
                        } else if (messageContent instanceof PresenceNotificationMessage) {
                            PresenceNotificationMessage presenceMessage =
                                    (PresenceNotificationMessage) messageContent;
                            // Presence updates titled Login_Status_Mobile, and those for other
                            // users, are skipped; getUserId must not be null here. A value of
                            // "offline" maps to false, and any other value, including null, maps
                            // to true.
                            if (!"Login_Status_Mobile".equals(presenceMessage.getTitle())
                                    && CacheTask.getInstance()
                                    .getUserId()
                                    .equals(presenceMessage.getTargetId())) {
                                if ("offline".equals(presenceMessage.getValue())) {
                                    webStatusLiveData.postValue(false);
                                } else {
                                    webStatusLiveData.postValue(true);
                                }
                            }
                        } else if (messageContent instanceof RCEDeviceMonitorMessage) {
                            RCEDeviceMonitorMessage deviceMonitorMessage =
                                    (RCEDeviceMonitorMessage) messageContent;
                            if (CacheTask.getInstance().getLoginLastTime()
                                    < message.getSentTime()) {
                                String localOaid = CacheManager.getInstance().getOaid();
                                String msgOaid = deviceMonitorMessage.getDeviceId();
                                RCEDeviceMonitorMessage.ActionType actionType =
                                        deviceMonitorMessage.getActionType();
                                SLog.d(
                                        "Teams-Log",
                                        TAG,
                                        "RCE:DeviMonitor action="
                                                + actionType
                                                + " msgDeviceId="
                                                + msgOaid
                                                + " localOaid="
                                                + localOaid,
                                        true);
                                // The event is posted only for a non-empty device id that equals
                                // the local OAID, so a null local OAID never matches.
                                if (!TextUtils.isEmpty(msgOaid) && msgOaid.equals(localOaid)) {
                                    // 主动抛出deviceMonitorMessage 给对应的界面接收
                                    EventBus.getDefault().post(deviceMonitorMessage);
                                }
                            }
                        } else if (messageContent instanceof KickOffMessage) {
                            KickOffMessage kickOffMessage = (KickOffMessage) messageContent;
                            if (CacheTask.getInstance().getLoginLastTime()
                                    < message.getSentTime()) {
                                int cmdType = kickOffMessage.getCmdType();
                                SLog.d("Teams-Log", TAG, "RCE:KickoffMsg cmdType=" + cmdType, true);
                                // Only cmdType 2 triggers a reLogin of the kick-off type, and
                                // other values are just logged; a missing dispatcher also skips
                                // the reLogin.
                                if (cmdType == 2 && taskDispatcher != null) {
                                    taskDispatcher.reLogin(ITask.ReLoginType.TYPE_KICK_OFF);
                                }
                            }

                        } else if (messageContent instanceof UserTypeChangedMessage) {
                            UserTypeChangedMessage userTypeChangedMessage =
                                    (UserTypeChangedMessage) messageContent;
                            if (CacheTask.getInstance().getLoginLastTime()
                                    < message.getSentTime()){
                                // The time is recorded and both caches are cleared before the
                                // post, so subscribers see the cleared state when they react.
                                receiveUserTypeTime = System.currentTimeMillis();
                                CacheTask.getInstance().clearAllCache();
                                CacheTask.getInstance().cleanCurrentLoginRecord();
                                EventBus.getDefault().post(userTypeChangedMessage);
                            }

                        }
                        // The result depends only on the web status: true when it is known and
                        // true, false when it is null or false, whatever message type arrived.
                        Boolean webValue = webStatusLiveData.getValue();
                        Boolean notificationValue = notificationLiveData.getValue();
                        if ((webValue != null && webValue)) {
                            return true;
                        }
                        return false;
                    }
                });
    }

    /**
     * Builds a local push notification of SYSTEM conversation type with a fixed title, copying the
     * object name, target id and received time from the message. The content text is Chinese when
     * the current language is the China locale, and English otherwise.
     */
    public void sendNotification(Context context, Message message) {
        PushNotificationMessage pushMessage = new PushNotificationMessage();
        pushMessage.setObjectName(message.getObjectName());
        pushMessage.setTargetId(message.getTargetId());
        pushMessage.setReceivedTime(message.getReceivedTime());

        // 唤醒推送
        // 用系统消息类型区分
        pushMessage.setConversationType(RongPushClient.ConversationType.SYSTEM);
        pushMessage.setPushTitle("RCE");
        LangUtils.RCLocale rcLocale = LangUtils.getCurrentLanguage(context);
        if (rcLocale.value().equals(LangUtils.RCLocale.LOCALE_CHINA.value())) {
            pushMessage.setPushContent("解锁你的电脑端 RCE");
        } else {
            pushMessage.setPushContent("Unlock RCE on your PC");
        }
        RongPushClient.sendNotification(context, pushMessage);
    }

    /**
     * Queries the push-receive status and makes no change on success. On an error other than
     * user-setting-disabled or setting-sync-failed, it turns push reception on and ignores the
     * outcome of that call.
     */
    public void setDefaultPushSetting() {
        RongIMClient.getInstance()
                .getPushReceiveStatus(
                        new RongIMClient.ResultCallback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean aBoolean) {}

                            @Override
                            public void onError(RongIMClient.ErrorCode errorCode) {
                                if (errorCode.getValue()
                                                == IRongCoreEnum.CoreErrorCode.RC_USER_SETTING_DISABLED.getValue()
                                        || errorCode
                                                == RongIMClient.ErrorCode.RC_SETTING_SYNC_FAILED) {
                                    return;
                                }
                                RongIMClient.getInstance()
                                        .setPushReceiveStatus(
                                                true,
                                                new RongIMClient.OperationCallback() {
                                                    @Override
                                                    public void onSuccess() {}

                                                    @Override
                                                    public void onError(
                                                            RongIMClient.ErrorCode errorCode) {}
                                                });
                            }
                        });
    }

    @Override
    protected void onConnectSuccess(String userId) {
        super.onConnectSuccess(userId);
        if (context != null) {
            // Example: on the first connect for a user, with neither store holding the flag, the
            // else branch reads false from the file, writes true to the shared store, applies the
            // default and marks the file. On the next connect the MMKV key exists and reads true,
            // so nothing is done.
            boolean isContainInMMKV =
                    SPUtil.isContainKeyForMMKV(
                            "isSettingPush_" + userId, 3);
            if (isContainInMMKV) {
                boolean tempIsSet =
                        TeamsShareDataManager.getInstance()
                                .getBoolean(
                                        "isSettingPush_" + userId,
                                        false,
                                        ShareData.TEAMS);
                if (!tempIsSet) {
                    setDefaultPushSetting();
                    TeamsShareDataManager.getInstance()
                            .put(
                                    "isSettingPush_" + userId,
                                    true,
                                    ShareData.TEAMS);
                }
            } else {
                SharedPreferences sp =
                        context.getSharedPreferences("RcePushSettingSp", Context.MODE_PRIVATE);
                boolean isSetting = sp.getBoolean("isSettingPush_" + userId, false);
                // The shared store is marked before the file flag is checked, so every later
                // connect takes the MMKV branch whether or not the default was applied here.
                TeamsShareDataManager.getInstance()
                        .put(
                                "isSettingPush_" + userId,
                                true,
                                ShareData.TEAMS);
                if (!isSetting) {
                    // 用户连接成功后设置推送模式
                    setDefaultPushSetting();
                    sp.edit().putBoolean("isSettingPush_" + userId, true).apply();
                }
            }
        }
    }

    public MutableLiveData<Boolean> getWebStatusLiveData() {
        return webStatusLiveData;
    }

    public MutableLiveData<Boolean> getNotificationLiveData() {
        return notificationLiveData;
    }

    /**
     * Same name as the file opened in onConnectSuccess, which passes the literal rather than this
     * constant.
     */
    public static final String RCE_PUSH_SETTING_SP = "RcePushSettingSp";

    /** 上报荣耀 token */
    public void reportHonorToken(String token) {
        // Delegates with a fixed push type string, so it has the same preconditions and failure
        // handling as reportPushToken.
        reportPushToken(token, "HONOR");
    }

    /**
     * With a missing dispatcher or HTTP helper, or an empty token or type, the method only logs
     * and returns, with no retry. A failed upload is logged and dropped.
     */
    public void reportPushToken(final String pushToken, final String pushType) {
        if (taskDispatcher == null
                || taskDispatcher.getHttpClientHelper() == null
                || TextUtils.isEmpty(pushToken)
                || TextUtils.isEmpty(pushType)) {
            SLog.e(
                    "Teams-Log",
                    TAG,
                    "reportPushToken taskDispatcher or httpClientHelper or pushToken/pushType is not init",
                    true);
            return;
        }
        // The form sends the token, the device id from CacheManager, the push type, a fixed
        // deviceType, the phone model under the osVersion key, a fixed sdkVersion and the app
        // package name; context must be set here because it is not null-checked.
        Map<String, String> keyValue = new HashMap<>();
        keyValue.put("token", pushToken);
        keyValue.put("deviceId", CacheManager.getInstance().getDeviceId());
        keyValue.put("pushType", pushType);
        keyValue.put("deviceType", "android");
        keyValue.put("osVersion", DeviceInfoUtils.getPhoneModel());
        keyValue.put("sdkVersion", "5.20.0.60");
        keyValue.put("packageName", context.getPackageName());

        // The callback only logs the outcome; a success logs the server's Boolean and a failure
        // logs the error code.
        taskDispatcher
                .getHttpClientHelper()
                .post(
                        PUSH_DEVICE_TOKEN_URL,
                        keyValue,
                        new Callback<Boolean>() {
                            @Override
                            public void onSuccess(Boolean aBoolean) {
                                Log.d(TAG, "reportPushToken onSuccess pushType=" + pushType + " result=" + aBoolean);
                            }

                            @Override
                            public void onFail(RceErrorCode rceErrorCode) {
                                SLog.e(
                                        "Teams-Log",
                                        TAG,
                                        "reportPushToken onFail pushType=" + pushType + " error=" + rceErrorCode,
                                        true);
                            }
                        });
    }
}
