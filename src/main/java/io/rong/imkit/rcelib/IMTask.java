/*
 * Wraps the RongIM SDK in a singleton ITask. onInit configures and starts the SDK and installs one
 * message listener, which fans each received message out to registered routers. It also installs
 * one connection-status listener, which relays statuses to connect-state observers on the UI
 * handler and reacts to token errors, blocks, kicks and connection. The login lifecycle hooks from
 * ITask forward events to the static LoginStateObserver list, mostly through the dispatcher's UI
 * handler. mReLoginType holds the last relogin reason: onReLogin and onInactive set it, and the
 * login-success, database-opened, login-fail and connect-success hooks clear it. Observer and
 * router registration is ignored until onInit has created the lists.
 */
package io.rong.imkit.rcelib;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.common.net.client.ErrorCodeResult;
import cn.rongcloud.common.util.log.SLog;

import io.rong.imkit.RongIM;
import io.rong.imkit.message.UpdateStatusMessage;
import io.rong.imkit.model.LoginInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.notification.RongNotificationManager;
import io.rong.imkit.rcelib.config.model.RongIMInfo;
import io.rong.imkit.utils.log.LogManager;
import io.rong.imlib.RongCoreClient;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MentionedInfo;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class IMTask extends ITask {
    /**
     * Assigned in onInit from the SDK singletons, so both are null until onInit has run.
     */
    public static RongIM IMKitApi;
    public static RongIMClient IMLibApi;
    /**
     * Synchronized list created in onInit. The message listener walks a copy of it, so a router
     * may add or remove routers during onReceived without disturbing the loop.
     */
    private List<ReceiveMessageWrapperRouter> mReceiveMessageWrapperRouters;
    /**
     * Synchronized list created in onInit and iterated directly inside runnables posted to the UI
     * handler.
     */
    private List<ConnectStateObserver> connectStateObservers;
    private Context mContext;
    /**
     * Last relogin reason, where null means none is pending. Read it through getReLoginType and
     * reset it through clearReloginType.
     */
    private ReLoginType mReLoginType;
    /**
     * Optional callback that onInit invokes once, after SDK setup, with the application context.
     * To take effect it must be set before onInit runs.
     */
    private IMTaskOnInitObserver imTaskOnInitObserver;


    /**
     * Private so that getInstance is the only way to obtain the task.
     */
    private IMTask() {
        super();
    }

    /**
     * Holder idiom: the JVM creates sIns once, on the first call to getInstance, without explicit
     * locking.
     */
    private static class SingleTonHolder {
        private static IMTask sIns = new IMTask();
    }

    public static IMTask getInstance() {
        return SingleTonHolder.sIns;
    }

    /**
     * super.onInit runs first so that taskDispatcher and context are stored before anything uses
     * them. Server settings are applied before RongIM.init, and the listeners are registered after
     * it.
     */
    @Override
    public void onInit(final Application application, final TaskDispatcher taskDispatcher) {
        super.onInit(application, taskDispatcher);
        mContext = application.getApplicationContext();
        RongIMInfo rongIMInfo = FeatureConfigManager.getInstance().getRongIMInfo();
        Log.e(TAG, "onInit: app:" + rongIMInfo.getAppKey() + ";navi:" + rongIMInfo.getNaviServer() + ";file:" + rongIMInfo.getMediaServer() + ";stats:"
                + rongIMInfo.getStatsServer());
        // Custom navigation and media servers are applied only when a navigation server is
        // configured. An empty value leaves the SDK defaults untouched.
        if (!TextUtils.isEmpty(rongIMInfo.getNaviServer())) {
            RongIMClient.getInstance().setServerInfo(rongIMInfo.getNaviServer(), rongIMInfo.getMediaServer());
        }
        if (!TextUtils.isEmpty(rongIMInfo.getStatsServer())) {
            RongIMClient.getInstance().setStatisticDomain(rongIMInfo.getStatsServer());
        }
        RongIM.init(application, rongIMInfo.getAppKey());
        SLog.e("Teams-Log", "HttpClientHelper", "RongIM初始化" + rongIMInfo.getAppKey());
        // Always returns false after every router has run, and the routers' own return values are
        // ignored.
        RongIM.addOnReceiveMessageListener(new RongIMClient.OnReceiveMessageWrapperListener() {
            @Override
            public boolean onReceived(final Message message, int left, boolean hasPackage, boolean offline) {
                SLog.d("Teams-Log", TAG, "conversation list addOnReceiveMessageListener : " + message.getObjectName());
                // Snapshot of the router list taken under the synchronized list's copy
                // constructor, so registration changes made mid-dispatch take effect from the next
                // message.
                ArrayList<ReceiveMessageWrapperRouter> receiverCopy = new ArrayList<>(mReceiveMessageWrapperRouters);
                for (ReceiveMessageWrapperRouter routerListener : receiverCopy) {
                    routerListener.onReceived(message, left, hasPackage, offline);
                }
                return false;
            }
        });

        // Every status is first queued to connect-state observers. TOKEN_INCORRECT then fetches a
        // fresh token and reconnects, CONN_USER_BLOCKED and KICKED_OFFLINE_BY_OTHER_CLIENT request
        // a relogin, and CONNECTED reports success. Any other status is only relayed.
        RongIM.setConnectionStatusListener(new RongIMClient.ConnectionStatusListener() {
            @Override
            public void onChanged(final ConnectionStatus status) {
                SLog.d("Teams-Log", TAG, "RongIM初始化,连接状态： " + status.name());

                // Without a dispatcher there is no UI handler, so connect-state observers do not
                // hear about this change.
                if (taskDispatcher != null) {
                    taskDispatcher.getUiHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            for (ConnectStateObserver connectStateObserver : connectStateObservers) {
                                if (connectStateObserver != null) {
                                    connectStateObserver.onChanged(status);
                                }
                            }
                        }
                    });
                }

                if (status.equals(ConnectionStatus.TOKEN_INCORRECT)) {
                    AuthTask.getInstance().refreshToken(new SimpleResultCallback<String>() {
                        @Override
                        public void onSuccessOnUiThread(String token) {
                            // The new token is cached before reconnecting, so resumeConnect later
                            // reuses it instead of the rejected one.
                            CacheTask.getInstance().cacheToken(token);
                            SLog.d("Teams-Log", TAG, "RongIM初始化,获取到新的token");
                            RongIM.connect(token, new RongIMClient.ConnectCallback() {
                                @Override
                                public void onDatabaseOpened(RongIMClient.DatabaseOpenStatus databaseOpenStatus) {
                                }

                                @Override
                                public void onSuccess(String userId) {
                                    SLog.d("Teams-Log", TAG, "RongIM初始化,连接成功");
                                    // put登陆状态到订阅者
                                    EventBus.getDefault().post(ConnectionStatus.CONNECTED);

                                    if (taskDispatcher != null) {
                                        taskDispatcher.getUiHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                for (ConnectStateObserver connectStateObserver : connectStateObservers) {
                                                    if (connectStateObserver != null) {
                                                        connectStateObserver.onChanged(ConnectionStatus.CONNECTED);
                                                    }
                                                }
                                            }
                                        });
                                        // The observer loop is only queued on the UI handler, so
                                        // connectSuccess can run before observers see CONNECTED.
                                        taskDispatcher.connectSuccess(userId);
                                    }
                                }

                                @Override
                                public void onError(RongIMClient.ConnectionErrorCode errorCode) {
                                    Log.e(TAG, "connectChange refresh connect onError: " + errorCode);
                                    SLog.d("Teams-Log", TAG, "RongIM初始化,连接失败：" + errorCode.name());
                                    // Both branches pass the same code to connectFail; the
                                    // token-incorrect branch only adds an error log.
                                    if (errorCode.equals(RongIMClient.ConnectionErrorCode.RC_CONN_TOKEN_INCORRECT)) {
                                        SLog.e("Teams-Log", TAG, "onError: RC_CONN_TOKEN_INCORRECT");
                                        taskDispatcher.connectFail(errorCode);
                                    } else {
                                        taskDispatcher.connectFail(errorCode);
                                    }
                                }
                            });
                        }
                    });
                } else if (status.equals(ConnectionStatus.CONN_USER_BLOCKED)) {  // 账号被封
                    SLog.d("Teams-Log", TAG, "RongIM初始化,User blocked by admin");
                    // An admin block is reported to the dispatcher as TYPE_ACCOUNT_DISABLE.
                    taskDispatcher.reLogin(ReLoginType.TYPE_ACCOUNT_DISABLE);
                } else if (status.equals(ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT)) {
                    SLog.d("Teams-Log", TAG, "RongIM初始化,KICKED_OFFLINE_BY_OTHER_CLIENT", true);
                    if (taskDispatcher != null) {
                        taskDispatcher.reLogin(ReLoginType.TYPE_KICKED_BY_OTHER_CLIENT);
                    }
                } else if (status.equals(ConnectionStatus.CONNECTED)) {
                    SLog.d("Teams-Log", TAG, "RongIM初始化,连接成功111");
                    // The status callback carries no user id, so the SDK's current user id is
                    // passed instead.
                    taskDispatcher.connectSuccess(RongIMClient.getInstance().getCurrentUserId());
                }
            }
        });
        // Read receipts are enabled for private, group and encrypted conversations only.
        Conversation.ConversationType[] conversationTypes = {Conversation.ConversationType.PRIVATE, Conversation.ConversationType.GROUP, Conversation.ConversationType.ENCRYPTED};
        RongIM.getInstance().setReadReceiptConversationTypeList(conversationTypes);
        RongIM.getInstance().enableNewComingMessageIcon(true);
        RongIM.getInstance().enableUnreadMessageIcon(true);
        // The add and remove methods below ignore calls made before this point, because the lists
        // are still null until then.
        connectStateObservers = Collections.synchronizedList(new ArrayList<ConnectStateObserver>());
        IMKitApi = RongIM.getInstance();
        IMLibApi = RongIMClient.getInstance();
        mReceiveMessageWrapperRouters = Collections.synchronizedList(new ArrayList<ReceiveMessageWrapperRouter>());


        // 注册自定义消息
        RongCoreClient.registerMessageType(UpdateStatusMessage.class);
        IMLibApi.setRLogLevel(5);
        // Receives the context stored by ITask.onInit at the top of this method.
        if(null != imTaskOnInitObserver) {
            imTaskOnInitObserver.finish(context);
        }

        LogManager.getInstance().init(taskDispatcher);
    }


    /**
     * Notifies login observers on the UI handler and drops any pending relogin reason. It connects
     * only once the full-text-search alignment calls back; the result it passes is not examined.
     */
    @Override
    public void onLoginSuccess(String token, StaffInfo myInfo) {
        SLog.i("Teams-Log", TAG, "onLoginSuccess, do connect", true);
        if (taskDispatcher != null) {
            taskDispatcher.getUiHandler().post(new Runnable() {
                @Override
                public void run() {
                    for (LoginStateObserver loginStateObserver : LoginStateObserver.getLoginStateObservers()) {
                        if (loginStateObserver != null) {
                            loginStateObserver.onLoginSuccess();
                        }
                    }
                }
            });
        }
        // A successful login replaces any earlier relogin reason.
        mReLoginType = null;

        SLog.d("Teams-Log", "LoginViewModel", "开始连接IM", true);
        FTSManagerHelper.Companion.getInstance().alignCrossDatabase(result -> {
            imConnect(token);
        });
    }

    /**
     * Connects with the given token and forwards each SDK outcome to the dispatcher: database
     * opened, success with the user id, or failure with the error code. Both error branches pass
     * the code on unchanged, and no token refresh is attempted here.
     */
    private void imConnect(String token) {
        RongIM.connect(token, new RongIMClient.ConnectCallback() {
            @Override
            public void onDatabaseOpened(RongIMClient.DatabaseOpenStatus databaseOpenStatus) {
                SLog.d("Teams-Log", "LoginViewModel", "初始化IM 数据库连接成功，跳转MainActivity", true);
                if (null != taskDispatcher) {
                    taskDispatcher.onDatabaseOpened(databaseOpenStatus);
                }
            }

            @Override
            public void onSuccess(String userId) {
                SLog.d("Teams-Log", "LoginViewModel", "im connect success", true);
                if (null != taskDispatcher) {
                    taskDispatcher.connectSuccess(userId);
                }
            }

            @Override
            public void onError(RongIMClient.ConnectionErrorCode connectionErrorCode) {
                SLog.d("Teams-Log", "LoginViewModel", "im connect error " + connectionErrorCode.getValue(), true);
                if (connectionErrorCode.equals(RongIMClient.ConnectionErrorCode.RC_CONN_TOKEN_INCORRECT)) {
                    if (null != taskDispatcher) {
                        taskDispatcher.connectFail(RongIMClient.ConnectionErrorCode.RC_CONN_TOKEN_INCORRECT);
                    }
                } else {
                    if (null != taskDispatcher) {
                        taskDispatcher.connectFail(connectionErrorCode);
                    }
                }
            }
        });
    }

    /**
     * The reason is stored before posting, so getReLoginType returns it even when there is no
     * dispatcher or no observer yet.
     */
    @Override
    public void onReLogin(ReLoginType type) {
        // The observer count is read on the calling thread, before the posted runnable runs.
        SLog.d("Teams-Log", TAG, "onReLogin type=" + type + " observers=" + LoginStateObserver.getLoginStateObservers().size(), true);
        mReLoginType = type;
        if (taskDispatcher != null) {
            taskDispatcher.getUiHandler().post(new Runnable() {
                @Override
                public void run() {
                    List<LoginStateObserver> observers = LoginStateObserver.getLoginStateObservers();
                    if (observers == null || observers.isEmpty()) {
                        SLog.e("Teams-Log", TAG, "onReLogin no LoginStateObserver, keep pending=" + type, true);
                        // No observer: mReLoginType stays set so observers registering later can read it.
                        return;
                    }
                    for (LoginStateObserver loginStateObserver : observers) {
                        if (loginStateObserver != null) {
                            loginStateObserver.onReLogin(type);
                        }
                    }
                }
            });
        }
    }

    /**
     * Logs out of the SDK only. Login observers are not notified, and mReLoginType keeps its
     * value.
     */
    @Override
    public void onLogout() {
        SLog.d("Teams-Log", TAG, "onLogout");
        RongIM.getInstance().logout();
    }

    /**
     * Queues observer notification, records TYPE_ACCOUNT_DISABLE as the relogin reason and logs
     * out of the SDK. The logout does not wait for the queued notifications.
     */
    @Override
    public void onInactive() {
        SLog.d("Teams-Log", TAG, "onInactive");
        if (taskDispatcher != null) {
            taskDispatcher.getUiHandler().post(new Runnable() {
                @Override
                public void run() {
                    for (LoginStateObserver loginStateObserver : LoginStateObserver.getLoginStateObservers()) {
                        if (loginStateObserver != null) {
                            loginStateObserver.onInactive();
                        }
                    }
                }
            });
        }
        mReLoginType = ReLoginType.TYPE_ACCOUNT_DISABLE;
        RongIM.getInstance().logout();
    }


    @Override
    protected void onDatabaseOpened(RongIMClient.DatabaseOpenStatus databaseOpenStatus) {
        super.onDatabaseOpened(databaseOpenStatus);
        SLog.d("Teams-Log", TAG, "初始化onDatabaseOpened000 : 当前线程：" + Thread.currentThread().getName(), true);
        if (taskDispatcher != null) {
            // Unlike the other hooks, these observers run on the calling thread, not on the UI
            // handler. They receive the status that came in.
            for (LoginStateObserver loginStateObserver : LoginStateObserver.getLoginStateObservers()) {
                if (loginStateObserver != null) {
                    SLog.d("Teams-Log", TAG, "初始化onDatabaseOpened111 : ", true);
                    loginStateObserver.onDatabaseOpened(databaseOpenStatus);
                }
            }
        }
        // Cleared after the loop, so getReLoginType returns null once a database open has been
        // reported.
        mReLoginType = null;
    }

    /**
     * errorCodeResult must be non-null, because its fields are read for the log before anything
     * else happens.
     */
    @Override
    protected void onLoginFail(ErrorCodeResult errorCodeResult, LoginInfo loginInfo) {
        super.onLoginFail(errorCodeResult, loginInfo);
        SLog.d("Teams-Log", TAG, "onLoginFailure : " + errorCodeResult.errorCode + "===" + errorCodeResult.errorMsg, true);
        if (taskDispatcher != null) {
            taskDispatcher.getUiHandler().post(new Runnable() {
                @Override
                public void run() {
                    for (LoginStateObserver loginStateObserver : LoginStateObserver.getLoginStateObservers()) {
                        if (loginStateObserver != null) {
                            loginStateObserver.onLoginFailure(errorCodeResult, loginInfo);
                        }
                    }
                }
            });
        }
        mReLoginType = null;
    }

    /**
     * Queues onConnectSuccess to every non-null observer with the same user id, then clears the
     * relogin reason.
     */
    @Override
    protected void onConnectSuccess(String userId) {
        super.onConnectSuccess(userId);
        if (taskDispatcher != null) {
            taskDispatcher.getUiHandler().post(new Runnable() {
                @Override
                public void run() {
                    for (LoginStateObserver loginStateObserver : LoginStateObserver.getLoginStateObservers()) {
                        if (loginStateObserver != null) {
                            loginStateObserver.onConnectSuccess(userId);
                        }
                    }
                }
            });
        }
        mReLoginType = null;
    }

    /**
     * Queues onConnectFail to every non-null observer. Unlike the success path, mReLoginType is
     * left as it is.
     */
    @Override
    public void onConnectFail(RongIMClient.ConnectionErrorCode errorCode) {
        if (taskDispatcher != null) {
            taskDispatcher.getUiHandler().post(new Runnable() {
                @Override
                public void run() {
                    for (LoginStateObserver loginStateObserver : LoginStateObserver.getLoginStateObservers()) {
                        if (loginStateObserver != null) {
                            loginStateObserver.onConnectFail(errorCode);
                        }
                    }
                }
            });
        }
    }

    /**
     * Reconnects with the cached token and passes no callback, so this method reports no outcome
     * itself.
     */
    public void resumeConnect() {
        RongIM.connect(CacheTask.getInstance().getToken(), null);
    }


    /**
     * Ignored before onInit creates the list. Duplicates and null are accepted, and the notify
     * loop skips null entries.
     */
    public void addConnectStateObserver(ConnectStateObserver connectStateObserver) {
        if (connectStateObservers != null) {
            connectStateObservers.add(connectStateObserver);
        }
    }

    /**
     * Removes the first matching entry only, so an observer added twice stays registered once.
     */
    public void removeConnectStateObserver(ConnectStateObserver connectStateObserver) {
        if (connectStateObservers != null) {
            connectStateObservers.remove(connectStateObserver);
        }
    }

    /**
     * Ignored before onInit creates the list. A router added twice receives each message twice.
     */
    public void addReceiveMessageWrapperRouter(ReceiveMessageWrapperRouter receiveMessageWrapperRouter) {
        if (mReceiveMessageWrapperRouters != null) {
            this.mReceiveMessageWrapperRouters.add(receiveMessageWrapperRouter);
        }
    }

    public void removeReceiveMessageWrapperRouter(ReceiveMessageWrapperRouter receiveMessageWrapperRouter) {
        if (mReceiveMessageWrapperRouters != null) {
            this.mReceiveMessageWrapperRouters.remove(receiveMessageWrapperRouter);
        }
    }

    /**
     * Receives every raw connection status that the SDK reports, delivered on the dispatcher's UI
     * handler.
     */
    public interface ConnectStateObserver extends ITaskObserver {
        void onChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus status);
    }

    /**
     * The boolean returned here is discarded by IMTask's message listener.
     */
    public interface ReceiveMessageWrapperRouter {
        boolean onReceived(Message message, int left, boolean hasPackage, boolean offline);
    }

    public boolean isAccountBlocked() {
        SLog.i("Teams-Log", "RongIMClient", "isAccountBlocked-status:" + RongIMClient.getInstance().getCurrentConnectionStatus());
        // True only when the SDK's current status is exactly CONN_USER_BLOCKED.
        return RongIMClient.getInstance().getCurrentConnectionStatus().equals(RongIMClient.ConnectionStatusListener.ConnectionStatus.CONN_USER_BLOCKED);
    }

    /**
     * Clearing lets a handled reason stop being reported, so later getReLoginType calls return
     * null.
     */
    public void clearReloginType() {
        this.mReLoginType = null;
    }

    public ReLoginType getReLoginType(){
        return mReLoginType;
    }

    /**
     * Returns true only when notifications are in quiet time and the message mentions everyone, or
     * mentions a list that contains the current user id. For example, a PART mention of users a
     * and b read by user b returns true in quiet time and false outside it. A message with no
     * mention info returns false.
     */
    private boolean handleMentionedMessage(Message message) {
        if (message.getContent().getMentionedInfo() != null) {
            MentionedInfo mentionedInfo = message.getContent().getMentionedInfo();
            if (mentionedInfo.getType().equals(MentionedInfo.MentionedType.ALL) ||
                    (mentionedInfo.getType().equals(MentionedInfo.MentionedType.PART) &&
                            mentionedInfo.getMentionedUserIdList() != null &&
                            mentionedInfo.getMentionedUserIdList().contains(RongIMClient.getInstance().getCurrentUserId()))) {
                // in quiet time, receive mentioned msg, need show red dot
                if (RongNotificationManager.getInstance().isInQuietTime()) {
                    return true;
                }
            }
        }
        return false;
    }

    public IMTaskOnInitObserver getImTaskOnInitObserver() {
        return imTaskOnInitObserver;
    }

    /**
     * Must be called before onInit for finish to be invoked.
     */
    public void setImTaskOnInitObserver(IMTaskOnInitObserver imTaskOnInitObserver) {
        this.imTaskOnInitObserver = imTaskOnInitObserver;
    }

    /**
     * finish is invoked once per onInit, at the end of SDK setup, with the application context.
     */
    public interface IMTaskOnInitObserver {
        void finish(Context context);
    }
}
