/*
 * Connects the app to the RongCloud IM SDK and routes its callbacks to the rest of the app. onInit
 * configures servers, initialises the SDK and installs listeners for received messages, connection
 * changes, user info, conversation-list gestures and sending. Those listeners pass events through
 * lists of routers and observers that other modules register here. Connection results go back to
 * the TaskDispatcher (connectSuccess, connectFail, reLogin), and login/logout lifecycle calls
 * connect or log out the IM client. Router and observer lists are created in onInit, so
 * registration must happen after onInit has run.
 */
package cn.rongcloud.rce.lib;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.config.model.RongIMInfo;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.message.UpdateStatusMessage;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserBasicInfo;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.lib.net.HttpClientHelper;
import cn.rongcloud.rce.lib.net.RceErrorCode;
import cn.rongcloud.rce.lib.net.internal.GsonBaseInfo;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.lib.utils.NetIsolationUtil;
import cn.rongcloud.service.TopStatusService;

import com.google.gson.Gson;

import io.rong.common.RLog;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIConversation;
import io.rong.imkit.notification.MessageNotificationManager;
import io.rong.imkit.utilities.OptionsPopupDialog;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MentionedInfo;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.RCEncryptedSession;
import io.rong.imlib.model.UserInfo;
import io.rong.message.InformationNotificationMessage;
import io.rong.message.RCEncryptTerminateMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IM模块, 负责IM连接, IM消息监听, 会话列表配置处理等
 * <p>
 * 调用方式: IMTask.getInstance().xxxxxx();
 * <p>
 * IMTask 的初始化代码在 onInit() 方法中
 */

public class IMTask extends ITask {

    /**
     * Created in onInit; stays null before then, so addConnectStateObserver fails until onInit has
     * run, while removeConnectStateObserver checks for null.
     */
    private List<ConnectStateObserver> connectStateObservers;
    /**
     * Single slot rather than a list: a second add replaces the first observer, and remove clears
     * whatever observer is set.
     */
    private ConversationClickObserver conversationClickObserver;
    /**
     * Created in onInit, like connectStateObservers; the receive listener iterates it for every
     * incoming message.
     */
    private ArrayList<ReceiveMessageWrapperRouter> mReceiveMessageWrapperRouters;
    /**
     * Created eagerly, unlike the receive list, so send routers can be added before onInit; their
     * order decides the order in which onSend transforms a message.
     */
    private ArrayList<SendMessageRouter> mSendMessageRouters = new ArrayList<>();
    private Context mContext;

    // IMLib/IMKit 实例
    public static RongIM IMKitApi;
    /**
     * Both static handles stay null until onInit assigns them, which happens after all listeners
     * are installed.
     */
    public static RongIMClient IMLibApi;
    /**
     * Its finish is called at the end of onInit only if it was set before onInit runs; setting it
     * later has no effect for that run.
     */
    private IMTaskOnInitObserver imTaskOnInitObserver;

    /**
     * Holder idiom: sIns is built when getInstance first touches SingleTonHolder, and JVM class
     * initialisation makes that creation happen once.
     */
    private static class SingleTonHolder {
        private static IMTask sIns = new IMTask();
    }

    public static IMTask getInstance() {
        return SingleTonHolder.sIns;
    }

    /**
     * Private so getInstance is the only way to obtain the instance.
     */
    private IMTask() {

    }

    public interface ReceiveMessageRouter {
        boolean onReceived(Message message, int left);
    }

    /**
     * Every registered router sees each received message; returning true marks the message as
     * handled, which suppresses the mention check in onInit's listener.
     */
    public interface ReceiveMessageWrapperRouter {
        boolean onReceived(Message message, int left, boolean hasPackage, boolean offline);
    }

    /**
     * onSend may return the same message, a replacement, or null to cancel sending; onSent
     * returning true stops later routers and the sensitive-word handling.
     */
    public interface SendMessageRouter {
        Message onSend(Message message);

        boolean onSent(Message message, RongIM.SentMessageErrorCode errorCode);
    }

    public interface ConnectStateObserver extends ITaskObserver {
        void onChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus status);
    }

    public interface ConversationClickObserver extends ITaskObserver {
        boolean onConversationPortraitClick(Context context, Conversation.ConversationType conversationType, String targetId);

        boolean onConversationClick(Context context, View view, UIConversation uiConversation);
    }

    /**
     * Order matters here: server info and the statistics domain are set before RongIM.init, and
     * listeners are installed after init. A navi server is applied only when non-empty, and a
     * stats server likewise, so empty config values leave the SDK's own settings in place.
     */
    @Override
    public void onInit(final Context context, final TaskDispatcher taskDispatcher) {
        super.onInit(context, taskDispatcher);
        mContext = context;
        RongIMInfo rongIMInfo = FeatureConfigManager.getInstance().getRongIMInfo();

        RLog.e(TAG, "onInit: app:" + rongIMInfo.getAppKey() + "__navi:" + rongIMInfo.getNaviServer() + "__file:" + rongIMInfo.getMediaServer() + "__stats:" + rongIMInfo.getStatsServer());

        if (!TextUtils.isEmpty(rongIMInfo.getNaviServer())) {
            RongIM.setServerInfo(rongIMInfo.getNaviServer(), rongIMInfo.getMediaServer());
        }
        if (!TextUtils.isEmpty(rongIMInfo.getStatsServer())) {
            RongIM.setStatisticDomain(rongIMInfo.getStatsServer());
        }
        /**
         * 初始化
         */
        RongIM.init(context, rongIMInfo.getAppKey());
        RLog.e(HttpClientHelper.class.getSimpleName(), "RongIM初始化");
        /**
         * 设置接收消息监听
         */
        RongIM.setOnReceiveMessageListener(new RongIMClient.OnReceiveMessageWrapperListener() {
            @Override
            public boolean onReceived(Message message, int left, boolean hasPackage, boolean offline) {
                RceLog.d(TAG, "收到消息:" + message.getObjectName());
                // All routers are called even after one returns true, so several modules can react
                // to the same message; the result is true if any of them returned true.
                boolean processed = false;
                for (ReceiveMessageWrapperRouter router : mReceiveMessageWrapperRouters) {
                    boolean processedThis = router.onReceived(message, left, hasPackage, offline);
                    if (processedThis) {
                        processed = true;
                    }
                }
                // The mention check runs only for messages no router handled; it returns true for
                // a mention of everyone or of the current user during quiet time.
                if (!processed) {
                    processed = handleMentionedMessage(message);
                }
                return processed;
            }
        });

        /**
         * 设置连接状态变化监听
         */
        RongIM.setConnectionStatusListener(new RongIMClient.ConnectionStatusListener() {
            @Override
            public void onChanged(final ConnectionStatus connectionStatus) {

                RceLog.d(TAG, "onChanged : " + connectionStatus);
                // Two different event classes are posted so subscribers of either type get the
                // status; the first carries only the numeric value.
                EventBus.getDefault().post(new TopStatusService.IMConnectionStatusChangeEvent(connectionStatus.getValue()));
                EventBus.getDefault().post(new cn.rongcloud.rce.lib.event.Event.IMConnectionStatusChangeEvent(connectionStatus));
                // Observers are notified on the UI handler, so they may touch views; the EventBus
                // posts above happen on the listener's own thread.
                taskDispatcher.getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        for (ConnectStateObserver observer : connectStateObservers) {
                            observer.onChanged(connectionStatus);
                        }
                    }
                });
                // On TOKEN_INCORRECT a new token is fetched, cached so resumeConnect uses it
                // later, and used for a fresh connect.
                if (connectionStatus.equals(ConnectionStatus.TOKEN_INCORRECT)) {
                    AuthTask.getInstance().refreshToken(new SimpleResultCallback<String>() {
                        @Override
                        public void onSuccessOnUiThread(String result) {
                            CacheTask.getInstance().cacheToken(result); // 刷新缓存 Token
                            /** 使用新 Token 重新连接 **/
                            RongIM.connect(result, new RongIMClient.ConnectCallback() {
                                @Override
                                public void onSuccess(String userId) {
                                    taskDispatcher.connectSuccess(userId);
                                }

                                @Override
                                public void onError(RongIMClient.ConnectionErrorCode errorCode) {
                                    Log.e(TAG, "connectChange refresh connect onError: " + errorCode);
                                    if (errorCode.equals(RongIMClient.ConnectionErrorCode.RC_CONN_TOKEN_INCORRECT)) {
                                        Log.e(TAG, "onError: RC_CONN_TOKEN_INCORRECT");
                                    }
                                    // A blocked user always ends in connectFail. Any other error
                                    // still counts as success when the client already reports a
                                    // current user id, for example from an earlier session; with a
                                    // null or empty id it becomes connectFail.
                                    if (errorCode.equals(RongIMClient.ConnectionErrorCode.RC_CONN_USER_BLOCKED)) {
                                        taskDispatcher.connectFail(errorCode);
                                    } else {
                                        String currentUserId = RongIMClient.getInstance().getCurrentUserId();
                                        if (currentUserId != null && !currentUserId.isEmpty()) {
                                            taskDispatcher.connectSuccess(currentUserId);
                                        } else {
                                            taskDispatcher.connectFail(errorCode);
                                        }
                                    }
                                }

                                @Override
                                public void onDatabaseOpened(RongIMClient.DatabaseOpenStatus databaseOpenStatus) {
                                }
                            });
                        }
                    });

                } else if (connectionStatus.equals(ConnectionStatus.CONN_USER_BLOCKED)) {
                    /** 账号被禁用 **/
                    taskDispatcher.reLogin(ReLoginType.TYPE_ACCOUNT_DISABLE);
                } else if (connectionStatus.equals(ConnectionStatus.CONNECTED)) {
                    // Only CONNECTED reports connectSuccess with the current user id, which may
                    // be null.
                    taskDispatcher.connectSuccess(RongIMClient.getInstance().getCurrentUserId());
                }
            }
        });

        /**
         * 设置用户信息提供者
         */
        RongIM.setUserInfoProvider(new RongIM.UserInfoProvider() {

            // Returns null right away and fills the SDK cache later: the lookup runs
            // asynchronously and refreshUserInfoCache is called when it succeeds. An empty userId
            // throws instead of returning.
            @Override
            public UserInfo getUserInfo(final String userId) {
                if (TextUtils.isEmpty(userId)) {
                    throw new RuntimeException("userId can't be null");
                }
                // The file-transfer robot id is resolved through the robot lookup, while every
                // other id goes through the staff lookup below.
                if (userId.equals(FeatureConfigManager.getInstance().getFileTransferRobotId())){
                    UserTask.getInstance().getRobotUserInfo(FeatureConfigManager.getInstance().getFileTransferRobotId(), new SimpleResultCallback<UserBasicInfo>() {
                        @Override
                        public void onSuccessOnUiThread(UserBasicInfo result) {
                            Uri portraitUri;
                            // Without a portrait URL a default avatar URI is generated from the
                            // robot's name and id.
                            if (TextUtils.isEmpty(result.getPortraitUrl())) {
                                String uriStr = DefaultPortraitGenerate.generateDefaultAvatar(result.getName(), result.getId(), -1);
                                portraitUri = Uri.parse(uriStr);
                            } else {
                                portraitUri = Uri.parse(result.getPortraitUrl());
                            }
                            String name = result.getName();
                            final UserInfo userInfo = new UserInfo(userId, name, portraitUri);
                            RongIM.getInstance().refreshUserInfoCache(userInfo);
                        }
                    });
                } else {
                    UserTask.getInstance().getStaffInfo(userId, new SimpleResultCallback<StaffInfo>() {
                        @Override
                        public void onSuccessOnUiThread(StaffInfo result) {
                            Uri portraitUri;
                            // The approval robot never gets a generated avatar; only ordinary
                            // staff without a portrait URL get one from DefaultPortraitGenerate.
                            if (result.getUserId().equals(FeatureConfigManager.getInstance().getApprovalRobotId())) {
                                if (TextUtils.isEmpty(result.getPortraitUrl())) {
                                    portraitUri = Uri.parse("");
                                } else {
                                    portraitUri = Uri.parse(result.getPortraitUrl());
                                }
                            } else {
                                if (TextUtils.isEmpty(result.getPortraitUrl())) {
                                    String uriStr = DefaultPortraitGenerate.generateDefaultAvatar(result);
                                    portraitUri = Uri.parse(uriStr);
                                } else {
                                    portraitUri = Uri.parse(result.getPortraitUrl());
                                    RceLog.d(IMTask.class.getSimpleName(), "Scheme: " + portraitUri.getScheme());
                                    RceLog.d(IMTask.class.getSimpleName(), "Host: " + portraitUri.getHost());
                                    RceLog.d(IMTask.class.getSimpleName(), "Port: " + portraitUri.getPort());
                                    String oldUri = portraitUri.toString();
                                    String downloadUrls = FeatureConfigManager.getInstance().getMediaServerInfo().getDownloadUrls();
                                    boolean isRceIsolation = NetIsolationUtil.isRceIsolation(oldUri);
                                    // This block runs only when media download URLs are configured
                                    // and the portrait URL is recognised as isolated; its rebuilt
                                    // URI is only logged, and portraitUri keeps the original URL.
                                    if (!TextUtils.isEmpty(downloadUrls)) {
                                        Uri service = Uri.parse(downloadUrls);
                                        if (isRceIsolation) {
                                            Uri.Builder builder = portraitUri.buildUpon();
                                            builder.scheme(service.getScheme());
                                            builder.authority(portraitUri.getAuthority());
                                            Uri build = builder.build();
                                            try {
                                                String oldPath = build.toString();
                                                String result1 = URLDecoder.decode(oldPath, "UTF-8");
                                                RceLog.d(IMTask.class.getSimpleName(), "result: " + result1);
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }

                            String name;
                            // A non-empty alias wins over the real name, so the conversation list
                            // shows the name the current user set.
                            if (!TextUtils.isEmpty(result.getAlias())) {
                                name = result.getAlias();
                            } else {
                                name = result.getName();
                            }
                            final UserInfo userInfo = new UserInfo(userId, name, portraitUri);
                            userInfo.setExtra(result.getExtra());
                            RceLog.d(IMTask.class.getSimpleName(), "portraitUrl: " + portraitUri.toString());
                            RongIM.getInstance().refreshUserInfoCache(userInfo);
                        }
                    });
                }
                return null;
            }
        }, true);

        // Read receipts are enabled for these three conversation types only.
        final Conversation.ConversationType[] readReceiptConversationTypeList = {
                Conversation.ConversationType.PRIVATE,
                Conversation.ConversationType.GROUP,
                Conversation.ConversationType.ENCRYPTED
        };
        RongIM.getInstance().setReadReceiptConversationTypeList(readReceiptConversationTypeList);
        //启用新消息通知指示
        RongIM.getInstance().enableNewComingMessageIcon(true);
        //启用未读消息提示
        RongIM.getInstance().enableUnreadMessageIcon(true);

        /**
         * 设置会话列表界面操作的监听器
         */
        RongIM.setConversationListBehaviorListener(new RongIM.ConversationListBehaviorListener() {
            // Delegates to the registered ConversationClickObserver when there is one; false
            // otherwise.
            @Override
            public boolean onConversationPortraitClick(Context context, Conversation.ConversationType conversationType, String s) {
                if (conversationClickObserver != null) {
                    return conversationClickObserver.onConversationPortraitClick(context, conversationType, s);
                } else {
                    return false;
                }
            }

            @Override
            public boolean onConversationPortraitLongClick(Context context, Conversation.ConversationType conversationType, String s) {
                return false;
            }

            // Builds a one- or two-item menu. Gathered (aggregated) and encrypted conversations
            // get only a remove item; others get a top toggle at index 0 and remove at index 1.
            // Returns true after showing the dialog.
            @Override
            public boolean onConversationLongClick(Context context, View view, final UIConversation conversation) {
                final boolean isTop = conversation.isTop();
                final boolean isGathered = conversation.getConversationGatherState();//会话被聚合
                final String[] items;
                if (isGathered || conversation.getConversationType().equals(Conversation.ConversationType.ENCRYPTED)) {
                    items = new String[1];
                    items[0] = context.getResources().getString(io.rong.imkit.R.string.rc_conversation_list_dialog_remove);
                } else {
                    items = new String[2];
                    String top = context.getResources().getString(context.getResources().getIdentifier("rce_conversation_list_dialog_cancel_top", "string", context.getPackageName()));
                    String cancel = context.getResources().getString(context.getResources().getIdentifier("rce_conversation_list_dialog_set_top", "string", context.getPackageName()));
                    // The variable named top holds the cancel-top text and cancel holds the
                    // set-top text, so a conversation that is already on top shows the cancel
                    // option and one that is not shows the set option.
                    items[0] = isTop ? top : cancel;
                    items[1] = context.getResources().getString(context.getResources().getIdentifier("rce_conversation_list_dialog_remove", "string", context.getPackageName()));
                }

                OptionsPopupDialog.newInstance(context, items).setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
                    @Override
                    public void onOptionsItemClicked(int which) {
                        // Index 0 means remove for the one-item menus and the top toggle for the
                        // two-item menu, so the conversation kind decides the action again here.
                        if (which == 0) {
                            if (conversation.getConversationType().equals(Conversation.ConversationType.ENCRYPTED)) {
                                RongIM.getInstance().removeConversation(conversation.getConversationType(), conversation.getConversationTargetId(), null);
                            } else if (isGathered) {
                                // For a gathered entry, every conversation of that type is fetched
                                // and removed one by one; a failed fetch is ignored.
                                RongIM.getInstance().getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
                                    @Override
                                    public void onError(RongIMClient.ErrorCode e) {

                                    }

                                    @Override
                                    public void onSuccess(List<Conversation> conversations) {
                                        if (conversations != null && conversations.size() > 0) {
                                            for (Conversation item : conversations
                                            ) {
                                                RongIMClient.getInstance().removeConversation(item.getConversationType(), item.getTargetId(), null);
                                            }
                                        }
                                    }
                                }, conversation.getConversationType());
                            } else {
                                // The server-side top flag is changed first, and the local SDK
                                // flag is flipped only when the server call reports true, so the
                                // list does not show a state the server rejected.
                                ConversationTask.getInstance().setConversationTop(conversation.getConversationType(), conversation.getConversationTargetId(), !isTop, new BooleanResultCallback() {
                                    @Override
                                    public void onTrueOnUiThread() {
                                        RongIM.getInstance().setConversationToTop(conversation.getConversationType(), conversation.getConversationTargetId(), !isTop, null);
                                    }
                                });
                            }
                        } else {
                            // Index 1 exists only in the two-item menu, so this removes an
                            // ordinary conversation.
                            if (which == 1) {
                                RongIM.getInstance().removeConversation(conversation.getConversationType(), conversation.getConversationTargetId(), null);
                            }
                        }
                    }
                }).show();
                return true;
            }

            // Same delegation as the portrait click: false means no observer took the click.
            @Override
            public boolean onConversationClick(Context context, View view, UIConversation uiConversation) {
                if (conversationClickObserver != null) {
                    return conversationClickObserver.onConversationClick(context, view, uiConversation);
                } else {
                    return false;
                }
            }
        });

        setSendMessageListener();

        connectStateObservers = new ArrayList<>();

        IMKitApi = RongIM.getInstance();
        IMLibApi = RongIMClient.getInstance();

        mReceiveMessageWrapperRouters = new ArrayList<>();
        RongIM.registerMessageType(UpdateStatusMessage.class);
        //设置 IMLib 日志等级
        IMLibApi.setRLogLevel(5);
        if (null != imTaskOnInitObserver) {
            imTaskOnInitObserver.finish(context);
        }
    }


    /**
     * Connects with staffId and no callback; the outcome arrives through the connection status
     * listener installed in onInit.
     */
    @Override
    public void onLoginSuccess(String staffId, StaffInfo staffInfo) {
        RceLog.i(TAG, "onLoginSuccess, do connect");
        RongIM.connect(staffId, null);
    }

    @Override
    public void onReLogin(ReLoginType type) {
        RceLog.d(TAG, "onReLogin");
        RongIM.getInstance().logout();
    }

    @Override
    public void onLogout() {
        RceLog.d(TAG, "onLogout");
        RongIM.getInstance().logout();
    }

    @Override
    public void onInactive() {
        RceLog.d(TAG, "onInactive");
        RongIM.getInstance().logout();
    }

    /**
     * Only a blocked account is handled: login is reported as failed with USER_BLOCKED and all
     * local cache is cleared; other codes are ignored here.
     */
    @Override
    public void onConnectFail(RongIMClient.ConnectionErrorCode errorCode) {
        if (errorCode.equals(RongIMClient.ConnectionErrorCode.RC_CONN_USER_BLOCKED)) {
            /**登陆时被禁用**/
            taskDispatcher.loginFail(RceErrorCode.USER_BLOCKED, null);
            /**清除本地缓存**/
            CacheTask.getInstance().clearAllCache();
        }
    }


    /**
     * 使用之前存储的有效 Token 连接
     */
    public void resumeConnect() {
        // Uses the token cached by CacheTask, which the TOKEN_INCORRECT branch in onInit
        // refreshes; like onLoginSuccess the result goes through the status listener.
        RongIM.connect(CacheTask.getInstance().getToken(), null);
    }

    /**
     * Throws if called before onInit, because the list is created there.
     */
    public void addConnectStateObserver(ConnectStateObserver observer) {
        connectStateObservers.add(observer);
    }

    public void removeConnectStateObserver(ConnectStateObserver observer) {
        if (connectStateObservers != null) {
            connectStateObservers.remove(observer);
        }
    }

    /**
     * Also requires onInit to have created the list; a router added twice is called twice per
     * message.
     */
    public void addReceiveMessageWrapperRouter(ReceiveMessageWrapperRouter r) {
        mReceiveMessageWrapperRouters.add(r);
    }

    public void removeReceiveMessageWrapperRouter(ReceiveMessageWrapperRouter r) {
        mReceiveMessageWrapperRouters.remove(r);
    }

    public void addSendMessageRouter(SendMessageRouter r) {
        mSendMessageRouters.add(r);
    }

    public void removeSendMessageRouter(SendMessageRouter r) {
        mSendMessageRouters.remove(r);
    }

    public void removeConversation(Conversation.ConversationType type, String targetId, RongIMClient.ResultCallback<Boolean> callback) {
        RongIM.getInstance().removeConversation(type, targetId, callback);
    }

    /**
     * Sends one batch request that ends every local encrypted session. With no sessions the
     * callback gets a locally built success (code 10000) and no request is made.
     */
    public void removeAllEncryptedConversaion(HttpClientHelper.Callback<GsonBaseInfo> callback) {
        List<RCEncryptedSession> encryptedSessions = RongIM.getInstance().getAllEncryptedConversations();
        if (encryptedSessions == null || encryptedSessions.size() == 0) {
            GsonBaseInfo baseInfo = new GsonBaseInfo();
            baseInfo.setCode(10000);
            baseInfo.setMsg("no encrypted session.");
            callback.onSuccess(baseInfo);
        } else {
            JSONArray content = new JSONArray();
            Gson gson = new Gson();
            for (RCEncryptedSession session : encryptedSessions) {
                // Null sessions, sessions without a remote encryption id and sessions without a
                // target id are skipped, so they add nothing to the request; the status is set
                // before the id checks, so skipped sessions still get it.
                if (session == null) continue;
                session.setEncStatus(5);
                String remoteEncId = session.getRemoteEncId();
                if (remoteEncId == null) {
                    RceLog.e(TAG, "remoteEncId is null when removeAllEncryptedConversaion");
                    continue;
                }
                String targetId = session.getTargetId();
                if (targetId == null) {
                    RLog.e(TAG, "targetId from Session returns null.");
                    continue;
                }
                // The session target id holds two parts joined by ";;;", e.g. "a;;;b" gives ids
                // {"a","b"}: ids[0] becomes the sender encryption id and ids[1] the message
                // target. Any other shape ends the whole method at once, so no request is sent for
                // any session.
                String[] ids = targetId.split(";;;");
                if (ids.length != 2) {
                    RLog.e(TAG, "quitEncrypteSession error while parsing the targetId -> " + targetId);
                    return;
                }
                RCEncryptTerminateMessage msg = new RCEncryptTerminateMessage();
                msg.setSenderEncId(ids[0]);
                msg.setReceiverEncId(remoteEncId);
                // Each entry describes a private, non-persisted, uncounted terminate message whose
                // content is the Gson JSON of msg stored as a string; a JSONException drops just
                // that entry.
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("conversation_type", Conversation.ConversationType.PRIVATE.getValue());
                    obj.put("object_name", "RC:EncryptTerminateMsg");
                    obj.put("sender_id", RongIM.getInstance().getCurrentUserId());
                    obj.put("target_id", ids[1]);
                    String jsonStr = gson.toJson(msg);
                    obj.put("content", jsonStr);
                    obj.put("persisted", false);
                    obj.put("counted", 0);
                    content.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            JSONObject o = new JSONObject();
            try {
                o.put("messages", content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String requestJsonStr = o.toString();
            String requestUrl = "/misc/message/batch";
            // The callback receives the server's reply to the batch post.
            taskDispatcher.getHttpClientHelper().post(requestUrl, requestJsonStr, callback);
        }
    }

    /**
     * Reads the live connection status on each call, so it reports a block only while the client
     * is in CONN_USER_BLOCKED.
     */
    public boolean isAccountBlocked() {
        RceLog.i("RongIMClient", "isAccountBlocked-status:" + RongIMClient.getInstance().getCurrentConnectionStatus());
        return RongIMClient.getInstance().getCurrentConnectionStatus().equals(RongIMClient.ConnectionStatusListener.ConnectionStatus.CONN_USER_BLOCKED);
    }

    public void addConversationClickObserver(ConversationClickObserver conversationClickObserver) {
        this.conversationClickObserver = conversationClickObserver;
    }

    /**
     * Ignores its argument and always clears the slot, even if a different observer was
     * registered.
     */
    public void removeConversationClickObserver(ConversationClickObserver conversationClickObserver) {
        this.conversationClickObserver = null;
    }

    /**
     * Returns true only for a mention of everyone, or a partial mention whose id list contains the
     * current user, while notifications are in quiet time; e.g. a PART mention listing only other
     * users returns false.
     */
    private boolean handleMentionedMessage(Message message) {
        if (message.getContent().getMentionedInfo() != null) {
            MentionedInfo mentionedInfo = message.getContent().getMentionedInfo();
            //判断@信息类型是@所有人或者@你的消息
            if (mentionedInfo.getType().equals(MentionedInfo.MentionedType.ALL) || (mentionedInfo.getType().equals(MentionedInfo.MentionedType.PART) && mentionedInfo.getMentionedUserIdList() != null && mentionedInfo.getMentionedUserIdList().contains(RongIMClient.getInstance().getCurrentUserId()))) {
                //免打扰时拦截通知
                if (MessageNotificationManager.getInstance().isInQuietTime()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Installs one SDK send listener that chains the registered SendMessageRouters before the
     * app's own private-chat checks.
     */
    private void setSendMessageListener() {
        RongIM.getInstance().setSendMessageListener(new RongIM.OnSendMessageListener() {
            @Override
            public Message onSend(Message message) {
                // Routers run in registration order, each receiving the previous router's result;
                // once any router returns null, sending is cancelled and later routers are not
                // called.
                for (SendMessageRouter router : mSendMessageRouters) {
                    if (null != message) {
                        message = router.onSend(message);
                    } else {
                        return null;
                    }
                }
                if (null == message) {
                    return null;
                }

                Conversation.ConversationType type = message.getConversationType();
                String targetId = message.getTargetId();
                // Only private chats go on to the visitor check; all other types are sent as the
                // routers left them.
                if (type != Conversation.ConversationType.PRIVATE) {
                    return message;
                }

                StaffInfo targetInfo = UserTask.getInstance().getStaffInfoFromDB(targetId);
                // A private message to a visitor whose friendship is only one-way is not sent: a
                // failed copy of the content and an information notice asking to add the friend
                // are inserted locally, and null cancels the real send. A staff record missing
                // from the local database lets the message through.
                if (targetInfo != null && targetInfo.getUserType() == UserType.VISITOR && FriendTask.getInstance().isFriendUnidirectional(targetId)) {
                    RongIM.getInstance().insertOutgoingMessage(type, targetId, Message.SentStatus.FAILED, message.getContent(), null);
                    InformationNotificationMessage informationNotificationMessage = InformationNotificationMessage.obtain(context.getString(context.getResources().getIdentifier("rce_please_add_friends_first", "string", context.getPackageName())));
                    informationNotificationMessage.setExtra(context.getString(context.getResources().getIdentifier("rce_add_friends_action", "string", context.getPackageName())));
                    RongIM.getInstance().insertOutgoingMessage(type, targetId, Message.SentStatus.SENT, informationNotificationMessage, null);
                    return null;
                }
                return message;
            }

            @Override
            public boolean onSent(Message message, RongIM.SentMessageErrorCode e) {
                // The first router that returns true ends handling, so later routers and the
                // sensitive-word step are skipped.
                for (SendMessageRouter router : mSendMessageRouters) {
                    if (router.onSent(message, e)) {
                        return true;
                    }
                }
                //敏感词汇过滤
                if (e != null && e.equals(RongIM.SentMessageErrorCode.RC_MSG_BLOCKED_SENSITIVE_WORD)) {
                    message.setSentStatus(Message.SentStatus.READ);
                    RongIMClient.getInstance().setMessageSentStatus(message, null);//状态设为已读，界面不显示发送失败
                    return true;
                }
                return false;
            }
        });


    }

    public IMTaskOnInitObserver getImTaskOnInitObserver() {
        return imTaskOnInitObserver;
    }

    public void setImTaskOnInitObserver(IMTaskOnInitObserver imTaskOnInitObserver) {
        this.imTaskOnInitObserver = imTaskOnInitObserver;
    }

    /**
     * Called once at the end of onInit with the init context, when an observer was set beforehand.
     */
    public interface IMTaskOnInitObserver {
        void finish(Context context);
    }

}
