/*
 * Runs a console demo of conversation search: it initializes an FTSManager, stops if init reports
 * failure, then runs the two object-returning conversation searches with one shared set of
 * filters. For each hit of the first search it prints the conversation's identifiers, its match
 * count and, when present, its last message. For the second search it prints only the number of
 * conversations found.
 */
package com.brivario.SKDB2;

/**
 * 会话搜索功能使用示例
 * 
 * 本文件展示了如何使用SKDB中基于会话的搜索功能：
 * 1. searchConversationsAsObjects - 指定时间范围搜索会话列表
 * 2. directSearchConversationsByTimeAsObjects - 在时间范围内搜索会话列表
 * 
 * 这两个方法都支持筛选条件：
 * - 会话类型 (categoryIds)
 * - 消息类型 (contentTypes) 
 * - 发送者 (senderIds)
 * - 时间范围 (startTime, endTime)
 * - 返回结果数量限制 (limit)
 */
public class ConversationSearchExample {
    
    public static void demonstrateUsage() {
        // 初始化FTS管理器
        FTSManager ftsManager = new FTSManager();
        // init also returns true when this manager was already initialized, or when nativeInit
        // fails but the native layer reports itself initialized, so true here does not mean a
        // fresh initialization just happened.
        boolean initResult = ftsManager.init(
            "your_appkey",           // 应用密钥
            "user123",               // 用户ID
            "/path/to/source.db",    // 源数据库路径
            "/path/to/fts.db"        // 全文搜索数据库路径
        );
        
        // Both searches below run only after init has returned true; on false the demo prints a
        // message and ends without searching.
        if (!initResult) {
            System.out.println("Failed to initialize FTS Manager");
            return;
        }
        
        // 准备搜索参数（两个示例共用）
        String keyword = "hello world";                    // 搜索关键词
        int[] categoryIds = {1, 2, 3};                    // 会话类型过滤
        String[] contentTypes = {"text", "image"};        // 消息类型过滤
        String[] senderIds = {"user1", "user2"};          // 发送者过滤
        // With start 0 and end taken from System.currentTimeMillis, the window reaches from the
        // epoch to the moment of this call.
        long startTime = 0L;                              // 起始时间
        long endTime = System.currentTimeMillis();        // 当前时间
        int limit = 10;                                   // 返回10个结果
        
        // 示例1: 使用 searchConversationsAsObjects 在指定时间范围内搜索会话
        ConversationSearchResult[] results = ftsManager.searchConversationsAsObjects(
            keyword, categoryIds, contentTypes, senderIds, startTime, endTime, limit
        );
        
        // 处理搜索结果
        for (ConversationSearchResult result : results) {
            System.out.println("=== 会话搜索结果 ===");
            System.out.println("会话ID: " + result.getTargetId());
            System.out.println("会话类型: " + result.getCategoryId());
            System.out.println("频道ID: " + result.getChannelId());
            System.out.println("匹配消息数量: " + result.getMatchCount());
            
            // 显示最后一条消息
            FTSMessage lastMessage = result.getLastMessage();
            // lastMessage can be null, for example when a result was built with the no-argument
            // constructor and never given one, so its fields are read only inside this check.
            if (lastMessage != null) {
                System.out.println("最后一条消息:");
                System.out.println("  消息ID: " + lastMessage.getId());
                System.out.println("  发送时间: " + lastMessage.getSendTime());
                System.out.println("  接收时间: " + lastMessage.getReceiveTime());
                System.out.println("  发送者: " + lastMessage.getSenderId());
                System.out.println("  消息内容: " + lastMessage.getContent());
                System.out.println("  消息类型: " + lastMessage.getClazzName());
                // true prints as 发送 and false as 接收.
                System.out.println("  消息方向: " + (lastMessage.isMessageDirection() ? "发送" : "接收"));
                System.out.println("  读取状态: " + lastMessage.getReadStatus());
            }
            System.out.println();
        }
        
        // 示例2: 使用 directSearchConversationsByTimeAsObjects 直接按时间范围搜索会话
        ConversationSearchResult[] timeResults = ftsManager.directSearchConversationsByTimeAsObjects(
            keyword, startTime, endTime, categoryIds, contentTypes, senderIds, limit
        );
        
        // Only the array length is used from this second search; its entries are not printed.
        System.out.println("按时间范围搜索到 " + timeResults.length + " 个会话");
    }
    
    /**
     * 主方法 - 运行示例
     */
    public static void main(String[] args) {
        demonstrateUsage();
    }
}
