package io.rong.imkit.conversationlist.model;

import android.content.Context;
import android.net.Uri;

import io.rong.imkit.config.RongConfigCenter;
import io.rong.imlib.model.Conversation;

/**
 * The one row that stands for all conversations of a gathered type (the app and public-service
 * accounts): it shows the type's title and portrait, the latest of those conversations, and their
 * unread messages added up.
 */
public class GatheredConversation extends BaseUiConversation {

    public Conversation.ConversationType mGatheredType;

    public GatheredConversation(Context context, Conversation conversation) {
        super(context, conversation);
        mGatheredType = conversation.getConversationType();
        applyGatheredLook();
    }

    @Override
    public void onConversationUpdate(Conversation conversation) {
        super.onConversationUpdate(conversation);
        applyGatheredLook();
    }

    @Override
    protected boolean showSenderName() {
        return true;
    }

    private void applyGatheredLook() {
        int title = RongConfigCenter.gatheredConversationConfig().getConversationTitle(mGatheredType);
        if (title != 0) {
            mCore.setConversationTitle(mContext.getString(title));
        }
        Uri portrait = RongConfigCenter.gatheredConversationConfig().getGatherConversationPortrait(mGatheredType);
        if (portrait != null) {
            mCore.setPortraitUrl(portrait.toString());
        }
    }
}
