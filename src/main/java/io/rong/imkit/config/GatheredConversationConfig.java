package io.rong.imkit.config;

import android.net.Uri;

import io.rong.imlib.model.Conversation;

import java.util.HashMap;
import java.util.Map;

/** Title and portrait of the rows that gather all conversations of one type. */
public class GatheredConversationConfig {

    private final Map<Conversation.ConversationType, Integer> titles = new HashMap<>();
    private final Map<Conversation.ConversationType, Uri> portraits = new HashMap<>();

    /** Gathers the type into one row with this title (a string resource). */
    public void setConversationTitle(Conversation.ConversationType type, int titleResId) {
        titles.put(type, titleResId);
    }

    /** The title resource of the type's gathered row, or 0. */
    public int getConversationTitle(Conversation.ConversationType type) {
        Integer title = titles.get(type);
        return title == null ? 0 : title;
    }

    /** Gathers the type into one row with this portrait. */
    public void setGatherConversationPortrait(Conversation.ConversationType type, Uri portrait) {
        portraits.put(type, portrait);
    }

    public Uri getGatherConversationPortrait(Conversation.ConversationType type) {
        return portraits.get(type);
    }

    /** Whether the type was given a gathered row. */
    public boolean isGathered(Conversation.ConversationType type) {
        return titles.containsKey(type) || portraits.containsKey(type);
    }
}
