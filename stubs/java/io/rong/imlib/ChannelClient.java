/*
 * Stands in for the IM client SDK (not served): the per-channel view of conversations. The stand-in has one
 * channel per conversation, so a channel's notification level is its conversation's.
 */
package io.rong.imlib;

import io.rong.imlib.model.Conversation;

public class ChannelClient {

    private static final ChannelClient INSTANCE = new ChannelClient();

    private ChannelClient() {
    }

    public static ChannelClient getInstance() {
        return INSTANCE;
    }

    public void getConversationChannelNotificationLevel(Conversation.ConversationType type, String targetId,
            String channelId, final IRongCoreCallback.ResultCallback<IRongCoreEnum.PushNotificationLevel> callback) {
        if (callback == null) {
            return;
        }
        final IRongCoreEnum.PushNotificationLevel level = ImEngine.INSTANCE.notificationLevel(type, targetId);
        ImEngine.INSTANCE.main.post(() -> callback.onSuccess(level));
    }
}
