/*
 * Holds one conversation-level search hit: the conversation's target, category and channel
 * identifiers, how many messages matched, and the conversation's last message. FTSManager's
 * searchConversationsAsObjects and directSearchConversationsByTimeAsObjects return arrays of it.
 * Callers read it through the getters. Fields are filled either all at once by the five-argument
 * constructor or one by one through setters, with no validation.
 */
package com.brivario.SKDB2;

/**
 * 表示会话标识搜索结果的类。
 * 该类合并了必要部分，包括最后一条消息和匹配计数。
 */
public class ConversationSearchResult {
    
    /** 会话中的最后一条消息 */
    private FTSMessage lastMessage;
    
    /** 匹配计数 */
    private int matchCount;
    
    /** 会话标识符 */
    private String targetId;
    
    /** 会话类型 */
    private int categoryId;
    
    /** 频道ID */
    private String channelId;
    
    //--------------------------------------------------
    // 构造函数
    //--------------------------------------------------
    
    public ConversationSearchResult() {
    }
    
    /**
     * Arguments are stored as given with no null or range checks; lastMessage keeps the same
     * FTSMessage reference, so later changes to that message show through getLastMessage.
     */
    public ConversationSearchResult(FTSMessage lastMessage, int matchCount, 
                                  String targetId, int categoryId, String channelId) {
        this.lastMessage = lastMessage;
        this.matchCount = matchCount;
        this.targetId = targetId;
        this.categoryId = categoryId;
        this.channelId = channelId;
    }
    
    //--------------------------------------------------
    // Getters and Setters
    //--------------------------------------------------
    
    public FTSMessage getLastMessage() {
        return lastMessage;
    }
    
    public void setLastMessage(FTSMessage lastMessage) {
        this.lastMessage = lastMessage;
    }
    
    public int getMatchCount() {
        return matchCount;
    }
    
    public void setMatchCount(int matchCount) {
        this.matchCount = matchCount;
    }
    
    public String getTargetId() {
        return targetId;
    }
    
    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }
    
    public int getCategoryId() {
        return categoryId;
    }
    
    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }
    
    public String getChannelId() {
        return channelId;
    }
    
    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }
    
    @Override
    public String toString() {
        // The last message is embedded through FTSMessage.toString, so this output also carries
        // its content and sender; a missing message prints as null.
        return "ConversationSearchResult{" +
                "lastMessage=" + lastMessage +
                ", matchCount=" + matchCount +
                ", targetId='" + targetId + '\'' +
                ", categoryId=" + categoryId +
                ", channelId='" + channelId + '\'' +
                '}';
    }
}
