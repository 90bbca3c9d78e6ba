/*
 * Stands in for the IM client SDK (not served): the client facade the app and its messaging kit call. The work
 * is done in-process by ImEngine: connect checks the token with the IM server stand-in (standin.im.ImServer)
 * and attaches to it; messages are kept per user; what other users send arrives through ImServer.deliver.
 * Callbacks and listeners run on the main looper.
 */
package io.rong.imlib;

import android.content.Context;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.SearchConversationResult;
import io.rong.imlib.typingmessage.TypingStatus;
import io.rong.message.RecallNotificationMessage;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class RongIMClient {

    /** The longest short video the client sends, in seconds. */
    private static final int VIDEO_LIMIT_SECONDS = 300;

    private static final RongIMClient INSTANCE = new RongIMClient();

    private final ImEngine engine = ImEngine.INSTANCE;

    RongIMClient() {
    }

    public static RongIMClient getInstance() {
        return INSTANCE;
    }

    // ---------------------------------------------------------------- callbacks and listeners

    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode e);
    }

    public abstract static class OperationCallback {
        public abstract void onSuccess();

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class ConnectCallback {
        public abstract void onSuccess(String userId);

        public abstract void onError(ConnectionErrorCode errorCode);

        public abstract void onDatabaseOpened(DatabaseOpenStatus databaseOpenStatus);
    }

    public interface ConnectionStatusListener {

        enum ConnectionStatus {
            NETWORK_UNAVAILABLE(-1, "network unavailable"),
            CONNECTED(0, "connected"),
            CONNECTING(1, "connecting"),
            UNCONNECTED(2, "not connected"),
            KICKED_OFFLINE_BY_OTHER_CLIENT(3, "signed in on another device"),
            TOKEN_INCORRECT(4, "token not known to the server"),
            CONN_USER_BLOCKED(5, "user blocked"),
            SIGN_OUT(6, "signed out");

            private final int code;
            private final String msg;

            ConnectionStatus(int code, String msg) {
                this.code = code;
                this.msg = msg;
            }

            public int getValue() {
                return code;
            }

            public String getMessage() {
                return msg;
            }
        }

        void onChanged(ConnectionStatus status);
    }

    public enum ConnectionErrorCode {
        UNKNOWN(-1),
        RC_CONN_TOKEN_INCORRECT(1),
        RC_CONN_USER_BLOCKED(2);

        private final int value;

        ConnectionErrorCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum DatabaseOpenStatus {
        DATABASE_OPEN_SUCCESS(0),
        DATABASE_OPEN_ERROR(1);

        private final int value;

        DatabaseOpenStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Errors of the client's operations; codes shared with IRongCoreEnum.CoreErrorCode where names match. */
    public enum ErrorCode {
        UNKNOWN(-1, "unknown"),
        RC_NET_UNAVAILABLE(1, "not connected"),
        RC_MSG_SEND_FAILED(2, "message could not be sent"),
        RC_FILE_DOWNLOAD_FAILED(3, "file could not be downloaded"),
        PARAMETER_ERROR(4, "parameter error"),
        RC_SETTING_SYNC_FAILED(5, "setting could not be synced"),
        RC_USER_SETTING_DISABLED(6, "user setting is disabled"),
        RC_PUSHSETTING_CONFIG_NOT_OPEN(7, "push setting is not open");

        public final int code;
        public final String msg;

        ErrorCode(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        public int getValue() {
            return code;
        }

        public String getMessage() {
            return msg;
        }

        public static ErrorCode valueOf(int code) {
            for (ErrorCode errorCode : values()) {
                if (errorCode.code == code) {
                    return errorCode;
                }
            }
            return UNKNOWN;
        }
    }

    public abstract static class OnReceiveMessageWrapperListener {
        /**
         * A message from another user. left: how many more of this batch follow; hasPackage: more batches wait
         * on the server; offline: it was sent while this user was offline. The stand-in hands each message on
         * as it comes (0, false, false).
         */
        public abstract boolean onReceived(Message message, int left, boolean hasPackage, boolean offline);
    }

    public interface OnRecallMessageListener {
        /** A stored message was recalled; its content is now the recall notice. */
        boolean onMessageRecalled(Message message, RecallNotificationMessage recallNotificationMessage);
    }

    public interface TypingStatusListener {
        void onTypingStatusChanged(Conversation.ConversationType type, String targetId,
                                   Collection<TypingStatus> typingStatusSet);
    }

    public interface ReadReceiptListener {
        /** The peer of a private chat has read this sent message. */
        void onReadReceiptReceived(Message message);

        /** A group member asks who has read the message with this uid. */
        void onMessageReceiptRequest(Conversation.ConversationType type, String targetId, String messageUId);

        /** Who has read the sent message with this uid so far (user id -> time read). */
        void onMessageReceiptResponse(Conversation.ConversationType type, String targetId, String messageUId,
                                      HashMap<String, Long> respondUserIdList);
    }

    public interface DestructCountDownTimerListener {
        void onTick(long untilFinished, String messageId);

        void onStop(String messageId);
    }

    public abstract static class SendImageMessageCallback {
        public abstract void onAttached(Message message);

        public abstract void onError(Message message, ErrorCode code);

        public abstract void onSuccess(Message message);

        public abstract void onProgress(Message message, int progress);
    }

    public abstract static class GetNotificationQuietHoursCallback {
        /** startTime "HH:mm:ss" and the span in minutes; null and 0 when none is set. */
        public abstract void onSuccess(String startTime, int spanMinutes);

        public abstract void onError(ErrorCode errorCode);
    }

    // ---------------------------------------------------------------- set-up

    public static void init(Context context, String appKey) {
        ImEngine.INSTANCE.init(context, appKey);
    }

    public static void registerMessageType(Class<? extends MessageContent> messageContentClass) {
        ImEngine.INSTANCE.register(messageContentClass);
    }

    /** The stand-in has no navigation or media servers to point at; the addresses are only logged. */
    public void setServerInfo(String naviServer, String fileServer) {
        io.rong.common.RLog.i("RongIMClient", "server info: " + naviServer + ", " + fileServer);
    }

    public void setStatisticDomain(String domain) {
        // Only logged here, whereas the SDK sends its statistics to the given domain.
        io.rong.common.RLog.i("RongIMClient", "statistic domain: " + domain);
    }

    /** Logs out and takes the new app key: stores of the other key stay apart. */
    public void switchAppKey(String appKey) {
        engine.switchAppKey(appKey);
    }

    public void setRLogLevel(int level) {
        io.rong.common.RLog.d("RongIMClient", "log level " + level);
    }

    // ---------------------------------------------------------------- connection

    /**
     * Connects with a token the app server issued. A token the IM server doesn't know fails with
     * RC_CONN_TOKEN_INCORRECT (told to the status listener as TOKEN_INCORRECT when there is no callback).
     */
    public static RongIMClient connect(String token, ConnectCallback callback) {
        ImEngine.INSTANCE.connect(token, callback);
        return INSTANCE;
    }

    public static void setConnectionStatusListener(ConnectionStatusListener listener) {
        ImEngine.INSTANCE.statusListener = listener;
    }

    public static void addOnReceiveMessageListener(OnReceiveMessageWrapperListener listener) {
        if (listener != null && !ImEngine.INSTANCE.receiveListeners.contains(listener)) {
            ImEngine.INSTANCE.receiveListeners.add(listener);
        }
    }

    public static void removeOnReceiveMessageListener(OnReceiveMessageWrapperListener listener) {
        ImEngine.INSTANCE.receiveListeners.remove(listener);
    }

    public static void setOnRecallMessageListener(OnRecallMessageListener listener) {
        ImEngine.INSTANCE.recallListener = listener;
    }

    public static void setTypingStatusListener(TypingStatusListener listener) {
        ImEngine.INSTANCE.typingListener = listener;
    }

    public static void setReadReceiptListener(ReadReceiptListener listener) {
        ImEngine.INSTANCE.readReceiptListener = listener;
    }

    public ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return engine.status();
    }

    public String getCurrentUserId() {
        return engine.currentUserId();
    }

    /** Leaves the server; the user's messages stay readable until logout. */
    public void disconnect() {
        engine.disconnect(ConnectionStatusListener.ConnectionStatus.UNCONNECTED);
    }

    public void logout() {
        engine.disconnect(ConnectionStatusListener.ConnectionStatus.SIGN_OUT);
    }

    /** Server time minus local time: the stand-in's server runs on this clock. */
    public long getDeltaTime() {
        return 0;
    }

    public int getVideoLimitTime() {
        return VIDEO_LIMIT_SECONDS;
    }

    // ---------------------------------------------------------------- sending

    public void sendMessage(Message message, String pushContent, String pushData,
                            IRongCallback.ISendMessageCallback callback) {
        // The push content and push data are ignored here and no push is made. In the SDK,
        // pushContent is the text of the remote notification shown to a recipient who is offline,
        // and pushData is extra data delivered with that push.
        engine.sendMessage(message, callback);
    }

    public void sendMediaMessage(Message message, String pushContent, String pushData,
                                 IRongCallback.ISendMediaMessageCallback callback) {
        // As with sendMessage, pushContent and pushData are dropped here, whereas the SDK uses
        // them for the offline push notification of the media message.
        engine.sendMediaMessage(message, callback);
    }

    public void sendDirectionalMessage(Conversation.ConversationType type, String targetId, MessageContent content,
                                       String[] userIds, String pushContent, String pushData,
                                       IRongCallback.ISendMessageCallback callback) {
        // The push text and push data are ignored here, unlike the SDK, which sends them as the
        // offline push for the users who receive the directional message.
        engine.sendDirectionalMessage(type, targetId, content, userIds, callback);
    }

    public void cancelSendMediaMessage(Message message, OperationCallback callback) {
        engine.cancelMedia(message);
        succeed(callback);
    }

    public void downloadMediaMessage(Message message, IRongCallback.IDownloadMediaMessageCallback callback) {
        engine.downloadMediaMessage(message, callback);
    }

    public void cancelDownloadMediaMessage(Message message, OperationCallback callback) {
        engine.cancelMedia(message);
        succeed(callback);
    }

    public void downloadMediaFile(String fileUniqueId, String fileUrl, String fileName, String path,
                                  IRongCallback.IDownloadMediaFileCallback callback) {
        engine.downloadMediaFile(fileUniqueId, fileUrl, fileName, path, callback);
    }

    public void recallMessage(Message message, String pushContent,
                              ResultCallback<RecallNotificationMessage> callback) {
        // pushContent is not passed on here, so no push notification goes out for the recall,
        // unlike the SDK, which uses it as the push text.
        engine.recallMessage(message, callback);
    }

    /** Tells the other side which content type is being typed (e.g. "RC:TxtMsg"); private chats only. */
    public void sendTypingStatus(Conversation.ConversationType type, String targetId, String typingContentType) {
        engine.sendTypingStatus(type, targetId, typingContentType);
    }

    public void sendReadReceiptMessage(Conversation.ConversationType type, String targetId, long timestamp) {
        engine.sendReadReceiptMessage(type, targetId, timestamp);
    }

    public void sendReadReceiptRequest(Message message, OperationCallback callback) {
        engine.sendReadReceiptRequest(message, callback);
    }

    public void sendReadReceiptResponse(Conversation.ConversationType type, String targetId, List<Message> messages,
                                        OperationCallback callback) {
        engine.sendReadReceiptResponse(type, targetId, messages, callback);
    }

    /** Marks what was received up to the time as read (another device of this user has read it). */
    public void syncConversationReadStatus(Conversation.ConversationType type, String targetId, long timestamp,
                                           OperationCallback callback) {
        complete(engine.markRead(type, targetId, timestamp), callback);
    }

    /** Who shares a live location in the conversation (the senders of its start and join notices). */
    public List<String> getRealTimeLocationParticipants(Conversation.ConversationType type, String targetId) {
        return engine.locationParticipants(type, targetId);
    }

    // ---------------------------------------------------------------- the local store

    public void insertOutgoingMessage(Conversation.ConversationType type, String targetId,
                                      Message.SentStatus sentStatus, MessageContent content,
                                      ResultCallback<Message> callback) {
        insertOutgoingMessage(type, targetId, sentStatus, content, 0, callback);
    }

    public void insertOutgoingMessage(Conversation.ConversationType type, String targetId,
                                      Message.SentStatus sentStatus, MessageContent content, long sentTime,
                                      ResultCallback<Message> callback) {
        result(engine.insertOutgoing(type, targetId, sentStatus, content, sentTime), callback);
    }

    public void insertIncomingMessage(Conversation.ConversationType type, String targetId, String senderUserId,
                                      Message.ReceivedStatus receivedStatus, MessageContent content,
                                      ResultCallback<Message> callback) {
        insertIncomingMessage(type, targetId, senderUserId, receivedStatus, content, 0, callback);
    }

    public void insertIncomingMessage(Conversation.ConversationType type, String targetId, String senderUserId,
                                      Message.ReceivedStatus receivedStatus, MessageContent content, long sentTime,
                                      ResultCallback<Message> callback) {
        result(engine.insertIncoming(type, targetId, senderUserId, receivedStatus, content, sentTime), callback);
    }

    public void getMessage(int messageId, ResultCallback<Message> callback) {
        found(engine.getMessage(messageId), callback);
    }

    public void getMessageByUid(String uid, ResultCallback<Message> callback) {
        found(engine.getMessageByUid(uid), callback);
    }

    /** Messages older than oldestMessageId (-1: from the newest), newest first. */
    public void getHistoryMessages(Conversation.ConversationType type, String targetId, int oldestMessageId,
                                   int count, ResultCallback<List<Message>> callback) {
        list(engine.history(type, targetId, null, oldestMessageId, count), callback);
    }

    /** As above, only of the one object name. */
    public void getHistoryMessages(Conversation.ConversationType type, String targetId, String objectName,
                                   int oldestMessageId, int count, ResultCallback<List<Message>> callback) {
        list(engine.history(type, targetId, Collections.singletonList(objectName), oldestMessageId, count),
                callback);
    }

    /** FRONT: sent before the time (0: from the newest), newest first; BEHIND: sent after it, oldest first. */
    public void getHistoryMessages(Conversation.ConversationType type, String targetId, List<String> objectNames,
                                   long timestamp, int count, RongCommonDefine.GetMessageDirection direction,
                                   ResultCallback<List<Message>> callback) {
        list(engine.history(type, targetId, objectNames, timestamp, count, direction), callback);
    }

    /**
     * The server's history before the time. The stand-in's server keeps no history of its own: what it carried
     * to and from this user is what this client stored.
     */
    public void getRemoteHistoryMessages(Conversation.ConversationType type, String targetId, long dateTime,
                                         int count, ResultCallback<List<Message>> callback) {
        if (engine.currentUserId() == null) {
            fail(callback, ErrorCode.RC_NET_UNAVAILABLE);
            return;
        }
        list(engine.history(type, targetId, null, dateTime, count, RongCommonDefine.GetMessageDirection.FRONT),
                callback);
    }

    /** Clears the conversation's history up to the time (the server's history is this client's). */
    public void cleanRemoteHistoryMessages(Conversation.ConversationType type, String targetId, long recordTime,
                                           OperationCallback callback) {
        complete(engine.clearMessages(type, targetId, recordTime), callback);
    }

    public void searchMessages(Conversation.ConversationType type, String targetId, String keyword, int count,
                               long beginTime, ResultCallback<List<Message>> callback) {
        list(engine.search(type, targetId, keyword, count, beginTime), callback);
    }

    public void searchConversations(String keyword, Conversation.ConversationType[] conversationTypes,
                                    String[] objectNames, ResultCallback<List<SearchConversationResult>> callback) {
        if (engine.currentUserId() == null) {
            fail(callback, ErrorCode.RC_NET_UNAVAILABLE);
            return;
        }
        final List<SearchConversationResult> results = engine.searchConversations(keyword, conversationTypes,
                objectNames);
        if (callback != null) {
            engine.main.post(() -> callback.onSuccess(results));
        }
    }

    public void deleteMessages(int[] messageIds, ResultCallback<Boolean> callback) {
        complete(engine.deleteMessages(messageIds), callback);
    }

    public void deleteMessages(Conversation.ConversationType type, String targetId, int[] messageIds,
                               ResultCallback<Boolean> callback) {
        complete(engine.deleteMessages(messageIds), callback);
    }

    public void clearMessages(Conversation.ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        complete(engine.clearMessages(type, targetId, Long.MAX_VALUE), callback);
    }

    public void setMessageReceivedStatus(int messageId, Message.ReceivedStatus receivedStatus,
                                         ResultCallback<Boolean> callback) {
        complete(engine.setReceivedStatus(messageId, receivedStatus), callback);
    }

    public void setMessageSentStatus(Message message, ResultCallback<Boolean> callback) {
        complete(engine.setSentStatus(message), callback);
    }

    // ---------------------------------------------------------------- conversations

    public void getConversationList(ResultCallback<List<Conversation>> callback) {
        list(engine.conversations(), callback);
    }

    public void getConversationList(ResultCallback<List<Conversation>> callback,
                                    Conversation.ConversationType... types) {
        list(engine.conversations(types), callback);
    }

    public void getConversation(Conversation.ConversationType type, String targetId,
                                ResultCallback<Conversation> callback) {
        found(engine.getConversation(type, targetId), callback);
    }

    public void removeConversation(Conversation.ConversationType type, String targetId,
                                   ResultCallback<Boolean> callback) {
        complete(engine.removeConversation(type, targetId), callback);
    }

    public void setConversationToTop(Conversation.ConversationType type, String targetId, boolean isTop,
                                     boolean needCreate, ResultCallback<Boolean> callback) {
        complete(engine.setTop(type, targetId, isTop, needCreate), callback);
    }

    public void setConversationNotificationStatus(Conversation.ConversationType type, String targetId,
                                                  Conversation.ConversationNotificationStatus status,
                                                  ResultCallback<Conversation.ConversationNotificationStatus> callback) {
        if (engine.setNotificationStatus(type, targetId, status)) {
            found(status, callback);
        } else {
            fail(callback, engine.currentUserId() == null ? ErrorCode.RC_NET_UNAVAILABLE : ErrorCode.PARAMETER_ERROR);
        }
    }

    public void clearMessagesUnreadStatus(Conversation.ConversationType type, String targetId,
                                          ResultCallback<Boolean> callback) {
        complete(engine.markRead(type, targetId, Long.MAX_VALUE), callback);
    }

    public void saveTextMessageDraft(Conversation.ConversationType type, String targetId, String content,
                                     ResultCallback<Boolean> callback) {
        complete(engine.saveDraft(type, targetId, content), callback);
    }

    public void getTextMessageDraft(Conversation.ConversationType type, String targetId,
                                    ResultCallback<String> callback) {
        found(engine.getDraft(type, targetId), callback);
    }

    // ---------------------------------------------------------------- push and quiet hours

    public void setPushReceiveStatus(boolean receive, OperationCallback callback) {
        complete(engine.setPushReceive(receive), callback);
    }

    public void getPushReceiveStatus(ResultCallback<Boolean> callback) {
        Boolean receive = engine.getPushReceive();
        if (receive == null) {
            fail(callback, ErrorCode.RC_SETTING_SYNC_FAILED);
        } else {
            found(receive, callback);
        }
    }

    public void setPushContentShowStatus(boolean show, OperationCallback callback) {
        complete(engine.setPushContentShow(show), callback);
    }

    public void getPushContentShowStatus(ResultCallback<Boolean> callback) {
        Boolean show = engine.getPushContentShow();
        if (show == null) {
            fail(callback, ErrorCode.RC_SETTING_SYNC_FAILED);
        } else {
            found(show, callback);
        }
    }

    public void setNotificationQuietHours(String startTime, int spanMinutes, OperationCallback callback) {
        complete(engine.setQuietHours(startTime, spanMinutes), callback);
    }

    public void removeNotificationQuietHours(OperationCallback callback) {
        complete(engine.removeQuietHours(), callback);
    }

    public void getNotificationQuietHours(GetNotificationQuietHoursCallback callback) {
        final Object[] hours = engine.getQuietHours();
        if (callback == null) {
            return;
        }
        if (hours == null) {
            engine.main.post(() -> callback.onError(ErrorCode.RC_NET_UNAVAILABLE));
        } else {
            engine.main.post(() -> callback.onSuccess((String) hours[0], (Integer) hours[1]));
        }
    }

    // ---------------------------------------------------------------- answering on the main thread

    private <T> void found(final T value, final ResultCallback<T> callback) {
        if (callback != null) {
            engine.main.post(() -> callback.onSuccess(value));
        }
    }

    private <T> void list(final List<T> value, final ResultCallback<List<T>> callback) {
        if (callback == null) {
            return;
        }
        if (engine.currentUserId() == null) {
            fail(callback, ErrorCode.RC_NET_UNAVAILABLE);
            return;
        }
        engine.main.post(() -> callback.onSuccess(value));
    }

    private void result(final Message message, final ResultCallback<Message> callback) {
        if (message == null) {
            fail(callback, ErrorCode.RC_NET_UNAVAILABLE);
        } else {
            found(message, callback);
        }
    }

    private void complete(boolean done, final ResultCallback<Boolean> callback) {
        if (done) {
            found(true, callback);
        } else {
            fail(callback, engine.currentUserId() == null ? ErrorCode.RC_NET_UNAVAILABLE : ErrorCode.PARAMETER_ERROR);
        }
    }

    private void complete(boolean done, final OperationCallback callback) {
        if (callback == null) {
            return;
        }
        if (done) {
            engine.main.post(callback::onSuccess);
        } else {
            final ErrorCode code = engine.currentUserId() == null ? ErrorCode.RC_NET_UNAVAILABLE
                    : ErrorCode.PARAMETER_ERROR;
            engine.main.post(() -> callback.onError(code));
        }
    }

    private void succeed(final OperationCallback callback) {
        if (callback != null) {
            engine.main.post(callback::onSuccess);
        }
    }

    private <T> void fail(final ResultCallback<T> callback, final ErrorCode code) {
        if (callback != null) {
            engine.main.post(() -> callback.onError(code));
        }
    }
}
