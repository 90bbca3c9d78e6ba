/*
 * Stands in for the IM client SDK (not served): a conversation that a keyword search found, with how many of its
 * messages matched.
 */
package io.rong.imlib.model;

public class SearchConversationResult {

    private final Conversation conversation;
    private final int matchCount;

    public SearchConversationResult(Conversation conversation, int matchCount) {
        this.conversation = conversation;
        this.matchCount = matchCount;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public int getMatchCount() {
        return matchCount;
    }
}
