/*
 * Sits between the screens and the IM client. It owns the client's single listener slots and fans
 * each callback out to lists of kit listeners, and it wraps client operations so that outcomes
 * also reach MessageEventListener and ConversationEventListener subscribers. Send and download
 * wrappers notify listeners on every outcome. Recall, delete, clear, insert and conversation
 * changes notify only on success, and errors go only to the caller's callback. The singleton is
 * built on first use of the class, so its client listeners are installed before init starts the
 * client. All lists are copy-on-write, so a listener that adds or removes listeners inside a
 * callback does not disturb the loop calling it.
 */
package io.rong.imkit;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;

import io.rong.imkit.feature.emoticon.AndroidEmojiEmotionController;
import io.rong.imkit.feature.emoticon.AndroidImgEmotionController;
import io.rong.imkit.feature.emoticon.AndroidTextEmotionController;
import io.rong.imkit.message.UpdateStatusMessage;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.notification.RongNotificationManager;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.typingmessage.TypingStatus;
import io.rong.message.RecallNotificationMessage;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The kit's hub over the IM client: it sends, deletes, recalls and clears through the client and tells every
 * screen that listens what changed, and it shares the client's single listeners (connection, recall, typing,
 * read receipts) among all who add one. Callbacks run on the main looper, as the client's do.
 */
public class IMCenter {

    /** Told of changes to messages made through the kit or reported by the client. */
    public interface MessageEventListener {
        /** A message sent through the kit changed: stored (SENDING), sent, failed or canceled. */
        default void onSendMessage(Message message) {
        }

        /** Upload progress of a media message, in percent. */
        default void onSendMediaMessageProgress(Message message, int progress) {
        }

        /** A message was put into the store without sending (a notice, a placeholder). */
        default void onInsertMessage(Message message) {
        }

        /** Download progress of a media message, in percent; 100 when done, -1 when it failed or was canceled. */
        default void onDownloadMessage(Message message, int progress) {
        }

        /**
         * Called after a successful local delete with exactly the ids the caller gave, including
         * the ids deleteRemoteMessages derives from its messages.
         */
        default void onDeleteMessage(Conversation.ConversationType type, String targetId, int[] messageIds) {
        }

        /** The message was recalled (by this user or the sender); its content is now the recall notice. */
        default void onRecallMessage(Message message) {
        }

        /**
         * Called after clearMessages succeeds, just before
         * ConversationEventListener.onClearedMessage fires for the same conversation.
         */
        default void onClearMessages(Conversation.ConversationType type, String targetId) {
        }
    }

    /** Told of changes to conversations made through the kit. */
    public interface ConversationEventListener {
        /**
         * Called only after the client reports the removal succeeded, before the caller's own
         * callback.
         */
        default void onConversationRemoved(Conversation.ConversationType type, String targetId) {
        }

        /**
         * Called only after clearMessagesUnreadStatus succeeds, before the caller's callback.
         */
        default void onClearedUnreadStatus(Conversation.ConversationType type, String targetId) {
        }

        /** The conversation's top or notification state changed. */
        default void onConversationStatusChanged(Conversation.ConversationType type, String targetId) {
        }

        /** The conversation was marked unread or unmarked (FAVORITES_DELETE_ALL: every mark went). */
        default void onConversationSignUnread(Conversation.ConversationType type, String targetId,
                                              UpdateStatusMessage.OperationType operationType) {
        }

        /**
         * Fired by clearMessages together with MessageEventListener.onClearMessages, with message
         * listeners going first.
         */
        default void onClearedMessage(Conversation.ConversationType type, String targetId) {
        }

        /**
         * Called after the draft was saved, with the content exactly as passed to
         * saveTextMessageDraft.
         */
        default void onSaveDraft(Conversation.ConversationType type, String targetId, String content) {
        }
    }

    /**
     * Created when the class loads. Its constructor installs the client listeners, so they are in
     * place before any call to init.
     */
    private static final IMCenter INSTANCE = new IMCenter();

    /**
     * Set by init; getContext returns null until init has run.
     */
    private Context context;

    /**
     * Each list below is copy-on-write, so a fan-out loop walks a snapshot, and listeners added or
     * removed during a callback take effect from the next event.
     */
    private final List<RongIMClient.OnReceiveMessageWrapperListener> receiveListeners =
            new CopyOnWriteArrayList<>();
    private final List<RongIMClient.OnRecallMessageListener> recallListeners = new CopyOnWriteArrayList<>();
    private final List<RongIMClient.ConnectionStatusListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final List<RongIMClient.TypingStatusListener> typingListeners = new CopyOnWriteArrayList<>();
    private final List<RongIMClient.ReadReceiptListener> readReceiptListeners = new CopyOnWriteArrayList<>();
    private final List<MessageEventListener> messageEventListeners = new CopyOnWriteArrayList<>();
    private final List<ConversationEventListener> conversationEventListeners = new CopyOnWriteArrayList<>();

    /** The client's one typing listener, handing each status on to the kit's typing listeners. */
    private final RongIMClient.TypingStatusListener typingFanOut = new RongIMClient.TypingStatusListener() {
        @Override
        public void onTypingStatusChanged(Conversation.ConversationType type, String targetId,
                                          Collection<TypingStatus> typingStatusSet) {
            // Kept in a field, unlike the other fan-outs, so restoreTypingStatusListener can put
            // this same instance back after the client's slot was cleared.
            for (RongIMClient.TypingStatusListener listener : typingListeners) {
                listener.onTypingStatusChanged(type, targetId, typingStatusSet);
            }
        }
    };

    private IMCenter() {
        installClientListeners();
    }

    public static IMCenter getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the client with the app's context (the kit's listeners are on the client from the start)
     * and loads the emoji tables the input board and the message texts draw from.
     */
    public static void init(Context context, String appKey) {
        // Kept as the application context because the singleton lives for the whole process,
        // longer than any activity.
        INSTANCE.context = context.getApplicationContext();
        RongIMClient.init(INSTANCE.context, appKey);
        RongNotificationManager.getInstance().init(INSTANCE.context);
        AndroidEmojiEmotionController.init(INSTANCE.context);
        AndroidImgEmotionController.init(INSTANCE.context);
        AndroidTextEmotionController.init(INSTANCE.context);
    }

    public Context getContext() {
        return context;
    }

    private void installClientListeners() {
        // Kit listeners hear a received message before the notification manager does. Their return
        // values are ignored, and the wrapper itself always returns false.
        RongIMClient.addOnReceiveMessageListener(new RongIMClient.OnReceiveMessageWrapperListener() {
            @Override
            public boolean onReceived(Message message, int left, boolean hasPackage, boolean offline) {
                for (RongIMClient.OnReceiveMessageWrapperListener listener : receiveListeners) {
                    listener.onReceived(message, left, hasPackage, offline);
                }
                RongNotificationManager.getInstance().onReceiveMessage(message, left, hasPackage, offline);
                return false;
            }
        });
        // A recall from the client fans out three ways: to raw recall listeners with the notice,
        // to MessageEventListeners with the message, and as an event-bus RemoteMessageRecallEvent
        // carrying the message id and the notice.
        RongIMClient.setOnRecallMessageListener(new RongIMClient.OnRecallMessageListener() {
            @Override
            public boolean onMessageRecalled(Message message, RecallNotificationMessage recallNotificationMessage) {
                for (RongIMClient.OnRecallMessageListener listener : recallListeners) {
                    listener.onMessageRecalled(message, recallNotificationMessage);
                }
                for (MessageEventListener listener : messageEventListeners) {
                    listener.onRecallMessage(message);
                }
                EventBus.getDefault().post(new RouterEvent.RemoteMessageRecallEvent(message.getMessageId(),
                        recallNotificationMessage));
                return false;
            }
        });
        RongIMClient.setConnectionStatusListener(new RongIMClient.ConnectionStatusListener() {
            @Override
            public void onChanged(ConnectionStatus status) {
                // Quiet hours are refreshed on each move to CONNECTED, before the connection
                // listeners hear of the new status.
                if (status == ConnectionStatus.CONNECTED) {
                    RongNotificationManager.getInstance().refreshQuietHours();
                }
                for (RongIMClient.ConnectionStatusListener listener : connectionListeners) {
                    listener.onChanged(status);
                }
            }
        });
        RongIMClient.setTypingStatusListener(typingFanOut);
        // All three read-receipt callbacks are passed through unchanged to each registered receipt
        // listener, in the order they were added.
        RongIMClient.setReadReceiptListener(new RongIMClient.ReadReceiptListener() {
            @Override
            public void onReadReceiptReceived(Message message) {
                for (RongIMClient.ReadReceiptListener listener : readReceiptListeners) {
                    listener.onReadReceiptReceived(message);
                }
            }

            @Override
            public void onMessageReceiptRequest(Conversation.ConversationType type, String targetId,
                                                String messageUId) {
                for (RongIMClient.ReadReceiptListener listener : readReceiptListeners) {
                    listener.onMessageReceiptRequest(type, targetId, messageUId);
                }
            }

            @Override
            public void onMessageReceiptResponse(Conversation.ConversationType type, String targetId,
                                                 String messageUId, HashMap<String, Long> respondUserIdList) {
                for (RongIMClient.ReadReceiptListener listener : readReceiptListeners) {
                    listener.onMessageReceiptResponse(type, targetId, messageUId, respondUserIdList);
                }
            }
        });
    }

    // ---------------------------------------------------------------- listeners

    public void addOnReceiveMessageListener(RongIMClient.OnReceiveMessageWrapperListener listener) {
        // Null and already-present listeners are ignored, so adding the same listener twice
        // doesn't cause double calls, and one remove takes it out. Every add method below follows
        // this rule.
        if (listener != null && !receiveListeners.contains(listener)) {
            receiveListeners.add(listener);
        }
    }

    public void removeOnReceiveMessageListener(RongIMClient.OnReceiveMessageWrapperListener listener) {
        // Removing a listener that was never added, or null, changes nothing.
        receiveListeners.remove(listener);
    }

    public void addOnRecallMessageListener(RongIMClient.OnRecallMessageListener listener) {
        if (listener != null && !recallListeners.contains(listener)) {
            recallListeners.add(listener);
        }
    }

    public void removeOnRecallMessageListener(RongIMClient.OnRecallMessageListener listener) {
        recallListeners.remove(listener);
    }

    public void addConnectionStatusListener(RongIMClient.ConnectionStatusListener listener) {
        if (listener != null && !connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    public void removeConnectionStatusListener(RongIMClient.ConnectionStatusListener listener) {
        connectionListeners.remove(listener);
    }

    public void addTypingStatusListener(RongIMClient.TypingStatusListener listener) {
        if (listener != null && !typingListeners.contains(listener)) {
            typingListeners.add(listener);
        }
    }

    public void removeTypingStatusListener(RongIMClient.TypingStatusListener listener) {
        typingListeners.remove(listener);
    }

    /**
     * Puts the kit's typing listener back on the client. The client keeps one typing listener, and the chat screen
     * clears it when it leaves the front (ChatActivity.onPause), so a conversation screen calls this each time it
     * comes back to the front; until then no typing status reaches the kit.
     */
    public void restoreTypingStatusListener() {
        // Sets the same typingFanOut instance again, so listeners already in typingListeners are
        // kept and start receiving statuses again without adding them anew.
        RongIMClient.setTypingStatusListener(typingFanOut);
    }

    public void addReadReceiptListener(RongIMClient.ReadReceiptListener listener) {
        if (listener != null && !readReceiptListeners.contains(listener)) {
            readReceiptListeners.add(listener);
        }
    }

    public void removeReadReceiptListener(RongIMClient.ReadReceiptListener listener) {
        readReceiptListeners.remove(listener);
    }

    public void addMessageEventListener(MessageEventListener listener) {
        if (listener != null && !messageEventListeners.contains(listener)) {
            messageEventListeners.add(listener);
        }
    }

    public void removeMessageEventListener(MessageEventListener listener) {
        messageEventListeners.remove(listener);
    }

    public void addConversationEventListener(ConversationEventListener listener) {
        if (listener != null && !conversationEventListeners.contains(listener)) {
            conversationEventListeners.add(listener);
        }
    }

    public void removeConversationEventListener(ConversationEventListener listener) {
        conversationEventListeners.remove(listener);
    }

    // ---------------------------------------------------------------- connection

    public void connect(String token, RongIMClient.ConnectCallback callback) {
        // Passes straight to the client; status changes reach connection listeners through the
        // listener installed in the constructor, not through this callback.
        RongIMClient.connect(token, callback);
    }

    // ---------------------------------------------------------------- sending

    public void sendMessage(Message message, String pushContent, String pushData,
                            final IRongCallback.ISendMessageCallback callback) {
        // User info is attached before the client stores the message, so the stored and sent
        // content both carry it.
        attachUserInfo(message.getContent());
        // At each stage (attached, success, error), kit listeners are told first and the caller
        // second. Screens therefore show the message's new state before the caller reacts, and a
        // failed send reaches onSendMessage just as a successful one does.
        RongIMClient.getInstance().sendMessage(message, pushContent, pushData,
                new IRongCallback.ISendMessageCallback() {
                    @Override
                    public void onAttached(Message message) {
                        notifySend(message);
                        if (callback != null) {
                            callback.onAttached(message);
                        }
                    }

                    @Override
                    public void onSuccess(Message message) {
                        notifySend(message);
                        if (callback != null) {
                            callback.onSuccess(message);
                        }
                    }

                    @Override
                    public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                        notifySend(message);
                        if (callback != null) {
                            callback.onError(message, errorCode);
                        }
                    }
                });
    }

    public void sendMessage(Conversation.ConversationType type, String targetId, MessageContent content,
                            String pushContent, String pushData, IRongCallback.ISendMessageCallback callback) {
        // Builds the Message from the conversation and content, then goes through the wrapper
        // above, so attachment and notification are the same.
        sendMessage(Message.obtain(targetId, type, content), pushContent, pushData, callback);
    }

    public void sendMediaMessage(Message message, String pushContent, String pushData,
                                 final IRongCallback.ISendMediaMessageCallback callback) {
        // Same order as sendMessage. Upload progress goes to onSendMediaMessageProgress, while
        // cancel, attach, success and error all go to onSendMessage.
        attachUserInfo(message.getContent());
        RongIMClient.getInstance().sendMediaMessage(message, pushContent, pushData,
                new IRongCallback.ISendMediaMessageCallback() {
                    @Override
                    public void onProgress(Message message, int progress) {
                        for (MessageEventListener listener : messageEventListeners) {
                            listener.onSendMediaMessageProgress(message, progress);
                        }
                        if (callback != null) {
                            callback.onProgress(message, progress);
                        }
                    }

                    @Override
                    public void onCanceled(Message message) {
                        notifySend(message);
                        if (callback != null) {
                            callback.onCanceled(message);
                        }
                    }

                    @Override
                    public void onAttached(Message message) {
                        notifySend(message);
                        if (callback != null) {
                            callback.onAttached(message);
                        }
                    }

                    @Override
                    public void onSuccess(Message message) {
                        notifySend(message);
                        if (callback != null) {
                            callback.onSuccess(message);
                        }
                    }

                    @Override
                    public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                        notifySend(message);
                        if (callback != null) {
                            callback.onError(message, errorCode);
                        }
                    }
                });
    }

    /** Sends to only some members of a group. */
    public void sendDirectionalMessage(Conversation.ConversationType type, String targetId, MessageContent content,
                                       String[] userIds, String pushContent, String pushData,
                                       final IRongCallback.ISendMessageCallback callback) {
        // No Message exists yet, so user info is attached to the bare content; the client builds
        // the message and reports it first through onAttached.
        attachUserInfo(content);
        RongIMClient.getInstance().sendDirectionalMessage(type, targetId, content, userIds, pushContent, pushData,
                new IRongCallback.ISendMessageCallback() {
                    @Override
                    public void onAttached(Message message) {
                        notifySend(message);
                        if (callback != null) {
                            callback.onAttached(message);
                        }
                    }

                    @Override
                    public void onSuccess(Message message) {
                        notifySend(message);
                        if (callback != null) {
                            callback.onSuccess(message);
                        }
                    }

                    @Override
                    public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                        notifySend(message);
                        if (callback != null) {
                            callback.onError(message, errorCode);
                        }
                    }
                });
    }

    public void cancelSendMediaMessage(Message message, RongIMClient.OperationCallback callback) {
        // Listeners hear nothing from this call itself; only the caller's OperationCallback
        // reports whether the cancel worked.
        RongIMClient.getInstance().cancelSendMediaMessage(message, callback);
    }

    /** Gives the content the sender's name and portrait when the app asked for it. */
    private void attachUserInfo(MessageContent content) {
        UserDataCacheManager cache = UserDataCacheManager.getInstance();
        // Info already on the content is never overwritten. It is added only when the cache's
        // attached state is on, and then the current user's info from the cache is used.
        if (content != null && content.getUserInfo() == null && cache.getUserInfoAttachedState()) {
            content.setUserInfo(cache.getCurrentUserInfo());
        }
    }

    private void notifySend(Message message) {
        for (MessageEventListener listener : messageEventListeners) {
            listener.onSendMessage(message);
        }
    }

    // ---------------------------------------------------------------- the store

    public void insertOutgoingMessage(Conversation.ConversationType type, String targetId,
                                      Message.SentStatus sentStatus, MessageContent content, long sentTime,
                                      final RongIMClient.ResultCallback<Message> callback) {
        // Only a successful insert is announced, through onInsertMessage, before the caller's
        // callback; a failure reaches the caller alone.
        RongIMClient.getInstance().insertOutgoingMessage(type, targetId, sentStatus, content, sentTime,
                inserted(callback));
    }

    public void insertIncomingMessage(Conversation.ConversationType type, String targetId, String senderUserId,
                                      Message.ReceivedStatus receivedStatus, MessageContent content, long sentTime,
                                      final RongIMClient.ResultCallback<Message> callback) {
        RongIMClient.getInstance().insertIncomingMessage(type, targetId, senderUserId, receivedStatus, content,
                sentTime, inserted(callback));
    }

    /**
     * Shared by both insert methods, so incoming and outgoing inserts notify listeners in the same
     * way.
     */
    private RongIMClient.ResultCallback<Message> inserted(final RongIMClient.ResultCallback<Message> callback) {
        return new RongIMClient.ResultCallback<Message>() {
            @Override
            public void onSuccess(Message message) {
                for (MessageEventListener listener : messageEventListeners) {
                    listener.onInsertMessage(message);
                }
                if (callback != null) {
                    callback.onSuccess(message);
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }
        };
    }

    public void downloadMediaMessage(Message message, final IRongCallback.IDownloadMediaMessageCallback callback) {
        // Listeners get progress as one number: the client's percent while running, 100 on
        // success, and -1 for error and cancel alike. Only the caller's callback can tell an error
        // from a cancel.
        RongIMClient.getInstance().downloadMediaMessage(message, new IRongCallback.IDownloadMediaMessageCallback() {
            @Override
            public void onSuccess(Message message) {
                notifyDownload(message, 100);
                if (callback != null) {
                    callback.onSuccess(message);
                }
            }

            @Override
            public void onProgress(Message message, int progress) {
                notifyDownload(message, progress);
                if (callback != null) {
                    callback.onProgress(message, progress);
                }
            }

            @Override
            public void onError(Message message, RongIMClient.ErrorCode code) {
                notifyDownload(message, -1);
                if (callback != null) {
                    callback.onError(message, code);
                }
            }

            @Override
            public void onCanceled(Message message) {
                notifyDownload(message, -1);
                if (callback != null) {
                    callback.onCanceled(message);
                }
            }
        });
    }

    public void cancelDownloadMediaMessage(Message message, RongIMClient.OperationCallback callback) {
        // Passes straight to the client; listeners learn of the cancel only through the -1 sent by
        // the download wrapper above, if the download was started through this class.
        RongIMClient.getInstance().cancelDownloadMediaMessage(message, callback);
    }

    private void notifyDownload(Message message, int progress) {
        for (MessageEventListener listener : messageEventListeners) {
            listener.onDownloadMessage(message, progress);
        }
    }

    public void recallMessage(final Message message, String pushContent,
                              final RongIMClient.ResultCallback<RecallNotificationMessage> callback) {
        // On success the passed Message object itself is changed to hold the notice, so any holder
        // of that reference sees the recall. A local recall neither posts RemoteMessageRecallEvent
        // nor calls the raw recall listeners; those fire only from the client's recall listener.
        RongIMClient.getInstance().recallMessage(message, pushContent,
                new RongIMClient.ResultCallback<RecallNotificationMessage>() {
                    @Override
                    public void onSuccess(RecallNotificationMessage recallNotificationMessage) {
                        // the caller still sees what was recalled (its text is kept for re-editing)
                        if (callback != null) {
                            callback.onSuccess(recallNotificationMessage);
                        }
                        // Done after the caller's callback, so the caller still has the original
                        // content when it runs, and before the listeners, which receive the notice
                        // as the message's content.
                        message.setContent(recallNotificationMessage);
                        for (MessageEventListener listener : messageEventListeners) {
                            listener.onRecallMessage(message);
                        }
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode e) {
                        if (callback != null) {
                            callback.onError(e);
                        }
                    }
                });
    }

    /** Deletes local messages; screens that show them hear of it, also through the app's event bus. */
    public void deleteMessages(final Conversation.ConversationType type, final String targetId,
                               final int[] messageIds, final RongIMClient.ResultCallback<Boolean> callback) {
        RongIMClient.getInstance().deleteMessages(type, targetId, messageIds,
                new RongIMClient.ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        // On success, listeners are called first, then the event bus gets a
                        // MessageDeleteEvent with the same ids, then the caller. The Boolean
                        // result is passed on unchecked, so a false result still notifies
                        // everyone.
                        for (MessageEventListener listener : messageEventListeners) {
                            listener.onDeleteMessage(type, targetId, messageIds);
                        }
                        EventBus.getDefault().post(new RouterEvent.MessageDeleteEvent(messageIds));
                        if (callback != null) {
                            callback.onSuccess(result);
                        }
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode e) {
                        if (callback != null) {
                            callback.onError(e);
                        }
                    }
                });
    }

    /**
     * Deletes the messages from the server's history as well as from this device (the stand-in's server keeps
     * no history apart from the client's).
     */
    public void deleteRemoteMessages(Conversation.ConversationType type, String targetId, Message[] messages,
                                     final RongIMClient.OperationCallback callback) {
        // A null array becomes an empty id array that is still passed to deleteMessages. For
        // example, messages with ids 7 and 9 give {7, 9} in the same order.
        int[] ids = new int[messages == null ? 0 : messages.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = messages[i].getMessageId();
        }
        // Adapts the Boolean result to an OperationCallback. The result value is dropped, so any
        // success from deleteMessages reaches the caller as onSuccess.
        deleteMessages(type, targetId, ids, new RongIMClient.ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }

    public void clearMessages(final Conversation.ConversationType type, final String targetId,
                              final RongIMClient.ResultCallback<Boolean> callback) {
        // On success, message listeners hear first, then conversation listeners, then the caller;
        // on error only the caller is told.
        RongIMClient.getInstance().clearMessages(type, targetId, new RongIMClient.ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                for (MessageEventListener listener : messageEventListeners) {
                    listener.onClearMessages(type, targetId);
                }
                for (ConversationEventListener listener : conversationEventListeners) {
                    listener.onClearedMessage(type, targetId);
                }
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }

    // ---------------------------------------------------------------- conversations

    public void removeConversation(final Conversation.ConversationType type, final String targetId,
                                   final RongIMClient.ResultCallback<Boolean> callback) {
        // Only a successful removal is announced to conversation listeners, before the caller's
        // callback.
        RongIMClient.getInstance().removeConversation(type, targetId, new RongIMClient.ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                for (ConversationEventListener listener : conversationEventListeners) {
                    listener.onConversationRemoved(type, targetId);
                }
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }

    public void clearMessagesUnreadStatus(final Conversation.ConversationType type, final String targetId,
                                          final RongIMClient.ResultCallback<Boolean> callback) {
        // Conversation listeners hear of the cleared unread state only on success, before the
        // caller.
        RongIMClient.getInstance().clearMessagesUnreadStatus(type, targetId,
                new RongIMClient.ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        for (ConversationEventListener listener : conversationEventListeners) {
                            listener.onClearedUnreadStatus(type, targetId);
                        }
                        if (callback != null) {
                            callback.onSuccess(result);
                        }
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode e) {
                        if (callback != null) {
                            callback.onError(e);
                        }
                    }
                });
    }

    public void setConversationToTop(final Conversation.ConversationType type, final String targetId, boolean isTop,
                                     boolean needCreate, final RongIMClient.ResultCallback<Boolean> callback) {
        // needCreate is passed to the client unchanged. On success listeners get the generic
        // status-changed event, which carries no top flag, so they must read the new state
        // themselves.
        RongIMClient.getInstance().setConversationToTop(type, targetId, isTop, needCreate,
                new RongIMClient.ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        notifyStatusChanged(type, targetId);
                        if (callback != null) {
                            callback.onSuccess(result);
                        }
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode e) {
                        if (callback != null) {
                            callback.onError(e);
                        }
                    }
                });
    }

    public void setConversationNotificationStatus(final Conversation.ConversationType type, final String targetId,
            Conversation.ConversationNotificationStatus status,
            final RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus> callback) {
        // Shares notifyStatusChanged with setConversationToTop, so a listener can't tell from the
        // event whether the top flag or the notification status changed.
        RongIMClient.getInstance().setConversationNotificationStatus(type, targetId, status,
                new RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus>() {
                    @Override
                    public void onSuccess(Conversation.ConversationNotificationStatus result) {
                        notifyStatusChanged(type, targetId);
                        if (callback != null) {
                            callback.onSuccess(result);
                        }
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode e) {
                        if (callback != null) {
                            callback.onError(e);
                        }
                    }
                });
    }

    private void notifyStatusChanged(Conversation.ConversationType type, String targetId) {
        for (ConversationEventListener listener : conversationEventListeners) {
            listener.onConversationStatusChanged(type, targetId);
        }
    }

    /**
     * Tells the lists that the conversation was marked unread (FAVORITES_ADD) or unmarked (FAVORITES_DELETE,
     * FAVORITES_DELETE_ALL for every conversation). The mark itself is kept by the app's conversation task.
     */
    public void signUnreadConversation(Conversation.ConversationType type, String targetId,
                                       UpdateStatusMessage.OperationType operationType) {
        // Makes no client call: listeners are told at once, on the calling thread, and nothing
        // about the mark is stored here.
        for (ConversationEventListener listener : conversationEventListeners) {
            listener.onConversationSignUnread(type, targetId, operationType);
        }
    }

    public void saveTextMessageDraft(final Conversation.ConversationType type, final String targetId,
                                     final String content, final RongIMClient.ResultCallback<Boolean> callback) {
        // Only a successful save reaches listeners, which receive the same content string that was
        // passed to the client, followed by the caller's callback.
        RongIMClient.getInstance().saveTextMessageDraft(type, targetId, content,
                new RongIMClient.ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        for (ConversationEventListener listener : conversationEventListeners) {
                            listener.onSaveDraft(type, targetId, content);
                        }
                        if (callback != null) {
                            callback.onSuccess(result);
                        }
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode e) {
                        if (callback != null) {
                            callback.onError(e);
                        }
                    }
                });
    }
}
