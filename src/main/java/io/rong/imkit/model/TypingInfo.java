package io.rong.imkit.model;

import io.rong.imlib.model.Conversation;

import java.util.List;

/** Who is typing in a conversation, and what: the latest entry decides what the title shows. */
public class TypingInfo {

    public Conversation.ConversationType conversationType;
    public String targetId;
    /** Oldest first; null when nobody types any more. */
    public List<TypingUserInfo> typingList;

    /** One member typing. */
    public static class TypingUserInfo {

        /** What the member is putting in. */
        public enum Type {
            text,
            voice
        }

        public String userId;
        public Type type;
        /** When this was heard of (ms since the epoch). */
        public long sendTime;
    }
}
