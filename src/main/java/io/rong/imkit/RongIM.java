/*
 * Nearly every method forwards in a single line: calls that change messages or conversations go to
 * IMCenter, plain reads go to RongIMClient, screen settings go to RongConfigCenter and user, group
 * and staff data go to UserDataCacheManager. Set-up methods are static and the rest are instance
 * methods, so those are reached through getInstance(). Two things are kept here: the app's
 * connection listener, remembered so that it can be swapped, and the quiet hours, which are copied
 * into RongNotificationManager once the client reports success. getMessages turns the client's
 * two-way result into a single completion call.
 */
package io.rong.imkit;

import android.content.Context;
import android.os.Bundle;

import cn.rongcloud.common.CommonConstant;

import io.rong.imkit.config.ConversationClickListener;
import io.rong.imkit.config.ConversationListBehaviorListener;
import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider;
import io.rong.imkit.conversationlist.provider.BaseConversationProvider;
import io.rong.imkit.feature.publicservice.PublicServiceManager;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.notification.RongNotificationManager;
import io.rong.imkit.userinfo.UserDataProvider;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.RongCommonDefine;
import io.rong.imlib.RongCoreClient;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.HistoryMessageOption;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.publicservice.model.PublicServiceProfile;
import io.rong.imlib.model.UserInfo;
import io.rong.message.RecallNotificationMessage;

import java.util.List;

/**
 * The messaging kit's front door: starts and connects the IM client, registers the app's message rows and
 * list rows, opens conversations, and passes message and conversation calls on to {@link IMCenter} (which tells
 * the screens) or to the client.
 */
public class RongIM {

    /**
     * Created eagerly when the class loads; getInstance() always returns this one object.
     */
    private static final RongIM INSTANCE = new RongIM();

    /**
     * The constructor is private, so INSTANCE is the only RongIM there is.
     */
    private RongIM() {
    }

    public static RongIM getInstance() {
        return INSTANCE;
    }

    // ---------------------------------------------------------------- set-up

    public static void init(Context context, String appKey) {
        // Passes the context and app key through unchanged; nothing about them is kept in this
        // class.
        IMCenter.init(context, appKey);
    }

    public static RongIMClient connect(String token, RongIMClient.ConnectCallback callback) {
        // The connection result arrives only through the callback.
        IMCenter.getInstance().connect(token, callback);
        // Returns the client singleton at once, before the connection has succeeded or failed, so
        // this value says nothing about whether connect worked.
        return RongIMClient.getInstance();
    }

    /**
     * Holds the listener given in the last setConnectionStatusListener call. Only that method
     * reads or writes it, and it is kept only so that the next call can take it out of IMCenter
     * again.
     */
    private static RongIMClient.ConnectionStatusListener appConnectionListener;

    /** The app's own connection listener; a later call replaces the earlier one. */
    public static void setConnectionStatusListener(RongIMClient.ConnectionStatusListener listener) {
        // Must run before the field is overwritten, because after that the old listener can no
        // longer be found. Without this step, each call would add one more listener and the
        // earlier ones would keep being told. On the first call the field is still null, and that
        // null is what gets passed.
        IMCenter.getInstance().removeConnectionStatusListener(appConnectionListener);
        appConnectionListener = listener;
        // The new listener is remembered before it is added, so a later call removes exactly this
        // object.
        IMCenter.getInstance().addConnectionStatusListener(listener);
    }

    public static void addOnReceiveMessageListener(RongIMClient.OnReceiveMessageWrapperListener listener) {
        // Unlike setConnectionStatusListener, this method removes nothing first, so listeners
        // added by repeated calls are all handed to IMCenter.
        IMCenter.getInstance().addOnReceiveMessageListener(listener);
    }

    /** Adds the row that shows one message type in the conversation screen. */
    public static void registerMessageTemplate(BaseMessageItemProvider<? extends MessageContent> provider) {
        // This is static, while registerConversationTemplate below is an instance method and has
        // to be called through getInstance().
        RongConfigCenter.conversationConfig().addMessageProvider(provider);
    }

    /** Adds the row that shows one kind of conversation in the conversation list. */
    public void registerConversationTemplate(BaseConversationProvider provider) {
        RongConfigCenter.conversationListConfig().addProvider(provider);
    }

    public static void setConversationClickListener(ConversationClickListener listener) {
        RongConfigCenter.conversationConfig().setConversationClickListener(listener);
    }

    public static void setConversationListBehaviorListener(ConversationListBehaviorListener listener) {
        RongConfigCenter.conversationListConfig().setBehaviorListener(listener);
    }

    /** Where the display cache fetches users it doesn't hold; isCache: keep what it fetched. */
    public static void setUserInfoProvider(UserDataProvider.UserInfoProvider provider, boolean isCache) {
        // isCache is passed through as given, and the same holds for the group and group-member
        // providers below.
        UserDataCacheManager.getInstance().setUserInfoProvider(provider, isCache);
    }

    public static void setGroupInfoProvider(UserDataProvider.GroupInfoProvider provider, boolean isCache) {
        UserDataCacheManager.getInstance().setGroupInfoProvider(provider, isCache);
    }

    public static void setGroupUserInfoProvider(UserDataProvider.GroupUserInfoProvider provider, boolean isCache) {
        UserDataCacheManager.getInstance().setGroupUserInfoProvider(provider, isCache);
    }

    public static void setPublicServiceProfileProvider(
            PublicServiceManager.PublicServiceProfileProvider provider) {
        PublicServiceManager.getInstance().setPublicServiceProfileProvider(provider);
    }

    /** The conversation types whose messages carry read receipts. */
    public void setReadReceiptConversationTypeList(Conversation.ConversationType... types) {
        // The varargs array is handed over as given; calling with no types passes an empty array.
        RongConfigCenter.conversationConfig().setReadReceiptConversationTypes(types);
    }

    /** Whether the conversation screen shows a bar for new messages that arrive below what is seen. */
    public void enableNewComingMessageIcon(boolean enable) {
        RongConfigCenter.conversationConfig().setShowNewMessageBar(enable);
    }

    /** Whether the conversation screen shows a bar for the unread messages above what is seen. */
    public void enableUnreadMessageIcon(boolean enable) {
        RongConfigCenter.conversationConfig().setShowHistoryMessageBar(enable);
    }

    /** Whether sent messages carry the sender's name and portrait. */
    public void setMessageAttachedUserInfo(boolean attach) {
        UserDataCacheManager.getInstance().setMessageAttachedUserInfo(attach);
    }

    // ---------------------------------------------------------------- connection

    public String getCurrentUserId() {
        // Connection reads and controls go straight to RongIMClient, not through IMCenter.
        return RongIMClient.getInstance().getCurrentUserId();
    }

    public RongIMClient.ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return RongIMClient.getInstance().getCurrentConnectionStatus();
    }

    public long getDeltaTime() {
        return RongIMClient.getInstance().getDeltaTime();
    }

    public void disconnect() {
        RongIMClient.getInstance().disconnect();
    }

    /** Leaves the server and stops receiving this user's pushes. */
    public void logout() {
        // Differs from disconnect() above only in the client call it makes.
        RongIMClient.getInstance().logout();
    }

    // ---------------------------------------------------------------- opening conversations

    public void startConversation(Context context, Conversation.ConversationType type, String targetId,
                                  String title) {
        // The title reaches the conversation screen in a Bundle under
        // CommonConstant.ConversationConst.TITLE; see titleBundle.
        RouteUtils.routeToConversationActivity(context, type, targetId, titleBundle(title));
    }

    /** Opens the conversation scrolled to the message sent at this time. */
    public void startConversation(Context context, Conversation.ConversationType type, String targetId,
                                  String title, long fixedMsgSentTime) {
        // Same route as the four-argument overload, with fixedMsgSentTime as an extra argument.
        RouteUtils.routeToConversationActivity(context, type, targetId, fixedMsgSentTime, titleBundle(title));
    }

    public void startPrivateChat(Context context, String targetUserId, String title) {
        // startPrivateChat and startGroupChat are startConversation with the type fixed to PRIVATE
        // or GROUP.
        startConversation(context, Conversation.ConversationType.PRIVATE, targetUserId, title);
    }

    public void startGroupChat(Context context, String targetGroupId, String title) {
        startConversation(context, Conversation.ConversationType.GROUP, targetGroupId, title);
    }

    private static Bundle titleBundle(String title) {
        // A new Bundle is made on each call, so screens never share one; a null title is stored as
        // null.
        Bundle bundle = new Bundle();
        bundle.putString(CommonConstant.ConversationConst.TITLE, title);
        return bundle;
    }

    // ---------------------------------------------------------------- sending

    public void sendMessage(Message message, String pushContent, String pushData,
                            IRongCallback.ISendMessageCallback callback) {
        IMCenter.getInstance().sendMessage(message, pushContent, pushData, callback);
    }

    public void sendMessage(Conversation.ConversationType type, String targetId, MessageContent content,
                            String pushContent, String pushData, IRongCallback.ISendMessageCallback callback) {
        IMCenter.getInstance().sendMessage(type, targetId, content, pushContent, pushData, callback);
    }

    public void sendLocationMessage(Message message, String pushContent, String pushData,
                                    IRongCallback.ISendMessageCallback callback) {
        // Identical to sendMessage(Message, ...): nothing here is specific to location content.
        IMCenter.getInstance().sendMessage(message, pushContent, pushData, callback);
    }

    public void sendMediaMessage(Message message, String pushContent, String pushData,
                                 IRongCallback.ISendMediaMessageCallback callback) {
        // Media sends use a callback type of their own, ISendMediaMessageCallback, rather than
        // ISendMessageCallback.
        IMCenter.getInstance().sendMediaMessage(message, pushContent, pushData, callback);
    }

    public void sendDirectionalMessage(Conversation.ConversationType type, String targetId, MessageContent content,
                                       String[] userIds, String pushContent, String pushData,
                                       IRongCallback.ISendMessageCallback callback) {
        // The userIds array and the other arguments are passed on in order, with no checks made
        // here.
        IMCenter.getInstance().sendDirectionalMessage(type, targetId, content, userIds, pushContent, pushData,
                callback);
    }

    public void cancelSendMediaMessage(Message message, RongIMClient.OperationCallback callback) {
        IMCenter.getInstance().cancelSendMediaMessage(message, callback);
    }

    public void recallMessage(Message message, String pushContent,
                              RongIMClient.ResultCallback<RecallNotificationMessage> callback) {
        IMCenter.getInstance().recallMessage(message, pushContent, callback);
    }

    // ---------------------------------------------------------------- media

    public void downloadMediaMessage(Message message, IRongCallback.IDownloadMediaMessageCallback callback) {
        IMCenter.getInstance().downloadMediaMessage(message, callback);
    }

    public void cancelDownloadMediaMessage(Message message, RongIMClient.OperationCallback callback) {
        IMCenter.getInstance().cancelDownloadMediaMessage(message, callback);
    }

    public void downloadMediaFile(String fileUniqueId, String fileUrl, String fileName, String path,
                                  IRongCallback.IDownloadMediaFileCallback callback) {
        RongIMClient.getInstance().downloadMediaFile(fileUniqueId, fileUrl, fileName, path, callback);
    }

    // ---------------------------------------------------------------- the store

    public void insertOutgoingMessage(Conversation.ConversationType type, String targetId,
                                      Message.SentStatus sentStatus, MessageContent content,
                                      RongIMClient.ResultCallback<Message> callback) {
        // Passes 0 as the sent time; the overload below lets the caller choose that value.
        IMCenter.getInstance().insertOutgoingMessage(type, targetId, sentStatus, content, 0, callback);
    }

    public void insertOutgoingMessage(Conversation.ConversationType type, String targetId,
                                      Message.SentStatus sentStatus, MessageContent content, long sentTime,
                                      RongIMClient.ResultCallback<Message> callback) {
        IMCenter.getInstance().insertOutgoingMessage(type, targetId, sentStatus, content, sentTime, callback);
    }

    public void insertIncomingMessage(Conversation.ConversationType type, String targetId, String senderUserId,
                                      Message.ReceivedStatus receivedStatus, MessageContent content,
                                      RongIMClient.ResultCallback<Message> callback) {
        // Always passes 0 for the sent time, the same value as the first insertOutgoingMessage
        // overload; no incoming overload accepts a time.
        IMCenter.getInstance().insertIncomingMessage(type, targetId, senderUserId, receivedStatus, content, 0,
                callback);
    }

    public void getHistoryMessages(Conversation.ConversationType type, String targetId, int oldestMessageId,
                                   int count, RongIMClient.ResultCallback<List<Message>> callback) {
        // History reads go straight to RongIMClient, not through IMCenter. This overload has no
        // objectName and the next adds it, with the other arguments in the same order.
        RongIMClient.getInstance().getHistoryMessages(type, targetId, oldestMessageId, count, callback);
    }

    public void getHistoryMessages(Conversation.ConversationType type, String targetId, String objectName,
                                   int oldestMessageId, int count,
                                   RongIMClient.ResultCallback<List<Message>> callback) {
        RongIMClient.getInstance().getHistoryMessages(type, targetId, objectName, oldestMessageId, count, callback);
    }

    /** Messages before (DESCEND, newest first) or after (ASCEND, oldest first) the option's time. */
    public void getMessages(Conversation.ConversationType type, String targetId, HistoryMessageOption option,
                            final IRongCoreCallback.IGetMessageCallback callback) {
        // ASCEND maps to BEHIND; every other order, DESCEND included, maps to FRONT. For example,
        // an option with time T, count 20 and DESCEND asks for 20 messages on the FRONT side of T.
        // option must not be null, since it is read here before anything else happens.
        RongCommonDefine.GetMessageDirection direction = option.getOrder() == HistoryMessageOption.PullOrder.ASCEND
                ? RongCommonDefine.GetMessageDirection.BEHIND : RongCommonDefine.GetMessageDirection.FRONT;
        // Uses RongCoreClient rather than RongIMClient and passes null in the third argument
        // position; the result is wrapped so the caller gets one onComplete call either way.
        RongCoreClient.getInstance().getHistoryMessages(type, targetId, null, option.getDataTime(), option.getCount(),
                direction, new IRongCoreCallback.ResultCallback<List<Message>>() {
                    @Override
                    public void onSuccess(List<Message> messages) {
                        if (callback != null) {
                            // On success the list comes with CoreErrorCode.SUCCESS, so callers can
                            // branch on the code alone.
                            callback.onComplete(messages, IRongCoreEnum.CoreErrorCode.SUCCESS);
                        }
                    }

                    @Override
                    public void onError(IRongCoreEnum.CoreErrorCode e) {
                        if (callback != null) {
                            // On failure the list is null, so a caller that reads the list without
                            // checking the code will see null.
                            callback.onComplete(null, e);
                        }
                    }
                });
    }

    public void deleteMessages(Conversation.ConversationType type, String targetId, int[] messageIds,
                               RongIMClient.ResultCallback<Boolean> callback) {
        IMCenter.getInstance().deleteMessages(type, targetId, messageIds, callback);
    }

    public void deleteRemoteMessages(Conversation.ConversationType type, String targetId, Message[] messages,
                                     RongIMClient.OperationCallback callback) {
        IMCenter.getInstance().deleteRemoteMessages(type, targetId, messages, callback);
    }

    public void clearMessages(Conversation.ConversationType type, String targetId,
                              RongIMClient.ResultCallback<Boolean> callback) {
        IMCenter.getInstance().clearMessages(type, targetId, callback);
    }

    // ---------------------------------------------------------------- conversations

    /** The conversations of these types (of every type when none is named), the latest first. */
    public void getConversationList(RongIMClient.ResultCallback<List<Conversation>> callback,
                                    Conversation.ConversationType... types) {
        // A call with no types gives an empty array and an explicit null gives null; both take the
        // unfiltered client call.
        if (types == null || types.length == 0) {
            RongIMClient.getInstance().getConversationList(callback);
        } else {
            RongIMClient.getInstance().getConversationList(callback, types);
        }
    }

    public void getConversation(Conversation.ConversationType type, String targetId,
                                RongIMClient.ResultCallback<Conversation> callback) {
        RongIMClient.getInstance().getConversation(type, targetId, callback);
    }

    public void removeConversation(Conversation.ConversationType type, String targetId,
                                   RongIMClient.ResultCallback<Boolean> callback) {
        // Conversation changes go through IMCenter, while getConversationList and getConversation
        // above read straight from the client.
        IMCenter.getInstance().removeConversation(type, targetId, callback);
    }

    public void clearMessagesUnreadStatus(Conversation.ConversationType type, String targetId,
                                          RongIMClient.ResultCallback<Boolean> callback) {
        IMCenter.getInstance().clearMessagesUnreadStatus(type, targetId, callback);
    }

    /** needCreate: the client keeps the top state even before the conversation has a message. */
    public void setConversationToTop(Conversation.ConversationType type, String targetId, boolean isTop,
                                     boolean needCreate, RongIMClient.ResultCallback<Boolean> callback) {
        // All four arguments and the callback are passed through unchanged.
        IMCenter.getInstance().setConversationToTop(type, targetId, isTop, needCreate, callback);
    }

    public void setConversationNotificationStatus(Conversation.ConversationType type, String targetId,
            Conversation.ConversationNotificationStatus status,
            RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus> callback) {
        IMCenter.getInstance().setConversationNotificationStatus(type, targetId, status, callback);
    }

    // ---------------------------------------------------------------- quiet hours

    /** No notification is shown from startTime ("HH:mm:ss") for spanMinutes each day. */
    public void setNotificationQuietHours(final String startTime, final int spanMinutes,
                                          final RongIMClient.OperationCallback callback) {
        // The caller's callback is wrapped, so the local copy in RongNotificationManager changes
        // only after the client reports success; on error the local quiet hours stay as they were.
        RongIMClient.getInstance().setNotificationQuietHours(startTime, spanMinutes,
                quietHoursSet(startTime, spanMinutes, callback));
    }

    public void removeNotificationQuietHours(RongIMClient.OperationCallback callback) {
        // Removal is recorded locally as a null start time and a span of 0, and only once the
        // client succeeds.
        RongIMClient.getInstance().removeNotificationQuietHours(quietHoursSet(null, 0, callback));
    }

    private static RongIMClient.OperationCallback quietHoursSet(final String startTime, final int spanMinutes,
                                                                final RongIMClient.OperationCallback callback) {
        return new RongIMClient.OperationCallback() {
            @Override
            public void onSuccess() {
                // Runs before the caller's onSuccess, so by the time the caller is told, the
                // notification manager already holds the new hours.
                RongNotificationManager.getInstance().setQuietHours(startTime, spanMinutes);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                // Failures are passed on with the client's error code and nothing else happens; a
                // null callback is skipped.
                if (callback != null) {
                    callback.onError(errorCode);
                }
            }
        };
    }

    public void getNotificationQuietHours(RongIMClient.GetNotificationQuietHoursCallback callback) {
        // Reads from the client, not from the copy kept in RongNotificationManager.
        RongIMClient.getInstance().getNotificationQuietHours(callback);
    }

    // ---------------------------------------------------------------- the display cache

    public void refreshUserInfoCache(UserInfo userInfo) {
        // A null userInfo is ignored and nothing is refreshed.
        if (userInfo == null) {
            return;
        }
        // The user is converted to a StaffInfo; if the conversion returns null, nothing is
        // refreshed.
        StaffInfo staffInfo = UserDataCacheManager.getInstance().userInfoToStaffInfo(userInfo);
        if (staffInfo != null) {
            // The name is set from userInfo after the conversion, so the refreshed entry carries
            // userInfo's name whatever the conversion filled in.
            staffInfo.setName(userInfo.getName());
            UserDataCacheManager.getInstance().refreshStaffInfoCache(staffInfo);
        }
    }

    public void refreshStaffInfoCache(StaffInfo staffInfo) {
        // Unlike refreshUserInfoCache, this passes its argument with no null check and no change.
        UserDataCacheManager.getInstance().refreshStaffInfoCache(staffInfo);
    }

    public void refreshGroupInfoCache(GroupInfo groupInfo) {
        UserDataCacheManager.getInstance().refreshGroupInfoCache(groupInfo);
    }

    public void refreshGroupUserInfoCache(GroupMemberInfo groupMemberInfo) {
        UserDataCacheManager.getInstance().refreshGroupMemberInfoCache(groupMemberInfo);
    }

    public void refreshPublicServiceProfile(PublicServiceProfile profile) {
        // Public service profiles go to PublicServiceManager, not to UserDataCacheManager as the
        // user and group entries above do.
        PublicServiceManager.getInstance().refreshPublicServiceProfile(profile);
    }
}
