/*
 * Stands in for the IM client SDK (not served): the core client, the same in-process client as RongIMClient
 * (ImEngine) with the core callbacks.
 */
package io.rong.imlib;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.List;

public class RongCoreClient {

    private static final RongCoreClient INSTANCE = new RongCoreClient();

    private final ImEngine engine = ImEngine.INSTANCE;

    private RongCoreClient() {
    }

    public static RongCoreClient getInstance() {
        return INSTANCE;
    }

    /** Makes messages of the type (named by its @MessageTag) decodable. */
    public static void registerMessageType(Class<? extends MessageContent> messageContentClass) {
        ImEngine.INSTANCE.register(messageContentClass);
    }

    public static void registerMessageType(List<Class<? extends MessageContent>> messageContentClasses) {
        for (Class<? extends MessageContent> type : messageContentClasses) {
            ImEngine.INSTANCE.register(type);
        }
    }

    /** FRONT: sent before the time (0: from the newest), newest first; BEHIND: sent after it, oldest first. */
    public void getHistoryMessages(Conversation.ConversationType type, String targetId, List<String> objectNames,
                                   long timestamp, int count, RongCommonDefine.GetMessageDirection direction,
                                   final IRongCoreCallback.ResultCallback<List<Message>> callback) {
        if (callback == null) {
            return;
        }
        if (engine.currentUserId() == null) {
            engine.main.post(() -> callback.onError(IRongCoreEnum.CoreErrorCode.RC_NET_UNAVAILABLE));
            return;
        }
        final List<Message> messages = engine.history(type, targetId, objectNames, timestamp, count, direction);
        engine.main.post(() -> callback.onSuccess(messages));
    }

    /** Deletes all the conversation's messages. */
    public void clearMessages(Conversation.ConversationType type, String targetId,
                              final IRongCoreCallback.ResultCallback<Boolean> callback) {
        boolean done = engine.clearMessages(type, targetId, Long.MAX_VALUE);
        if (callback == null) {
            return;
        }
        if (done) {
            engine.main.post(() -> callback.onSuccess(true));
        } else {
            engine.main.post(() -> callback.onError(IRongCoreEnum.CoreErrorCode.RC_NET_UNAVAILABLE));
        }
    }
}
