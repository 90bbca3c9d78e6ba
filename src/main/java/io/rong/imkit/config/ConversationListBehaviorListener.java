package io.rong.imkit.config;

import android.content.Context;
import android.view.View;

import io.rong.imkit.conversationlist.model.BaseUiConversation;
import io.rong.imlib.model.Conversation;

/**
 * Told of clicks on the conversation list. A method that returns true has handled the click and the kit
 * does nothing more; nor does it open the conversation when the method has routed a screen itself.
 */
public interface ConversationListBehaviorListener {

    boolean onConversationPortraitClick(Context context, Conversation.ConversationType conversationType,
                                        String targetId);

    boolean onConversationPortraitLongClick(Context context, Conversation.ConversationType conversationType,
                                            String targetId);

    boolean onConversationLongClick(Context context, View view, BaseUiConversation conversation);

    boolean onConversationClick(Context context, View view, BaseUiConversation conversation);
}
