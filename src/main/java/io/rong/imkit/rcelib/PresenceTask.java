/*
 * Subscribes to and unsubscribes from other users' login presence over HTTP, and turns presence
 * data into app state. A single lazily created instance installs a message router in onInit. The
 * router catches PresenceNotificationMessage pushes, hands them to AuthTask and rebroadcasts them
 * on EventBus. subscribe and unsubscribe post to the presence endpoints through the task
 * dispatcher's HTTP helper, so onInit must have supplied a dispatcher first.
 * onDeviceLoginStatusChanged reduces a list of per-device statuses to one boolean on the
 * DevicesManagerTask web-status LiveData.
 */
package io.rong.imkit.rcelib;

import android.app.Application;
import android.text.TextUtils;

import cn.rongcloud.common.util.log.SLog;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.message.PresenceNotificationMessage;
import io.rong.imkit.model.LoginInfo;
import io.rong.imkit.model.PresenceInfo;
import io.rong.imkit.rcelib.net.internal.GsonBaseInfo;
import io.rong.imlib.RongCoreClient;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 订阅用户的登录状态。
 * 调用流程:
 * {@link  #subscribeLoginStatus(String, SimpleResultCallback)} ->
 * {@link #onDeviceLoginStatusChanged(List)}
 * <p>
 * 取消订阅
 * {@link  #unsubscribeLoginStatus(String)}
 */
public class PresenceTask extends ITask {

    /**
     * Relative endpoint paths, each handed to the dispatcher's HTTP helper together with a
     * parameter map.
     */
    private static final String PRESENCE_UNSUBSCRIBE = "/presence/unsubscribe";
    private static final String PRESENCE_PUBLISH = "/presence/publish";
    private static final String PRESENCE_SUBSCRIBE = "/presence/subscribe";

    private boolean isCurrentUserPcLogin;

    private PresenceTask() {
    }

    /**
     * Returns the one instance held by Holder; the JVM builds it on first access to Holder, so no
     * locking is needed here.
     */
    public static PresenceTask getInstance() {
        return Holder.presenceTask;
    }

    @Override
    public void onInit(Application application, TaskDispatcher taskDispatcher) {
        super.onInit(application, taskDispatcher);
        // Registering the class lets the core client build PresenceNotificationMessage content for
        // incoming messages, which the instanceof check in the router below depends on.
        RongCoreClient.registerMessageType(PresenceNotificationMessage.class);
        // The router claims only presence notifications: it returns true for them and false for
        // every other message, leaving those unhandled here.
        IMTask.getInstance().addReceiveMessageWrapperRouter(new IMTask.ReceiveMessageWrapperRouter() {
            @Override
            public boolean onReceived(Message message, int left, boolean hasPackage, boolean offline) {
                if (message.getContent() instanceof PresenceNotificationMessage) {
                    PresenceNotificationMessage presenceNotificationMessage = (PresenceNotificationMessage) message.getContent();
                    // AuthTask is updated before the EventBus post, so subscribers reacting to the
                    // event run after the stored login statuses already reflect it.
                    AuthTask.getInstance().updateLoginStatuses(presenceNotificationMessage);
                    EventBus.getDefault().post(presenceNotificationMessage);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * 获取 目标用户的登录状态
     *
     * @param targetId 需要订阅的用户id
     * @param callback 回调
     */
    public void subscribeLoginStatus(String targetId, SimpleResultCallback<PresenceInfo> callback) {
        // Wraps the single id in a one-element list so both overloads share one path; unlike
        // unsubscribeLoginStatus, an empty or null id is not filtered and goes into the request.
        List<String> targetIds = new ArrayList<>(1);
        targetIds.add(targetId);
        subscribeLoginStatus(targetIds, callback);
    }

    /**
     * 获取 目标用户的登录状态
     *
     * @param targetIds 需要订阅的用户id集合
     * @param callback  回调
     */
    public void subscribeLoginStatus(List<String> targetIds, SimpleResultCallback<PresenceInfo> callback) {
        // Only the mobile and PC titles are requested here, while unsubscribeLoginStatus also
        // drops Web. fetch_data is set only when a callback exists, since otherwise the returned
        // PresenceInfo would have nowhere to go.
        String[] titles = new String[]{"Login_Status_Mobile", "Login_Status_PC"};
        subscribe(targetIds, titles, 0, callback != null, callback);
    }

    /**
     * 获取目标用户的登录状态。订阅状态类型 type 固定为 0：用户在（两个或多个）设备，或者其他账号中的在线状态。
     *
     * @param targetIds    个人用户或者多个用户的 id
     * @param titles       订阅状态对象的键数组。内容类型为 String。
     * @param duration     订阅状态的持续时间，单位为秒。
     *                     Duration 为 0：长期订阅状态。此时为必传字段。
     * @param isNeedResult 是否返回订阅状态数据
     * @param callback     调用结果回调
     */
    public void subscribe(final List<String> targetIds, final String[] titles, final long duration, boolean isNeedResult, final SimpleResultCallback<PresenceInfo> callback) {
        // Check order matters: a missing dispatcher is reported to the callback, but an empty or
        // null target list or title array returns silently, so the callback never fires in that
        // case.
        if (taskDispatcher == null) {
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }

        if (targetIds == null || targetIds.size() == 0 || titles == null || titles.length == 0) {
            return;
        }

        // type is fixed at 0; the other keys carry the arguments unchanged.
        Map<String, Object> params = new HashMap<>();
        params.put("type", 0);
        params.put("target_ids", targetIds);
        params.put("titles", titles);
        params.put("duration", duration);
        params.put("fetch_data", isNeedResult);
        // The anonymous Callback only forwards to the caller's SimpleResultCallback, which itself
        // moves the result onto the UI thread.
        taskDispatcher.getHttpClientHelper().post(PRESENCE_SUBSCRIBE, params, new Callback<PresenceInfo>() {
            @Override
            public void onSuccess(PresenceInfo presenceInfo) {
                if (callback != null) {
                    callback.onSuccess(presenceInfo);
                }

            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }


    /**
     * 当有设备登录状态变化时，会主动推送该回调。
     *
     * @param loginStatusEntityList 登录信息
     */
    public void onDeviceLoginStatusChanged(List<LoginInfo.LoginStatusEntity> loginStatusEntityList) {
        // The first PC or Web entry whose value is not "offline" posts true and ends the loop;
        // each earlier entry that does not qualify posts false. E.g. [Mobile online, PC online]
        // posts false then true, [PC offline, Mobile online] posts false twice, and an empty or
        // null list posts nothing.
        if (loginStatusEntityList != null) {
            for (LoginInfo.LoginStatusEntity loginStatusEntity : loginStatusEntityList) {
                if (loginStatusEntity.getTitle().equals("Login_Status_PC") || loginStatusEntity.getTitle().equals("Login_Status_Web")) {
                    // Any value other than "offline", including null or empty, counts as logged
                    // in.
                    if (!"offline".equals(loginStatusEntity.getValue())) {
                        DevicesManagerTask.getInstance().getWebStatusLiveData().postValue(true);
                        return;
                    }
                }
                DevicesManagerTask.getInstance().getWebStatusLiveData().postValue(false);
            }
        }
    }

    /**
     * 取消订阅 移动端PC 等信息
     *
     * @param targetId 需要取消订阅的用户id
     */
    public void unsubscribeLoginStatus(String targetId) {
        // Empty or null ids are dropped here before the list path is reached.
        if (TextUtils.isEmpty(targetId)) {
            return;
        }
        List<String> targetIds = new ArrayList<>(1);
        targetIds.add(targetId);
        unsubscribeLoginStatus(targetIds);
    }

    /**
     * 取消订阅
     *
     * @param targetIds 需要取消订阅的用户id集合
     */
    public void unsubscribeLoginStatus(List<String> targetIds) {
        if (targetIds == null || targetIds.size() == 0) {
            return;
        }
        // Includes Login_Status_Web, which subscribeLoginStatus never requests, so one call clears
        // all three device titles.
        String[] titles = new String[]{"Login_Status_Mobile", "Login_Status_PC", "Login_Status_Web"};
        unsubscribe(targetIds, titles);
    }

    /**
     * 取消订阅。 type 默认 为 0 订阅状态类型。类型为 0：用户在（两个或多个）设备，或者其他账号中的在线状态。类型为 1：一个聊天室。类型为 2：一个群组。
     *
     * @param targetIds 目标用户id集合
     * @param titles 标题 Mobile PC Web
     */
    public void unsubscribe(List<String> targetIds, String[] titles) {
        // There is no callback here, so a missing dispatcher is only logged.
        if (taskDispatcher == null) {
            SLog.e("Teams-Log", TAG, "taskDispatcher is null");
            return;
        }
        if (targetIds == null || targetIds.size() == 0 || titles == null || titles.length == 0) {
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("type", 0);
        params.put("target_ids", targetIds);
        params.put("titles", titles);
        // The outcome is ignored either way; callers get no confirmation and no error.
        taskDispatcher.getHttpClientHelper().post(PRESENCE_UNSUBSCRIBE, params, new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                // ignore
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                // ignore
            }
        });
    }

    private static class Holder {
        private static final PresenceTask presenceTask = new PresenceTask();
    }

}
