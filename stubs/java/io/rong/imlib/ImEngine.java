/*
 * Stands in for the IM client SDK (not served): the in-process client behind RongIMClient, RongCoreClient,
 * ChannelClient and NativeClient. It checks the token with the IM server stand-in (standin.im.ImServer), keeps a
 * message store per user id for the JVM's life (messages as encoded JSON, decoded anew on every read, with ids,
 * uids, times, directions and send/read status), computes the conversations from it, and receives what other
 * users send through ImServer.deliver. Results and listeners run on the main looper.
 */
package io.rong.imlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import io.rong.common.FileUtils;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Conversation.ConversationType;
import io.rong.imlib.model.MentionedInfo;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.ReadReceiptInfo;
import io.rong.imlib.model.SearchConversationResult;
import io.rong.imlib.model.UnknownMessage;
import io.rong.imlib.typingmessage.TypingStatus;
import io.rong.message.DefaultMessageHandler;
import io.rong.message.FileMessage;
import io.rong.message.GIFMessage;
import io.rong.message.HandshakeMessage;
import io.rong.message.ImageMessage;
import io.rong.message.InformationNotificationMessage;
import io.rong.message.MediaMessageContent;
import io.rong.message.MessageHandler;
import io.rong.message.RCEncryptTerminateMessage;
import io.rong.message.RecallNotificationMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.SightMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;
import io.rong.message.utils.BitmapUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.im.ImServer;

/**
 * Sending runs prepareOutgoing, insert and an onAttached copy, then deliverOutgoing posts the
 * encoded content to ImServer and records the returned uid with SENT. Media first goes through
 * upload on the worker pool, whose copy loop checks the shared cancelled id set before writing
 * each buffer. Server input enters onServerMessage: recall, read, receipt and typing object names
 * only change stored records or typing state and notify their listeners, while any other name is
 * decoded, passed through insert and handed to the receive listeners. Conversations are never
 * stored themselves but rebuilt on each query from the records plus the per-key ConversationState.
 */
final class ImEngine {

    private static final String TAG = "ImEngine";

    /** Object names of the signalling messages the client handles itself; they never reach the store. */
    static final String RECALL_COMMAND = "RC:RcCmd";
    static final String READ_NOTIFICATION = "RC:ReadNtf";
    static final String READ_RECEIPT_REQUEST = "RC:RRReqMsg";
    static final String READ_RECEIPT_RESPONSE = "RC:RRRspMsg";
    static final String TYPING_STATUS = "RC:TypSts";

    /** How long a typing status lasts without a new one. */
    private static final long TYPING_TIMEOUT_MS = 6000;

    static final ImEngine INSTANCE = new ImEngine();

    final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newCachedThreadPool();

    private volatile Context context;
    private volatile String appKey;

    private final Map<String, Class<? extends MessageContent>> types = new ConcurrentHashMap<>();

    private volatile String userId;
    private volatile RongIMClient.ConnectionStatusListener.ConnectionStatus status =
            RongIMClient.ConnectionStatusListener.ConnectionStatus.UNCONNECTED;

    volatile RongIMClient.ConnectionStatusListener statusListener;
    final List<RongIMClient.OnReceiveMessageWrapperListener> receiveListeners = new CopyOnWriteArrayList<>();
    volatile RongIMClient.OnRecallMessageListener recallListener;
    volatile RongIMClient.TypingStatusListener typingListener;
    volatile RongIMClient.ReadReceiptListener readReceiptListener;

    /** Each user's store, kept for the JVM's life. */
    private final Map<String, UserStore> stores = new HashMap<>();

    /** Media uploads and downloads that may still be cancelled, by message id. */
    private final Set<Integer> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private ImEngine() {
        for (Class<? extends MessageContent> type : Arrays.asList(TextMessage.class, ImageMessage.class,
                GIFMessage.class, FileMessage.class, VoiceMessage.class, SightMessage.class, RichContentMessage.class,
                RecallNotificationMessage.class, InformationNotificationMessage.class, HandshakeMessage.class,
                RCEncryptTerminateMessage.class, io.rong.imlib.location.message.LocationMessage.class,
                io.rong.imlib.location.message.RealTimeLocationStartMessage.class,
                io.rong.imlib.location.message.RealTimeLocationJoinMessage.class,
                io.rong.imlib.publicservice.message.PublicServiceRichContentMessage.class,
                io.rong.imlib.publicservice.message.PublicServiceMultiRichContentMessage.class,
                io.rong.message.ReferenceMessage.class)) {
            register(type);
        }
    }

    // ---------------------------------------------------------------- set-up and message types

    void init(Context context, String appKey) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.appKey = appKey;
    }

    String appKey() {
        return appKey;
    }

    void switchAppKey(String appKey) {
        disconnect(RongIMClient.ConnectionStatusListener.ConnectionStatus.SIGN_OUT);
        this.appKey = appKey;
    }

    void register(Class<? extends MessageContent> type) {
        MessageTag tag = type.getAnnotation(MessageTag.class);
        if (tag == null) {
            throw new IllegalArgumentException(type.getName() + " has no @MessageTag");
        }
        types.put(tag.value(), type);
    }

    /** The content the bytes give for the object name: its registered type, else an UnknownMessage. */
    MessageContent decode(String objectName, byte[] data) {
        Class<? extends MessageContent> type = objectName == null ? null : types.get(objectName);
        return type == null ? new UnknownMessage(data) : decode(type, data);
    }

    private MessageContent decode(Class<? extends MessageContent> type, byte[] data) {
        try {
            Constructor<? extends MessageContent> constructor = type.getDeclaredConstructor(byte[].class);
            constructor.setAccessible(true);
            return constructor.newInstance((Object) data);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.e(TAG, "can't decode " + type.getName() + ": " + e);
            return new UnknownMessage(data);
        }
    }

    private static MessageTag tagOf(MessageContent content) {
        return content == null ? null : content.getClass().getAnnotation(MessageTag.class);
    }

    private static boolean persisted(int flag) {
        return (flag & (MessageTag.ISPERSISTED | MessageTag.ISCOUNTED)) != 0 && (flag & MessageTag.STATUS) == 0;
    }

    private static boolean counted(int flag) {
        return (flag & MessageTag.ISCOUNTED) != 0 && (flag & MessageTag.STATUS) == 0;
    }

    /** Runs the MessageHandler the content's tag names. */
    private void runHandler(Message message, MessageContent content, boolean encoding) {
        MessageTag tag = tagOf(content);
        if (tag == null || tag.messageHandler() == DefaultMessageHandler.class || context == null) {
            return;
        }
        try {
            Constructor<? extends MessageHandler> constructor = tag.messageHandler().getConstructor(Context.class);
            @SuppressWarnings("unchecked")
            MessageHandler<MessageContent> handler = constructor.newInstance(context);
            if (encoding) {
                handler.encodeMessage(message);
            } else {
                handler.decodeMessage(message, content);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.e(TAG, "message handler " + tag.messageHandler().getName() + " failed: " + e);
        }
    }

    // ---------------------------------------------------------------- connection

    String currentUserId() {
        return userId;
    }

    RongIMClient.ConnectionStatusListener.ConnectionStatus status() {
        return status;
    }

    private void setStatus(final RongIMClient.ConnectionStatusListener.ConnectionStatus newStatus) {
        status = newStatus;
        final RongIMClient.ConnectionStatusListener listener = statusListener;
        if (listener != null) {
            main.post(() -> listener.onChanged(newStatus));
        }
    }

    void connect(String token, final RongIMClient.ConnectCallback callback) {
        setStatus(RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTING);
        final String user = ImServer.userIdOfToken(token);
        if (user == null) {
            // with no callback to tell, the status listener learns it
            setStatus(callback == null ? RongIMClient.ConnectionStatusListener.ConnectionStatus.TOKEN_INCORRECT
                    : RongIMClient.ConnectionStatusListener.ConnectionStatus.UNCONNECTED);
            if (callback != null) {
                main.post(() -> callback.onError(RongIMClient.ConnectionErrorCode.RC_CONN_TOKEN_INCORRECT));
            }
            return;
        }
        if (userId != null && !userId.equals(user)) {
            ImServer.attach(null, null);
        }
        userId = user;
        store();
        if (callback != null) {
            main.post(() -> callback.onDatabaseOpened(RongIMClient.DatabaseOpenStatus.DATABASE_OPEN_SUCCESS));
        }
        ImServer.attach(user, new ImServer.Receiver() {
            @Override
            public void onMessage(String fromUserId, int conversationType, String targetId, String objectName,
                                  String contentJson, String uid, long sentTime) {
                onServerMessage(fromUserId, conversationType, targetId, objectName, contentJson, uid, sentTime);
            }

            @Override
            public void onSignedInElsewhere() {
                disconnect(RongIMClient.ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT);
            }
        });
        setStatus(RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED);
        if (callback != null) {
            main.post(() -> callback.onSuccess(user));
        }
    }

    /** Detaches from the server. The user stays current (its store readable) until logout. */
    void disconnect(RongIMClient.ConnectionStatusListener.ConnectionStatus newStatus) {
        if (userId != null && userId.equals(ImServer.connectedUserId())) {
            ImServer.attach(null, null);
        }
        if (newStatus == RongIMClient.ConnectionStatusListener.ConnectionStatus.SIGN_OUT) {
            userId = null;
        }
        setStatus(newStatus);
    }

    private boolean connected() {
        return status == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED && userId != null;
    }

    // ---------------------------------------------------------------- the store

    /** A stored message. The content is kept encoded and decoded again on every read. */
    private static final class Record {
        int id;
        ConversationType type;
        String targetId;
        Message.MessageDirection direction;
        String senderUserId;
        int receivedFlag;
        Message.SentStatus sentStatus;
        long receivedTime;
        long sentTime;
        long readTime;
        String objectName;
        Class<? extends MessageContent> contentType;
        byte[] content;
        String extra;
        String uid;
        boolean counted;
        boolean mentionsMe;
        boolean receiptRequested;
        boolean receiptResponded;
        LinkedHashMap<String, Long> respondents;
    }

    private static final class ConversationState {
        boolean top;
        Conversation.ConversationNotificationStatus notificationStatus =
                Conversation.ConversationNotificationStatus.NOTIFY;
        String draft;
        boolean removed;
        long operationTime;
        final Map<String, TypingStatus> typing = new LinkedHashMap<>();
    }

    private static final class UserStore {
        final List<Record> records = new ArrayList<>();
        final Map<String, ConversationState> conversations = new HashMap<>();
        int nextId = 1;
        long lastTime;
        boolean pushReceive = true;
        boolean pushContentShow = true;
        String quietStartTime;
        int quietSpanMinutes;
    }

    /** The current user's store; null when no user is connected. */
    private UserStore store() {
        String user = userId;
        if (user == null) {
            return null;
        }
        synchronized (stores) {
            UserStore store = stores.get(user);
            if (store == null) {
                store = new UserStore();
                stores.put(user, store);
            }
            return store;
        }
    }

    private static String key(ConversationType type, String targetId) {
        return (type == null ? "" : type.name()) + ":" + targetId;
    }

    private static ConversationState state(UserStore store, ConversationType type, String targetId) {
        ConversationState state = store.conversations.get(key(type, targetId));
        if (state == null) {
            state = new ConversationState();
            store.conversations.put(key(type, targetId), state);
        }
        return state;
    }

    /** Strictly rising times, so that the store's order is the order of events. */
    private static long now(UserStore store) {
        synchronized (store) {
            long time = Math.max(System.currentTimeMillis(), store.lastTime + 1);
            store.lastTime = time;
            return time;
        }
    }

    private Message toMessage(Record record) {
        Message message = new Message();
        message.setMessageId(record.id);
        message.setConversationType(record.type);
        message.setTargetId(record.targetId);
        message.setMessageDirection(record.direction);
        message.setSenderUserId(record.senderUserId);
        message.setReceivedStatus(new Message.ReceivedStatus(record.receivedFlag));
        message.setSentStatus(record.sentStatus);
        message.setReceivedTime(record.receivedTime);
        message.setSentTime(record.sentTime);
        message.setReadTime(record.readTime);
        message.setContent(record.contentType != null ? decode(record.contentType, record.content)
                : decode(record.objectName, record.content));
        message.setObjectName(record.objectName);
        message.setExtra(record.extra);
        message.setUId(record.uid);
        if (record.direction == Message.MessageDirection.RECEIVE) {
            // the thumbnails and voice kept on receipt are the stored message's local copies
            keepReceivedMedia(message);
        }
        if (record.receiptRequested || record.receiptResponded) {
            ReadReceiptInfo info = new ReadReceiptInfo();
            info.setIsReadReceiptMessage(record.receiptRequested);
            info.setHasRespond(record.receiptResponded);
            info.setRespondUserIdList(record.respondents == null ? null : new HashMap<>(record.respondents));
            message.setReadReceiptInfo(info);
        }
        return message;
    }

    private boolean mentionsMe(MessageContent content) {
        MentionedInfo info = content == null ? null : content.getMentionedInfo();
        if (info == null || info.getType() == null) {
            return false;
        }
        if (info.getType() == MentionedInfo.MentionedType.ALL) {
            return true;
        }
        return info.getType() == MentionedInfo.MentionedType.PART && info.getMentionedUserIdList() != null
                && info.getMentionedUserIdList().contains(userId);
    }

    /** Stores the message (when its type is persisted) and gives it its id. */
    private Record insert(UserStore store, Message message) {
        MessageContent content = message.getContent();
        MessageTag tag = tagOf(content);
        int flag = tag == null ? MessageTag.ISPERSISTED : tag.flag();
        Record record = new Record();
        record.type = message.getConversationType();
        record.targetId = message.getTargetId();
        record.direction = message.getMessageDirection();
        record.senderUserId = message.getSenderUserId();
        record.receivedFlag = message.getReceivedStatus() == null ? 0 : message.getReceivedStatus().getFlag();
        record.sentStatus = message.getSentStatus();
        record.receivedTime = message.getReceivedTime();
        record.sentTime = message.getSentTime();
        record.objectName = tag != null ? tag.value() : message.getObjectName();
        record.contentType = content == null ? null : content.getClass();
        record.content = content == null ? new byte[0] : content.encode();
        record.extra = message.getExtra();
        record.uid = message.getUId();
        record.counted = record.direction == Message.MessageDirection.RECEIVE && counted(flag);
        record.mentionsMe = record.counted && mentionsMe(content);
        message.setObjectName(record.objectName);
        if (!persisted(flag)) {
            message.setMessageId(-1);
            return record;
        }
        synchronized (store) {
            record.id = store.nextId++;
            store.records.add(record);
            ConversationState state = state(store, record.type, record.targetId);
            state.removed = false;
        }
        message.setMessageId(record.id);
        return record;
    }

    private Record find(UserStore store, int messageId) {
        synchronized (store) {
            for (Record record : store.records) {
                if (record.id == messageId) {
                    return record;
                }
            }
        }
        return null;
    }

    private Record findByUid(UserStore store, String uid) {
        if (uid == null) {
            return null;
        }
        synchronized (store) {
            for (Record record : store.records) {
                if (uid.equals(record.uid)) {
                    return record;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- sending

    /** Sends a content to the server; the message's uid. The server accepts it whether or not the peer is online. */
    private String post(ConversationType type, String targetId, String objectName, byte[] json) {
        String uid = ImServer.deliver(userId, type == null ? 0 : type.getValue(), targetId, objectName,
                new String(json, StandardCharsets.UTF_8));
        return uid != null ? uid : UUID.randomUUID().toString();
    }

    private void post(ConversationType type, String targetId, String objectName, JSONObject payload) {
        post(type, targetId, objectName, payload.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Prepares an outgoing message: sender, direction, status, time; returns the store or null when not connected. */
    private UserStore prepareOutgoing(Message message) {
        UserStore store = store();
        message.setSenderUserId(userId);
        message.setMessageDirection(Message.MessageDirection.SEND);
        message.setSentStatus(Message.SentStatus.SENDING);
        message.setReceivedStatus(new Message.ReceivedStatus(0));
        if (store != null) {
            message.setSentTime(now(store));
        } else {
            message.setSentTime(System.currentTimeMillis());
        }
        runHandler(message, message.getContent(), true);
        return store;
    }

    void sendMessage(final Message message, final IRongCallback.ISendMessageCallback callback) {
        if (message == null || message.getContent() == null || message.getConversationType() == null
                || TextUtils.isEmpty(message.getTargetId())) {
            if (callback != null) {
                main.post(() -> callback.onError(message, RongIMClient.ErrorCode.PARAMETER_ERROR));
            }
            return;
        }
        UserStore store = prepareOutgoing(message);
        if (message.getContent() instanceof VoiceMessage) {
            attachVoice((VoiceMessage) message.getContent());
        }
        if (store == null) {
            message.setSentStatus(Message.SentStatus.FAILED);
            if (callback != null) {
                main.post(() -> callback.onError(message, RongIMClient.ErrorCode.RC_NET_UNAVAILABLE));
            }
            return;
        }
        final Record record = insert(store, message);
        final Message attached = copy(message);
        if (callback != null) {
            main.post(() -> callback.onAttached(attached));
        }
        deliverOutgoing(store, record, message, callback);
    }

    private void deliverOutgoing(UserStore store, Record record, final Message message,
                                 final IRongCallback.ISendMessageCallback callback) {
        if (!connected()) {
            synchronized (store) {
                record.sentStatus = Message.SentStatus.FAILED;
            }
            message.setSentStatus(Message.SentStatus.FAILED);
            if (callback != null) {
                main.post(() -> callback.onError(message, RongIMClient.ErrorCode.RC_NET_UNAVAILABLE));
            }
            return;
        }
        String uid = post(message.getConversationType(), message.getTargetId(), record.objectName,
                message.getContent().encode());
        synchronized (store) {
            record.uid = uid;
            record.sentStatus = Message.SentStatus.SENT;
            record.content = message.getContent().encode();
        }
        message.setUId(uid);
        message.setSentStatus(Message.SentStatus.SENT);
        if (callback != null) {
            main.post(() -> callback.onSuccess(message));
        }
    }

    /**
     * Sends to only some members of a group. The IM server stand-in addresses a group as a whole, so the message
     * is kept and marked sent here without being handed to the group.
     */
    void sendDirectionalMessage(ConversationType type, String targetId, MessageContent content, String[] userIds,
                                final IRongCallback.ISendMessageCallback callback) {
        final Message message = Message.obtain(targetId, type, content);
        UserStore store = prepareOutgoing(message);
        if (store == null || !connected() || userIds == null || userIds.length == 0) {
            if (store != null) {
                message.setSentStatus(Message.SentStatus.FAILED);
                insert(store, message);
            }
            if (callback != null) {
                main.post(() -> callback.onError(message, store == null || !connected()
                        ? RongIMClient.ErrorCode.RC_NET_UNAVAILABLE : RongIMClient.ErrorCode.PARAMETER_ERROR));
            }
            return;
        }
        Record record = insert(store, message);
        final Message attached = copy(message);
        if (callback != null) {
            main.post(() -> callback.onAttached(attached));
        }
        String uid = UUID.randomUUID().toString();
        synchronized (store) {
            record.uid = uid;
            record.sentStatus = Message.SentStatus.SENT;
        }
        message.setUId(uid);
        message.setSentStatus(Message.SentStatus.SENT);
        if (callback != null) {
            main.post(() -> callback.onSuccess(message));
        }
    }

    void sendMediaMessage(final Message message, final IRongCallback.ISendMediaMessageCallback callback) {
        if (message == null || message.getContent() == null || message.getConversationType() == null
                || TextUtils.isEmpty(message.getTargetId())) {
            if (callback != null) {
                main.post(() -> callback.onError(message, RongIMClient.ErrorCode.PARAMETER_ERROR));
            }
            return;
        }
        final UserStore store = prepareOutgoing(message);
        if (store == null) {
            message.setSentStatus(Message.SentStatus.FAILED);
            if (callback != null) {
                main.post(() -> callback.onError(message, RongIMClient.ErrorCode.RC_NET_UNAVAILABLE));
            }
            return;
        }
        if (message.getContent() instanceof ImageMessage) {
            makeThumbnail((ImageMessage) message.getContent());
        } else if (message.getContent() instanceof GIFMessage) {
            measure((GIFMessage) message.getContent());
        }
        final Record record = insert(store, message);
        final Message attached = copy(message);
        if (callback != null) {
            main.post(() -> callback.onAttached(attached));
        }
        worker.execute(() -> {
            try {
                upload(message, callback);
            } catch (IOException e) {
                Log.e(TAG, "upload failed: " + e.getMessage());
                synchronized (store) {
                    record.sentStatus = Message.SentStatus.FAILED;
                }
                message.setSentStatus(Message.SentStatus.FAILED);
                if (callback != null) {
                    main.post(() -> callback.onError(message, RongIMClient.ErrorCode.RC_MSG_SEND_FAILED));
                }
                return;
            }
            if (cancelled.remove(message.getMessageId())) {
                synchronized (store) {
                    record.sentStatus = Message.SentStatus.CANCELED;
                }
                message.setSentStatus(Message.SentStatus.CANCELED);
                if (callback != null) {
                    main.post(() -> callback.onCanceled(message));
                }
                return;
            }
            deliverOutgoing(store, record, message, callback);
        });
    }

    /**
     * The "upload": the file is copied into the client's media store, which stands for the media server, and the
     * copy becomes the content's media url. Progress is reported as the bytes go.
     */
    private void upload(final Message message, final IRongCallback.ISendMediaMessageCallback callback)
            throws IOException {
        if (!(message.getContent() instanceof MediaMessageContent)) {
            return;
        }
        MediaMessageContent media = (MediaMessageContent) message.getContent();
        if (media.getMediaUrl() != null || media.getLocalPath() == null) {
            return;
        }
        String name = media.getName();
        if (TextUtils.isEmpty(name)) {
            name = media.getLocalPath().getLastPathSegment();
        }
        File dir = new File(mediaDir(), "upload");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("can't make " + dir);
        }
        File target = new File(dir, UUID.randomUUID() + "_" + (name == null ? "file" : name));
        try (InputStream in = open(media.getLocalPath()); OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                throw new IOException("can't read " + media.getLocalPath());
            }
            long total = Math.max(1, in.available());
            copy(in, out, total, message.getMessageId(), progress -> {
                if (callback != null) {
                    main.post(() -> callback.onProgress(message, progress));
                }
            });
        }
        if (!cancelled.contains(message.getMessageId())) {
            media.setMediaUrl(Uri.fromFile(target));
        }
    }

    void cancelMedia(Message message) {
        if (message != null) {
            cancelled.add(message.getMessageId());
        }
    }

    /** A small JPEG of the image, kept in the message as Base64. */
    private void makeThumbnail(ImageMessage image) {
        if (image.getBase64() != null || context == null) {
            return;
        }
        Uri source = image.getThumUri() != null ? image.getThumUri() : image.getLocalUri();
        Bitmap thumb = BitmapUtil.getThumbBitmap(context, source, 240, 100);
        if (thumb == null) {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        thumb.compress(Bitmap.CompressFormat.JPEG, 30, out);
        image.setBase64(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
    }

    /** A GIF message carries its size in bytes and pixels: read from its file before sending. */
    private static void measure(GIFMessage gif) {
        if (gif.getLocalUri() == null || gif.getLocalUri().getPath() == null) {
            return;
        }
        File file = new File(gif.getLocalUri().getPath());
        if (!file.isFile()) {
            return;
        }
        gif.setGifDataSize(file.length());
        android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth > 0) {
            gif.setWidth(bounds.outWidth);
            gif.setHeight(bounds.outHeight);
        }
        if (TextUtils.isEmpty(gif.getName())) {
            gif.setName(file.getName());
        }
    }

    /** A voice message carries its audio: read from its file before sending. */
    private static void attachVoice(VoiceMessage voice) {
        if (voice.getBase64() == null && voice.getUri() != null) {
            byte[] audio = FileUtils.getByteFromUri(voice.getUri());
            if (audio != null) {
                voice.setBase64(Base64.encodeToString(audio, Base64.NO_WRAP));
            }
        }
    }

    /** Received media that travels inside the message is written to the media store. */
    private void keepReceivedMedia(Message message) {
        MessageContent content = message.getContent();
        if (content instanceof VoiceMessage && ((VoiceMessage) content).getBase64() != null) {
            VoiceMessage voice = (VoiceMessage) content;
            File file = FileUtils.byte2File(Base64.decode(voice.getBase64(), Base64.NO_WRAP),
                    new File(mediaDir(), "voice").getAbsolutePath(), message.getUId() + ".amr");
            if (file != null) {
                voice.setUri(Uri.fromFile(file));
            }
        } else if (content instanceof ImageMessage && ((ImageMessage) content).getBase64() != null) {
            ImageMessage image = (ImageMessage) content;
            File file = FileUtils.byte2File(Base64.decode(image.getBase64(), Base64.NO_WRAP),
                    new File(mediaDir(), "image/thumbnail").getAbsolutePath(), message.getUId() + ".jpg");
            if (file != null) {
                image.setThumUri(Uri.fromFile(file));
            }
        } else if (content instanceof SightMessage && ((SightMessage) content).getBase64() != null) {
            SightMessage sight = (SightMessage) content;
            File file = FileUtils.byte2File(Base64.decode(sight.getBase64(), Base64.NO_WRAP),
                    new File(mediaDir(), "sight/thumbnail").getAbsolutePath(), message.getUId() + ".jpg");
            if (file != null) {
                sight.setThumbUri(Uri.fromFile(file));
            }
        }
    }

    private interface Progress {
        void onProgress(int percent);
    }

    private void copy(InputStream in, OutputStream out, long total, int messageId, Progress progress)
            throws IOException {
        byte[] buffer = new byte[16 * 1024];
        long done = 0;
        int reported = -1;
        int n;
        while ((n = in.read(buffer)) != -1) {
            if (messageId != 0 && cancelled.contains(messageId)) {
                return;
            }
            out.write(buffer, 0, n);
            done += n;
            int percent = (int) Math.min(100, done * 100 / total);
            if (percent != reported) {
                reported = percent;
                progress.onProgress(percent);
            }
        }
        if (reported != 100) {
            progress.onProgress(100);
        }
    }

    private InputStream open(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if ("content".equals(scheme)) {
            return context == null ? null : context.getContentResolver().openInputStream(uri);
        }
        if ("http".equals(scheme) || "https".equals(scheme)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() / 100 != 2) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
            }
            return connection.getInputStream();
        }
        String path = uri.getPath();
        return path == null ? null : new java.io.FileInputStream(path);
    }

    /** The current user's media directory (made if absent). */
    File mediaDir() {
        Context c = context;
        File base = c == null ? new File(System.getProperty("java.io.tmpdir"), "imsdk") : c.getFilesDir();
        File dir = new File(base, (appKey == null ? "app" : appKey) + File.separator
                + (userId == null ? "anonymous" : userId));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private Message copy(Message message) {
        Message copy = new Message();
        copy.setMessageId(message.getMessageId());
        copy.setConversationType(message.getConversationType());
        copy.setTargetId(message.getTargetId());
        copy.setMessageDirection(message.getMessageDirection());
        copy.setSenderUserId(message.getSenderUserId());
        copy.setReceivedStatus(message.getReceivedStatus());
        copy.setSentStatus(message.getSentStatus());
        copy.setReceivedTime(message.getReceivedTime());
        copy.setSentTime(message.getSentTime());
        copy.setContent(message.getContent());
        copy.setObjectName(message.getObjectName());
        copy.setExtra(message.getExtra());
        copy.setUId(message.getUId());
        copy.setReadReceiptInfo(message.getReadReceiptInfo());
        return copy;
    }

    // ---------------------------------------------------------------- downloading

    void downloadMediaMessage(final Message message, final IRongCallback.IDownloadMediaMessageCallback callback) {
        final MediaMessageContent media = message == null || !(message.getContent() instanceof MediaMessageContent)
                ? null : (MediaMessageContent) message.getContent();
        if (media == null || media.getMediaUrl() == null) {
            if (callback != null) {
                main.post(() -> callback.onError(message, RongIMClient.ErrorCode.PARAMETER_ERROR));
            }
            return;
        }
        worker.execute(() -> {
            String name = media.getName();
            if (TextUtils.isEmpty(name)) {
                name = media.getMediaUrl().getLastPathSegment();
            }
            File dir = new File(mediaDir(), "download");
            dir.mkdirs();
            File target = new File(dir, (message.getUId() == null ? UUID.randomUUID().toString() : message.getUId())
                    + "_" + (name == null ? "file" : name));
            try (InputStream in = open(media.getMediaUrl()); OutputStream out = new FileOutputStream(target)) {
                if (in == null) {
                    throw new IOException("can't read " + media.getMediaUrl());
                }
                copy(in, out, Math.max(1, in.available()), message.getMessageId(),
                        progress -> {
                            if (callback != null) {
                                main.post(() -> callback.onProgress(message, progress));
                            }
                        });
            } catch (IOException e) {
                Log.e(TAG, "download failed: " + e.getMessage());
                if (callback != null) {
                    main.post(() -> callback.onError(message, RongIMClient.ErrorCode.RC_FILE_DOWNLOAD_FAILED));
                }
                return;
            }
            if (cancelled.remove(message.getMessageId())) {
                target.delete();
                if (callback != null) {
                    main.post(() -> callback.onCanceled(message));
                }
                return;
            }
            media.setLocalPath(Uri.fromFile(target));
            if (message.getReceivedStatus() == null) {
                message.setReceivedStatus(new Message.ReceivedStatus(0));
            }
            message.getReceivedStatus().setDownload();
            UserStore store = store();
            Record record = store == null ? null : find(store, message.getMessageId());
            if (record != null) {
                synchronized (store) {
                    record.content = media.encode();
                    record.receivedFlag = message.getReceivedStatus().getFlag();
                }
            }
            if (callback != null) {
                main.post(() -> callback.onSuccess(message));
            }
        });
    }

    void downloadMediaFile(final String fileUniqueId, final String fileUrl, final String fileName,
                           final String path, final IRongCallback.IDownloadMediaFileCallback callback) {
        if (TextUtils.isEmpty(fileUrl) || TextUtils.isEmpty(fileName) || TextUtils.isEmpty(path)) {
            if (callback != null) {
                main.post(() -> callback.onError(RongIMClient.ErrorCode.PARAMETER_ERROR));
            }
            return;
        }
        worker.execute(() -> {
            File dir = new File(path);
            dir.mkdirs();
            String name = fileName;
            File target = new File(dir, name);
            for (int i = 1; target.exists(); i++) {
                int dot = fileName.lastIndexOf('.');
                name = dot > 0 ? fileName.substring(0, dot) + "(" + i + ")" + fileName.substring(dot)
                        : fileName + "(" + i + ")";
                target = new File(dir, name);
            }
            final String savedName = name;
            if (!savedName.equals(fileName) && callback != null) {
                main.post(() -> callback.onFileNameChanged(savedName));
            }
            try (InputStream in = open(Uri.parse(fileUrl)); OutputStream out = new FileOutputStream(target)) {
                if (in == null) {
                    throw new IOException("can't read " + fileUrl);
                }
                copy(in, out, Math.max(1, in.available()), 0, progress -> {
                    if (callback != null) {
                        main.post(() -> callback.onProgress(progress));
                    }
                });
            } catch (IOException e) {
                Log.e(TAG, "download of " + fileUniqueId + " failed: " + e.getMessage());
                if (callback != null) {
                    main.post(() -> callback.onError(RongIMClient.ErrorCode.RC_FILE_DOWNLOAD_FAILED));
                }
                return;
            }
            if (callback != null) {
                main.post(callback::onSuccess);
            }
        });
    }

    // ---------------------------------------------------------------- receiving

    /** What the server hands over: a message another user sent to the current user or to one of its groups. */
    private void onServerMessage(String fromUserId, int conversationType, String targetId, String objectName,
                                 String contentJson, String uid, long sentTime) {
        UserStore store = store();
        if (store == null) {
            return;
        }
        ConversationType type = ConversationType.setValue(conversationType);
        byte[] data = contentJson == null ? new byte[0] : contentJson.getBytes(StandardCharsets.UTF_8);
        try {
            switch (objectName) {
                case RECALL_COMMAND:
                    onRecallCommand(store, new JSONObject(contentJson));
                    return;
                case READ_NOTIFICATION:
                    onReadNotification(store, type, targetId, new JSONObject(contentJson));
                    return;
                case READ_RECEIPT_REQUEST:
                    onReceiptRequest(store, type, targetId, new JSONObject(contentJson));
                    return;
                case READ_RECEIPT_RESPONSE:
                    onReceiptResponse(store, type, targetId, fromUserId, new JSONObject(contentJson));
                    return;
                case TYPING_STATUS:
                    onTyping(store, type, targetId, fromUserId, new JSONObject(contentJson), sentTime);
                    return;
                default:
                    break;
            }
        } catch (JSONException e) {
            Log.e(TAG, "bad " + objectName + " payload: " + e.getMessage());
            return;
        }
        Message message = new Message();
        message.setConversationType(type);
        message.setTargetId(targetId);
        message.setSenderUserId(fromUserId);
        message.setMessageDirection(Message.MessageDirection.RECEIVE);
        message.setReceivedStatus(new Message.ReceivedStatus(0));
        message.setSentStatus(Message.SentStatus.RECEIVED);
        message.setSentTime(sentTime);
        message.setReceivedTime(now(store));
        message.setUId(uid);
        MessageContent content = decode(objectName, data);
        message.setContent(content);
        message.setObjectName(objectName);
        keepReceivedMedia(message);
        runHandler(message, content, false);
        Record record = insert(store, message);
        if (record.content.length == 0 && data != null) {
            record.content = data; // a notification that encodes to nothing is kept as it came
        }
        // a stored message is handed on as the store gives it
        final Message received = message.getMessageId() > 0 ? toMessage(find(store, message.getMessageId()))
                : message;
        synchronized (store) {
            ConversationState state = store.conversations.get(key(type, targetId));
            if (state != null && state.typing.remove(fromUserId) != null) {
                fireTyping(type, targetId, state);
            }
        }
        main.post(() -> {
            for (RongIMClient.OnReceiveMessageWrapperListener listener : receiveListeners) {
                listener.onReceived(received, 0, false, false);
            }
        });
    }

    private void onRecallCommand(UserStore store, JSONObject json) {
        final Record record = findByUid(store, json.optString("messageUId", null));
        if (record == null) {
            return;
        }
        final RecallNotificationMessage notice = recall(store, record, json.optString("operatorId", null),
                json.optBoolean("isAdmin"));
        final Message message = toMessage(record);
        final RongIMClient.OnRecallMessageListener listener = recallListener;
        if (listener != null) {
            main.post(() -> listener.onMessageRecalled(message, notice));
        }
    }

    /** Replaces a stored message's content with the recall notice. */
    private RecallNotificationMessage recall(UserStore store, Record record, String operatorId, boolean admin) {
        RecallNotificationMessage notice;
        synchronized (store) {
            notice = new RecallNotificationMessage(operatorId, now(store), record.objectName);
            MessageContent original = toMessage(record).getContent();
            if (original instanceof TextMessage) {
                notice.setRecallContent(((TextMessage) original).getContent());
            }
            notice.setAdmin(admin);
            record.objectName = RecallNotificationMessage.class.getAnnotation(MessageTag.class).value();
            record.contentType = RecallNotificationMessage.class;
            record.content = notice.encode();
            record.counted = false;
            record.mentionsMe = false;
        }
        return notice;
    }

    private void onReadNotification(UserStore store, ConversationType type, String targetId, JSONObject json) {
        long until = json.optLong("lastMessageSendTime");
        final List<Message> read = new ArrayList<>();
        synchronized (store) {
            for (Record record : store.records) {
                if (record.type == type && TextUtils.equals(record.targetId, targetId)
                        && record.direction == Message.MessageDirection.SEND && record.sentTime <= until
                        && record.sentStatus == Message.SentStatus.SENT) {
                    record.sentStatus = Message.SentStatus.READ;
                    read.add(toMessage(record));
                }
            }
        }
        final RongIMClient.ReadReceiptListener listener = readReceiptListener;
        if (listener != null) {
            main.post(() -> {
                for (Message message : read) {
                    listener.onReadReceiptReceived(message);
                }
            });
        }
    }

    private void onReceiptRequest(UserStore store, final ConversationType type, final String targetId,
                                  JSONObject json) {
        final String uid = json.optString("messageUId", null);
        Record record = findByUid(store, uid);
        if (record != null) {
            synchronized (store) {
                record.receiptRequested = true;
            }
        }
        final RongIMClient.ReadReceiptListener listener = readReceiptListener;
        if (listener != null) {
            main.post(() -> listener.onMessageReceiptRequest(type, targetId, uid));
        }
    }

    private void onReceiptResponse(UserStore store, final ConversationType type, final String targetId,
                                   String fromUserId, JSONObject json) {
        JSONArray uids = json.optJSONArray("messageUIds");
        if (uids == null) {
            return;
        }
        final RongIMClient.ReadReceiptListener listener = readReceiptListener;
        for (int i = 0; i < uids.length(); i++) {
            Record record = findByUid(store, uids.optString(i));
            if (record == null) {
                continue;
            }
            final HashMap<String, Long> respondents;
            synchronized (store) {
                if (record.respondents == null) {
                    record.respondents = new LinkedHashMap<>();
                }
                record.respondents.put(fromUserId, System.currentTimeMillis());
                respondents = new HashMap<>(record.respondents);
            }
            final String uid = record.uid;
            if (listener != null) {
                main.post(() -> listener.onMessageReceiptResponse(type, targetId, uid, respondents));
            }
        }
    }

    private void onTyping(final UserStore store, final ConversationType type, final String targetId,
                          final String fromUserId, JSONObject json, long sentTime) {
        final TypingStatus typing = new TypingStatus(fromUserId, json.optString("typingContentType"), sentTime);
        synchronized (store) {
            ConversationState state = state(store, type, targetId);
            state.typing.put(fromUserId, typing);
            fireTyping(type, targetId, state);
        }
        main.postDelayed(() -> {
            synchronized (store) {
                ConversationState state = state(store, type, targetId);
                if (state.typing.get(fromUserId) == typing) {
                    state.typing.remove(fromUserId);
                    fireTyping(type, targetId, state);
                }
            }
        }, TYPING_TIMEOUT_MS);
    }

    private void fireTyping(final ConversationType type, final String targetId, ConversationState state) {
        final RongIMClient.TypingStatusListener listener = typingListener;
        final Collection<TypingStatus> statuses = new ArrayList<>(state.typing.values());
        if (listener != null) {
            main.post(() -> listener.onTypingStatusChanged(type, targetId, statuses));
        }
    }

    // ---------------------------------------------------------------- signalling the client sends

    boolean recallMessage(Message message, final RongIMClient.ResultCallback<RecallNotificationMessage> callback) {
        UserStore store = store();
        Record record = store == null || message == null ? null : find(store, message.getMessageId());
        if (record == null || record.uid == null || !connected()) {
            if (callback != null) {
                main.post(() -> callback.onError(record == null ? RongIMClient.ErrorCode.PARAMETER_ERROR
                        : RongIMClient.ErrorCode.RC_NET_UNAVAILABLE));
            }
            return false;
        }
        boolean admin = !TextUtils.equals(record.senderUserId, userId);
        final RecallNotificationMessage notice = recall(store, record, userId, admin);
        JSONObject command = new JSONObject();
        try {
            command.put("messageUId", record.uid);
            command.put("operatorId", userId);
            command.put("isAdmin", admin);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        post(record.type, record.targetId, RECALL_COMMAND, command);
        if (callback != null) {
            main.post(() -> callback.onSuccess(notice));
        }
        return true;
    }

    void sendTypingStatus(ConversationType type, String targetId, String typingContentType) {
        if (!connected() || type != ConversationType.PRIVATE) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("typingContentType", typingContentType);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        post(type, targetId, TYPING_STATUS, json);
    }

    /** Tells the peer of a private chat that everything up to the time was read, and marks it read here. */
    void sendReadReceiptMessage(ConversationType type, String targetId, long timestamp) {
        markRead(type, targetId, timestamp);
        if (!connected()) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("lastMessageSendTime", timestamp);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        post(type, targetId, READ_NOTIFICATION, json);
    }

    void sendReadReceiptRequest(Message message, final RongIMClient.OperationCallback callback) {
        UserStore store = store();
        Record record = store == null || message == null ? null : find(store, message.getMessageId());
        if (record == null || record.uid == null || !connected()) {
            if (callback != null) {
                main.post(() -> callback.onError(record == null ? RongIMClient.ErrorCode.PARAMETER_ERROR
                        : RongIMClient.ErrorCode.RC_NET_UNAVAILABLE));
            }
            return;
        }
        synchronized (store) {
            record.receiptRequested = true;
            if (record.respondents == null) {
                record.respondents = new LinkedHashMap<>();
            }
        }
        JSONObject json = new JSONObject();
        try {
            json.put("messageUId", record.uid);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        post(record.type, record.targetId, READ_RECEIPT_REQUEST, json);
        if (callback != null) {
            main.post(callback::onSuccess);
        }
    }

    void sendReadReceiptResponse(ConversationType type, String targetId, List<Message> messages,
                                 final RongIMClient.OperationCallback callback) {
        UserStore store = store();
        if (store == null || messages == null || !connected()) {
            if (callback != null) {
                main.post(() -> callback.onError(RongIMClient.ErrorCode.RC_NET_UNAVAILABLE));
            }
            return;
        }
        JSONArray uids = new JSONArray();
        synchronized (store) {
            for (Message message : messages) {
                Record record = find(store, message.getMessageId());
                if (record != null && record.uid != null) {
                    record.receiptResponded = true;
                    uids.put(record.uid);
                }
            }
        }
        JSONObject json = new JSONObject();
        try {
            json.put("messageUIds", uids);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        post(type, targetId, READ_RECEIPT_RESPONSE, json);
        if (callback != null) {
            main.post(callback::onSuccess);
        }
    }

    /** Marks the received messages of a conversation up to the time as read. */
    boolean markRead(ConversationType type, String targetId, long until) {
        UserStore store = store();
        if (store == null) {
            return false;
        }
        synchronized (store) {
            for (Record record : store.records) {
                if (record.type == type && TextUtils.equals(record.targetId, targetId)
                        && record.direction == Message.MessageDirection.RECEIVE && record.sentTime <= until) {
                    record.receivedFlag |= 0x1;
                    if (record.readTime == 0) {
                        record.readTime = System.currentTimeMillis();
                    }
                }
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- local inserts and status changes

    Message insertOutgoing(ConversationType type, String targetId, Message.SentStatus sentStatus,
                           MessageContent content, long sentTime) {
        UserStore store = store();
        if (store == null) {
            return null;
        }
        Message message = Message.obtain(targetId, type, content);
        message.setSenderUserId(userId);
        message.setMessageDirection(Message.MessageDirection.SEND);
        message.setSentStatus(sentStatus);
        message.setSentTime(sentTime > 0 ? sentTime : now(store));
        insert(store, message);
        return message;
    }

    Message insertIncoming(ConversationType type, String targetId, String senderUserId,
                           Message.ReceivedStatus receivedStatus, MessageContent content, long sentTime) {
        UserStore store = store();
        if (store == null) {
            return null;
        }
        Message message = Message.obtain(targetId, type, content);
        message.setSenderUserId(senderUserId);
        message.setMessageDirection(Message.MessageDirection.RECEIVE);
        message.setReceivedStatus(receivedStatus == null ? new Message.ReceivedStatus(0) : receivedStatus);
        message.setSentStatus(Message.SentStatus.RECEIVED);
        long time = now(store);
        message.setSentTime(sentTime > 0 ? sentTime : time);
        message.setReceivedTime(time);
        insert(store, message);
        return message;
    }

    boolean setReceivedStatus(int messageId, Message.ReceivedStatus receivedStatus) {
        UserStore store = store();
        Record record = store == null ? null : find(store, messageId);
        if (record == null || receivedStatus == null) {
            return false;
        }
        synchronized (store) {
            record.receivedFlag = receivedStatus.getFlag();
        }
        return true;
    }

    boolean setSentStatus(Message message) {
        UserStore store = store();
        Record record = store == null || message == null ? null : find(store, message.getMessageId());
        if (record == null) {
            return false;
        }
        synchronized (store) {
            record.sentStatus = message.getSentStatus();
        }
        return true;
    }

    // ---------------------------------------------------------------- reading the store

    Message getMessage(int messageId) {
        UserStore store = store();
        Record record = store == null ? null : find(store, messageId);
        return record == null ? null : toMessage(record);
    }

    Message getMessageByUid(String uid) {
        UserStore store = store();
        Record record = store == null ? null : findByUid(store, uid);
        return record == null ? null : toMessage(record);
    }

    private List<Record> conversationRecords(UserStore store, ConversationType type, String targetId) {
        List<Record> list = new ArrayList<>();
        synchronized (store) {
            for (Record record : store.records) {
                if (record.type == type && TextUtils.equals(record.targetId, targetId)) {
                    list.add(record);
                }
            }
        }
        list.sort(Comparator.comparingLong((Record r) -> r.sentTime).thenComparingInt(r -> r.id));
        return list;
    }

    /** Older than the message id (-1 or 0: from the newest), newest first. */
    List<Message> history(ConversationType type, String targetId, Collection<String> objectNames,
                          int oldestMessageId, int count) {
        UserStore store = store();
        List<Message> result = new ArrayList<>();
        if (store == null) {
            return result;
        }
        List<Record> records = conversationRecords(store, type, targetId);
        long before = Long.MAX_VALUE;
        if (oldestMessageId > 0) {
            Record oldest = find(store, oldestMessageId);
            before = oldest == null ? Long.MAX_VALUE : oldest.sentTime;
        }
        for (int i = records.size() - 1; i >= 0 && result.size() < count; i--) {
            Record record = records.get(i);
            if ((oldestMessageId <= 0 || (record.sentTime < before || (record.sentTime == before
                    && record.id < oldestMessageId))) && matches(record, objectNames)) {
                result.add(toMessage(record));
            }
        }
        return result;
    }

    /** FRONT: sent before the time (0: from the newest), newest first; BEHIND: sent after it, oldest first. */
    List<Message> history(ConversationType type, String targetId, Collection<String> objectNames, long time,
                          int count, RongCommonDefine.GetMessageDirection direction) {
        UserStore store = store();
        List<Message> result = new ArrayList<>();
        if (store == null) {
            return result;
        }
        List<Record> records = conversationRecords(store, type, targetId);
        if (direction == RongCommonDefine.GetMessageDirection.BEHIND) {
            for (Record record : records) {
                if (result.size() >= count) {
                    break;
                }
                if (record.sentTime > time && matches(record, objectNames)) {
                    result.add(toMessage(record));
                }
            }
        } else {
            for (int i = records.size() - 1; i >= 0 && result.size() < count; i--) {
                Record record = records.get(i);
                if ((time <= 0 || record.sentTime < time) && matches(record, objectNames)) {
                    result.add(toMessage(record));
                }
            }
        }
        return result;
    }

    private static boolean matches(Record record, Collection<String> objectNames) {
        return objectNames == null || objectNames.isEmpty() || objectNames.contains(record.objectName);
    }

    /** Messages of the conversation whose searchable words hold the keyword, newest first. */
    List<Message> search(ConversationType type, String targetId, String keyword, int count, long beginTime) {
        UserStore store = store();
        List<Message> result = new ArrayList<>();
        if (store == null || TextUtils.isEmpty(keyword)) {
            return result;
        }
        List<Record> records = conversationRecords(store, type, targetId);
        for (int i = records.size() - 1; i >= 0; i--) {
            if (count > 0 && result.size() >= count) {
                break;
            }
            Record record = records.get(i);
            if (beginTime > 0 && record.sentTime >= beginTime) {
                continue;
            }
            Message message = toMessage(record);
            if (contains(message.getContent(), keyword)) {
                result.add(message);
            }
        }
        return result;
    }

    private static boolean contains(MessageContent content, String keyword) {
        List<String> words = content == null ? null : content.getSearchableWord();
        if (words == null) {
            return false;
        }
        String lower = keyword.toLowerCase(Locale.ROOT);
        for (String word : words) {
            if (word != null && word.toLowerCase(Locale.ROOT).contains(lower)) {
                return true;
            }
        }
        return false;
    }

    List<SearchConversationResult> searchConversations(String keyword, ConversationType[] types,
                                                       String[] objectNames) {
        List<SearchConversationResult> result = new ArrayList<>();
        if (TextUtils.isEmpty(keyword)) {
            return result;
        }
        List<String> names = objectNames == null ? null : Arrays.asList(objectNames);
        for (Conversation conversation : conversations(types)) {
            int matches = 0;
            UserStore store = store();
            for (Record record : conversationRecords(store, conversation.getConversationType(),
                    conversation.getTargetId())) {
                if (matches(record, names) && contains(toMessage(record).getContent(), keyword)) {
                    matches++;
                }
            }
            if (matches > 0) {
                result.add(new SearchConversationResult(conversation, matches));
            }
        }
        return result;
    }

    /** Who shares a live location in the conversation: the senders of its start and join notices. */
    List<String> locationParticipants(ConversationType type, String targetId) {
        UserStore store = store();
        List<String> users = new ArrayList<>();
        if (store == null) {
            return users;
        }
        for (Record record : conversationRecords(store, type, targetId)) {
            if ((record.contentType == io.rong.imlib.location.message.RealTimeLocationStartMessage.class
                    || record.contentType == io.rong.imlib.location.message.RealTimeLocationJoinMessage.class)
                    && record.senderUserId != null && !users.contains(record.senderUserId)) {
                users.add(record.senderUserId);
            }
        }
        return users;
    }

    // ---------------------------------------------------------------- deleting

    boolean deleteMessages(int[] messageIds) {
        UserStore store = store();
        if (store == null || messageIds == null) {
            return false;
        }
        Set<Integer> ids = new HashSet<>();
        for (int id : messageIds) {
            ids.add(id);
        }
        synchronized (store) {
            store.records.removeIf(record -> ids.contains(record.id));
        }
        return true;
    }

    /** Deletes the conversation's messages sent up to the time (all of them for Long.MAX_VALUE). */
    boolean clearMessages(ConversationType type, String targetId, long until) {
        UserStore store = store();
        if (store == null) {
            return false;
        }
        synchronized (store) {
            store.records.removeIf(record -> record.type == type && TextUtils.equals(record.targetId, targetId)
                    && record.sentTime <= until);
        }
        return true;
    }

    // ---------------------------------------------------------------- conversations

    private Conversation conversation(UserStore store, String key, ConversationState state) {
        Record latest = null;
        int unread = 0;
        int mentions = 0;
        ConversationType type = null;
        String targetId = null;
        synchronized (store) {
            for (Record record : store.records) {
                if (!key.equals(key(record.type, record.targetId))) {
                    continue;
                }
                type = record.type;
                targetId = record.targetId;
                if (latest == null || record.sentTime > latest.sentTime
                        || (record.sentTime == latest.sentTime && record.id > latest.id)) {
                    latest = record;
                }
                if (record.counted && (record.receivedFlag & 0x1) == 0) {
                    unread++;
                    if (record.mentionsMe) {
                        mentions++;
                    }
                }
            }
        }
        if (latest == null && (state == null || TextUtils.isEmpty(state.draft))) {
            return null;
        }
        Conversation conversation = new Conversation();
        if (type == null) {
            int colon = key.indexOf(':');
            type = ConversationType.valueOf(key.substring(0, colon));
            targetId = key.substring(colon + 1);
        }
        conversation.setConversationType(type);
        conversation.setTargetId(targetId);
        conversation.setUnreadMessageCount(unread);
        conversation.setMentionedCount(mentions);
        if (latest != null) {
            Message message = toMessage(latest);
            conversation.setLatestMessage(message.getContent());
            conversation.setLatestMessageId(latest.id);
            conversation.setLatestMessageUId(latest.uid);
            conversation.setObjectName(latest.objectName);
            conversation.setSenderUserId(latest.senderUserId);
            conversation.setSentStatus(latest.sentStatus);
            conversation.setReceivedStatus(new Message.ReceivedStatus(latest.receivedFlag));
            conversation.setSentTime(latest.sentTime);
            conversation.setReceivedTime(latest.receivedTime);
        }
        if (state != null) {
            conversation.setTop(state.top);
            conversation.setNotificationStatus(state.notificationStatus);
            conversation.setDraft(state.draft);
            conversation.setOperationTime(state.operationTime);
        }
        return conversation;
    }

    Conversation getConversation(ConversationType type, String targetId) {
        UserStore store = store();
        if (store == null) {
            return null;
        }
        ConversationState state;
        synchronized (store) {
            state = store.conversations.get(key(type, targetId));
        }
        if (state != null && state.removed) {
            return null;
        }
        return conversation(store, key(type, targetId), state);
    }

    /** The conversations of the given types (all for none), top ones first, then the latest first. */
    List<Conversation> conversations(ConversationType... types) {
        UserStore store = store();
        List<Conversation> result = new ArrayList<>();
        if (store == null) {
            return result;
        }
        Set<String> keys = new HashSet<>();
        Map<String, ConversationState> states;
        synchronized (store) {
            for (Record record : store.records) {
                keys.add(key(record.type, record.targetId));
            }
            keys.addAll(store.conversations.keySet());
            states = new HashMap<>(store.conversations);
        }
        List<ConversationType> wanted = types == null || types.length == 0 ? null : Arrays.asList(types);
        for (String key : keys) {
            ConversationState state = states.get(key);
            if (state != null && state.removed) {
                continue;
            }
            Conversation conversation = conversation(store, key, state);
            if (conversation != null && (wanted == null || wanted.contains(conversation.getConversationType()))) {
                result.add(conversation);
            }
        }
        result.sort((a, b) -> {
            if (a.isTop() != b.isTop()) {
                return a.isTop() ? -1 : 1;
            }
            return Long.compare(Math.max(b.getSentTime(), b.getOperationTime()),
                    Math.max(a.getSentTime(), a.getOperationTime()));
        });
        return result;
    }

    /** Takes the conversation off the list; its messages stay, and a new one brings it back. */
    boolean removeConversation(ConversationType type, String targetId) {
        UserStore store = store();
        if (store == null) {
            return false;
        }
        synchronized (store) {
            ConversationState state = state(store, type, targetId);
            state.removed = true;
            state.top = false;
            state.draft = null;
        }
        return true;
    }

    /** Without needCreate, only a conversation the store already holds takes the top state. */
    boolean setTop(ConversationType type, String targetId, boolean top, boolean needCreate) {
        UserStore store = store();
        if (store == null) {
            return false;
        }
        synchronized (store) {
            if (!needCreate && !store.conversations.containsKey(key(type, targetId))) {
                return false;
            }
            ConversationState state = state(store, type, targetId);
            state.top = top;
            state.removed = false;
            state.operationTime = now(store);
        }
        return true;
    }

    boolean setNotificationStatus(ConversationType type, String targetId,
                                  Conversation.ConversationNotificationStatus status) {
        UserStore store = store();
        if (store == null || status == null) {
            return false;
        }
        synchronized (store) {
            state(store, type, targetId).notificationStatus = status;
        }
        return true;
    }

    Conversation.ConversationNotificationStatus getNotificationStatus(ConversationType type, String targetId) {
        UserStore store = store();
        if (store == null) {
            return Conversation.ConversationNotificationStatus.NOTIFY;
        }
        synchronized (store) {
            ConversationState state = store.conversations.get(key(type, targetId));
            return state == null ? Conversation.ConversationNotificationStatus.NOTIFY : state.notificationStatus;
        }
    }

    boolean saveDraft(ConversationType type, String targetId, String draft) {
        UserStore store = store();
        if (store == null) {
            return false;
        }
        synchronized (store) {
            ConversationState state = state(store, type, targetId);
            state.draft = TextUtils.isEmpty(draft) ? null : draft;
            if (state.draft != null) {
                state.removed = false;
                state.operationTime = now(store);
            }
        }
        return true;
    }

    String getDraft(ConversationType type, String targetId) {
        UserStore store = store();
        if (store == null) {
            return null;
        }
        synchronized (store) {
            ConversationState state = store.conversations.get(key(type, targetId));
            return state == null ? null : state.draft;
        }
    }

    // ---------------------------------------------------------------- settings of the user

    boolean setPushReceive(boolean receive) {
        UserStore store = store();
        if (store == null) {
            return false;
        }
        store.pushReceive = receive;
        return true;
    }

    Boolean getPushReceive() {
        UserStore store = store();
        return store == null ? null : store.pushReceive;
    }

    boolean setPushContentShow(boolean show) {
        UserStore store = store();
        if (store == null) {
            return false;
        }
        store.pushContentShow = show;
        return true;
    }

    Boolean getPushContentShow() {
        UserStore store = store();
        return store == null ? null : store.pushContentShow;
    }

    boolean setQuietHours(String startTime, int spanMinutes) {
        UserStore store = store();
        if (store == null || startTime == null || spanMinutes <= 0 || spanMinutes >= 1440) {
            return false;
        }
        store.quietStartTime = startTime;
        store.quietSpanMinutes = spanMinutes;
        return true;
    }

    boolean removeQuietHours() {
        UserStore store = store();
        if (store == null) {
            return false;
        }
        store.quietStartTime = null;
        store.quietSpanMinutes = 0;
        return true;
    }

    /** {start time, span minutes}, or null when not connected. */
    Object[] getQuietHours() {
        UserStore store = store();
        return store == null ? null : new Object[]{store.quietStartTime, store.quietSpanMinutes};
    }

    /** The level a conversation notifies at: blocked when muted, else the default. */
    IRongCoreEnum.PushNotificationLevel notificationLevel(ConversationType type, String targetId) {
        return getNotificationStatus(type, targetId) == Conversation.ConversationNotificationStatus.DO_NOT_DISTURB
                ? IRongCoreEnum.PushNotificationLevel.PUSH_NOTIFICATION_LEVEL_BLOCKED
                : IRongCoreEnum.PushNotificationLevel.PUSH_NOTIFICATION_LEVEL_DEFAULT;
    }
}
