/*
 * Handles Rong push events for the app. A static listener, installed from RceApp, watches token
 * receipt and reporting, Huawei registration errors and clicks. The receiver instance filters
 * repeated arrivals, sets launcher badges and hands call pushes on. Clicks from both paths go
 * through handleNotificationClick. It launches SplashActivity when MainActivity has not been
 * created, asks the server about lock-screen state for multi-client notices, and otherwise opens
 * MainActivity with extras filled from the message and its intent data Uri. Token bookkeeping is
 * delegated to PushTokenCacheUtil.
 */
package cn.rongcloud.rce.kit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.net.client.ErrorCodeResult;
import cn.rongcloud.common.net.client.ResultRceCallBack;
import cn.rongcloud.common.net.client.RetrofitClient;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.rce.kit.ui.MainActivity;
import cn.rongcloud.rce.kit.ui.SplashActivity;
import cn.rongcloud.rce.kit.ui.login.MultiClientActivity;
import cn.rongcloud.rce.kit.ui.login.model.IMoreDevicesService;
import cn.rongcloud.rce.kit.ui.util.PushTokenCacheUtil;

import io.rong.callkit.zj.call.CallPushReceiverManager;
import io.rong.imkit.model.DevicesManagerStatusInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.push.PushEventListener;
import io.rong.push.PushType;
import io.rong.push.RongPushClient;
import io.rong.push.core.PushUtils;
import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

import org.greenrobot.eventbus.EventBus;

/**
 * 推送相关类
 */

public class RcePushReceiver extends PushMessageReceiver {
    String notificationId = "";
    //记录上一次接收到的推送消息，用于过滤重复推送
    private PushNotificationMessage lastMessage;

    /**
     * Static, so RceApp.onCreate can install it once; it must run before tokens or clicks arrive
     * for this listener to see them.
     */
    public static void installPushEventListener() {
        /*
         * 注册 PUSH 事件监听
         * 注册后开发者能在点击推送通知和收到 Token 时获得通知。
         * */
        RongPushClient.setPushEventListener(new PushEventListener() {
            @Override
            public boolean preNotificationMessageArrived(
                    Context context,
                    PushType pushType,
                    PushNotificationMessage pushNotificationMessage) {
                // Returns false for every message, adding no handling before the arrival.
                return false;
            }

            @Override
            public void afterNotificationMessageArrived(
                    Context context,
                    PushType pushType,
                    PushNotificationMessage pushNotificationMessage) {
            }

            @Override
            public boolean onNotificationMessageClicked(
                    Context context,
                    PushType pushType,
                    PushNotificationMessage pushNotificationMessage) {
                // Clicks arriving here and through the receiver override both end in
                // handleNotificationClick, so the routing lives in one place.
                return handleNotificationClick(context, pushType, pushNotificationMessage);
        }

            @Override
            public void onThirdPartyPushState(PushType pushType,
                                              String action,
                                              long resultCode) {
                //第三方推送注册状态
                if (pushType.equals(PushType.HUAWEI) && resultCode !=0){
                    // Any non-zero Huawei result is posted as a sticky event, so a subscriber that
                    // registers later still receives the error code.
                    RouterEvent.ResolveHWPushEvent resolveHWPushEvent = new RouterEvent.ResolveHWPushEvent();
                    resolveHWPushEvent.setErrorCode(resultCode);
                    EventBus.getDefault().postSticky(resolveHWPushEvent);
                }
                // This one Huawei result code also sets SealNotificationReceiver.needUpdate; the
                // sticky event above is still posted for it.
                if (pushType.equals(PushType.HUAWEI) && resultCode == 907135003) SealNotificationReceiver.needUpdate = true;
            }

            @Override
            public void onTokenReceived(PushType pushType, String token) {
                // Push Token 的监听
                boolean alreadyReported = PushTokenCacheUtil.isTokenReported(BaseApplication.getContext(), pushType, token);
                SLog.d("Teams-Log", "push信息", "onTokenReceived pushType=" + pushType
                        + " alreadyReported=" + alreadyReported
                        + " token=" + token);
                // A token already recorded as reported is only logged. Otherwise a retry of
                // unreported tokens is scheduled with the current Rong token, unless the app is
                // already retrying.
                if (alreadyReported) {
                    SLog.d("Teams-Log", "push信息", "本次无需上报(已上报过) pushType=" + pushType);
                } else if (!PushTokenCacheUtil.isAppRetrying()) {
                    // 补报未上报的 token
                    String currentRongToken = CacheManager.getInstance().getToken();
                    PushTokenCacheUtil.scheduleRetryUnreportedTokens(
                            BaseApplication.getContext(), currentRongToken);
                }
                // For any non-null vendor type other than RONG, the stale Rong token is pruned,
                // whether or not this token was reported.
                if (pushType != null && pushType != PushType.RONG) {
                    PushTokenCacheUtil.pruneStaleRongToken(BaseApplication.getContext(), pushType);
                }
            }

            @Override
            public void onTokenReportResult(PushType oldPushType,
                                            int resultCode,
                                            PushType reportedPushType,
                                            String token) {
                // 上报结果code为 0和200均为成功
                boolean success = (resultCode == 0 || resultCode == 200)
                        && (reportedPushType != null && !TextUtils.isEmpty(token));
                // Success also needs a reported type and a non-empty token, so code 200 with an
                // empty token is logged as a failure.
                SLog.d("Teams-Log", "push信息", (success ? "上报成功" : "上报失败")
                        + " old=" + oldPushType
                        + " report=" + reportedPushType
                        + " code=" + resultCode
                        + " token=" + token);
                // Only a successful report for a vendor type prunes the stale Rong token.
                if (success && reportedPushType != null && reportedPushType != PushType.RONG) {
                    PushTokenCacheUtil.pruneStaleRongToken(BaseApplication.getContext(), reportedPushType);
                }
            }
        });
    }

    /**
     * A message equal to the previous one returns true at once, skipping the badge, call handling
     * and radar report.
     */
    @Override
    public boolean onNotificationMessageArrived(Context context, PushType pushType, PushNotificationMessage pushNotificationMessage) {
        if (pushNotificationMessage != null && pushNotificationMessage.equals(lastMessage)){
            return true;
        }
        // lastMessage belongs to this receiver instance, so only repeats seen by the same instance
        // are filtered.
        lastMessage = pushNotificationMessage;

        // Sets the badge to 1 on each arrival rather than adding to a count.
        setBadgeNum(context,1);
        SLog.e("Teams-Log", this.getClass().getSimpleName(), "onNotificationMessageArrived: message内容为: " + pushNotificationMessage.getPushContent());


        //通话推送需要提前处理
        CallPushReceiverManager.getInstance().handlePushMessage(context,pushNotificationMessage);
        // The radar marker joins domain and account with an underscore; for example, domain "dom"
        // and account "acc" give "dom_acc".
        String currentUserDomain = CacheManager.getInstance().getCacheGetWayDomainAccount();
        String currentAccount = CacheManager.getInstance().getCacheGetWayAccountName();
        String strUserMark = currentUserDomain+"_"+currentAccount;
        RadarUtils.getInstance().onEventVersion2("backgroud_push",strUserMark,"active_process_arrived");
        // Every message that is not a repeat returns false.
        return false;
    }

    /**
     * Cold-start path: starts SplashActivity in a new task, which a non-activity context requires,
     * carrying only the push data Uri; a failed start is logged, not thrown.
     */
    private static void launchSplashFromPush(Context context, PushNotificationMessage pushNotificationMessage) {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri pushData = pushDataUri(pushNotificationMessage);
        // Without a Uri the splash screen starts with no data.
        if (pushData != null) {
            intent.setData(pushData);
        }
        try {
            context.startActivity(intent);
            SLog.d("Teams-Log", "RcePushReceiver","冷启动已拉起 Splash data=" + pushData, true);
        } catch (Exception e) {
            SLog.e("Teams-Log", "RcePushReceiver","冷启动拉起 Splash 失败: " + e.getMessage(), true);
        }
    }

    /** 热启动: 进程存活时直接拉起 MainActivity 并携带推送参数 */
    private static boolean launchMainFromPush(Context context, PushNotificationMessage pushNotificationMessage) {
        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP removes activities above an existing MainActivity, so the push lands on that
        // instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        fillPushExtras(intent, pushNotificationMessage);
        try {
            context.startActivity(intent);
            SLog.d("Teams-Log", "RcePushReceiver",
                    "热启动已拉起 Main targetId=" + (pushNotificationMessage != null ? pushNotificationMessage.getTargetId() : null)
                            + " type=" + (pushNotificationMessage != null ? pushNotificationMessage.getConversationType() : null),
                    true);
            // The click handler returns this flag, so true means startActivity did not throw.
            return true;
        } catch (Exception e) {
            SLog.e("Teams-Log", "RcePushReceiver", "热启动拉起 Main 失败: " + e.getMessage(), true);
            return false;
        }
    }

    /** 从推送消息及其 data Uri 中补齐 targetId / conversationType / title，写入 intent 的 extra */
    private static void fillPushExtras(Intent intent, PushNotificationMessage message) {
        if (message == null) return;
        String targetId = message.getTargetId();
        String title = message.getPushTitle();
        // The title falls back to the target user name, then to the Uri's title query parameter.
        if (TextUtils.isEmpty(title)) {
            title = message.getTargetUserName();
        }
        String conversationType = message.getConversationType() != null
                ? message.getConversationType().name() : null;

        Uri data = pushDataUri(message);
        if (data != null) {
            intent.setData(data);
            // Uri values only fill gaps, and fields from the message win. For example, with no
            // targetId and a Uri ending in /private?targetId=42, targetId becomes 42 and the
            // conversation type becomes private.
            if (TextUtils.isEmpty(targetId)) targetId = data.getQueryParameter("targetId");
            if (TextUtils.isEmpty(title)) title = data.getQueryParameter("title");
            if (TextUtils.isEmpty(conversationType)) {
                String lastSeg = data.getLastPathSegment();
                // A last segment of conversationlist, in any case, names the list screen, not a
                // conversation type, so it is not used.
                if (!TextUtils.isEmpty(lastSeg)
                        && !"conversationlist".equalsIgnoreCase(lastSeg)) {
                    conversationType = lastSeg;
                }
            }
        }

        // Extras are written only when there is a targetId; without one, a known type or title is
        // dropped as well.
        if (!TextUtils.isEmpty(targetId)) {
            intent.putExtra(CommonConstant.IS_FROM_OUT, true);
            intent.putExtra(CommonConstant.ConversationConst.TARGET_ID, targetId);
            if (!TextUtils.isEmpty(conversationType)) {
                intent.putExtra(CommonConstant.ConversationConst.CONVERSATION_TYPE, conversationType);
            }
            if (!TextUtils.isEmpty(title)) {
                intent.putExtra(CommonConstant.ConversationConst.TITLE, title);
            }
        }
    }

    /** 提取通知 intent 中的 data Uri（缺失时返回 null 让调用方走默认逻辑） */
    private static Uri pushDataUri(PushNotificationMessage message) {
        if (message == null || TextUtils.isEmpty(message.getIntent())) return null;
        try {
            // First tries to parse the string as an intent: URI and returns the data Uri inside
            // it.
            Intent raw = PushUtils.parseFromUri(message.getIntent(), Intent.URI_INTENT_SCHEME);
            if (raw != null && raw.getData() != null) return raw.getData();
        } catch (Exception e) {
            SLog.e("Teams-Log", "RcePushReceiver", "解析通知 intent 失败: " + e.getMessage(), true);
        }
        // Reached when parsing threw or found no data: the raw string is taken as a plain Uri.
        try {
            return Uri.parse(message.getIntent());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Writes a badge count through the Huawei or Honor launcher provider, chosen by the lowercased
     * Build.BRAND. Other brands are left untouched, and provider failures are swallowed.
     */
    public void setBadgeNum(Context context, int number) {
        if (TextUtils.equals(Build.BRAND.toLowerCase(), "Huawei".toLowerCase())) {
            try {
                Bundle bundle = new Bundle();
                bundle.putString("package", context.getPackageName());
                // The badge is tied to SplashActivity by its class name.
                bundle.putString("class", "cn.rongcloud.rce.kit.ui.SplashActivity");
                bundle.putInt("badgenumber", number);
                context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, bundle);
            } catch (Exception e) {
                //"huawei launcher is not support"
            }
        }else if (TextUtils.equals(Build.BRAND.toLowerCase(), "honor".toLowerCase())){
            try {
                Bundle bundle = new Bundle();
                bundle.putString("package", context.getPackageName());
                bundle.putString("class", "cn.rongcloud.rce.kit.ui.SplashActivity");
                bundle.putInt("badgenumber", number);
                context.getContentResolver().call(Uri.parse("content://com.hihonor.android.launcher.settings/badge/"), "change_badge", null, bundle);
            } catch (Exception e) {
                //"honor launcher is not support"
            }
        }
    }

    /**
     * 处理消息被点击，实现本地通知和推送消息可通用点击方法
     *
     * @param context
     * @param pushType
     * @param pushNotificationMessage
     * @return
     */
    public static boolean handleNotificationClick(Context context,
                                                  PushType pushType,
                                                  PushNotificationMessage pushNotificationMessage) {
        // Every click, including a cold start, is reported to radar first.
        String currentUserDomain = CacheManager.getInstance().getCacheGetWayDomainAccount();
        String currentAccount = CacheManager.getInstance().getCacheGetWayAccountName();
        String strUserMark = currentUserDomain + "_" + currentAccount;
        RadarUtils.getInstance().onEventVersion2("backgroud_push", strUserMark, "active_process_clicked");

        //通过判断MainActivity是否已创建来确定是否是杀死和后台的状态
        boolean isCreate = MainActivity.isCreate;
        Log.d("RcePushReceiver",
                "onNotificationMessageClicked: "
                        + (pushNotificationMessage != null
                                ? pushNotificationMessage.toString()
                                : "null") + " isCreate:" + isCreate + " pushType:"
                        + pushType);

        // 冷启动：交由闪屏( SplashActivity )处理路由
        if (!isCreate) {
            // Cold start always returns true, whatever the result of the launch.
            launchSplashFromPush(context, pushNotificationMessage);
            return true;
        }

        //判断是否是多端登陆通知
        if (pushNotificationMessage != null &&
                pushNotificationMessage.getObjectName() != null &&
                pushNotificationMessage.getObjectName().equals(
                        "RCE:MultiClient")) {
            // A multi-client notice while MainActivity exists asks the server for the lock-screen
            // setting; a failed request falls back to launchMainFromPush.
            IMoreDevicesService service =
                    RetrofitClient.newInstance().createService(IMoreDevicesService.class);
            //获取设备管理锁屏的设置
            service.getDevicesManagerStatus(IMoreDevicesService.MULTI_CLIENT)
                    .enqueue(new ResultRceCallBack<DevicesManagerStatusInfo>() {
                        @Override
                        public void onResponse(DevicesManagerStatusInfo result) {
                            //遍历设置列表
                            for (DevicesManagerStatusInfo.DataBean
                                    data : result.getData()) {
                                //判断锁屏设置是否是开启状态
                                if (data.getName().equals("pc_lock_screen")) {
                                    //打开时为锁屏状态，跳转到多端登录页
                                    if (Boolean.parseBoolean(data.getValue())) {
                                        // Boolean.parseBoolean is true only for "true", ignoring
                                        // case, so a null or any other value opens MainActivity
                                        // instead.
                                        Intent intent =
                                                new Intent(context,
                                                        MultiClientActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intent);
                                    } else {
                                        //关闭时为正常状态，跳转到MainActivity
                                        Intent intent = new Intent(context, MainActivity.class);
                                        // This MainActivity launch carries no push extras, unlike
                                        // launchMainFromPush.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intent);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(ErrorCodeResult errorCodeResult) {
                            launchMainFromPush(context, pushNotificationMessage);
                        }
                    });
            // Returns true right away; the launch happens later, when the request completes.
            return true;
        }

        // Any other click while MainActivity exists returns whether startActivity succeeded.
        return launchMainFromPush(context, pushNotificationMessage);
    }


    @Override
    public boolean onNotificationMessageClicked(Context context,
                                                PushType pushType,
                                                PushNotificationMessage pushNotificationMessage) {
        // Same routing as the static listener's click callback.
        return handleNotificationClick(context, pushType, pushNotificationMessage);
    }


    @Override
    public void onThirdPartyPushState(PushType pushType, String action, long resultCode) {
        // Same Huawei error posting as the listener, but without the needUpdate flag for the
        // specific result code.
        if (pushType.equals(PushType.HUAWEI) && resultCode != 0){
            RouterEvent.ResolveHWPushEvent resolveHWPushEvent = new RouterEvent.ResolveHWPushEvent();
            resolveHWPushEvent.setErrorCode(resultCode);
            EventBus.getDefault().postSticky(resolveHWPushEvent);
        }
    }

}
