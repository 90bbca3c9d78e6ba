package com.brivario.SKDB2;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Java wrapper over the SKDB2 native library. Every public method forwards to a native
 * counterpart. Only the two init methods keep Java-side state, in the initialized flag, and that
 * flag belongs to this instance.
 */
public class FTSManager {
    
    private static final Logger logger = Logger.getLogger(FTSManager.class.getName());
    
    static {
        // This runs once, when the class is initialized. A RuntimeException thrown here surfaces
        // as ExceptionInInitializerError, and afterwards the class cannot be used in this class
        // loader.
        try {
            // 首先尝试从系统库路径加载
            try {
                // The system library path is tried first. UnsatisfiedLinkError is an Error, not an
                // Exception, so only this inner catch handles it. The outer catch never sees it.
                System.loadLibrary("SKDB2");
                logger.info("SKDB Native library loaded successfully from system");
            } catch (UnsatisfiedLinkError e) {
                // 如果系统库无法加载，尝试从JAR中提取
                try {
                    // This is the fallback when the system load fails. It catches only Exception,
                    // so an Error thrown while loading from the JAR passes both catch blocks
                    // unlogged.
                    NativeLibraryLoader.loadLibraryFromJar("SKDB2");
                    logger.info("SKDB Native library loaded successfully from JAR");
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Failed to load SKDB Native library from both system and JAR", ex);
                    throw new RuntimeException("Failed to load SKDB Native library", ex);
                }
            }
        } catch (Exception e) {
            // The RuntimeException thrown by the inner handler is an Exception, so it is caught
            // here as well. A JAR failure is therefore logged twice and wrapped a second time.
            logger.log(Level.SEVERE, "Failed to load SKDB2 Native library", e);
            throw new RuntimeException("Failed to load SKDB2 Native library", e);
        }
    }
    
    // 初始化状态
    private boolean initialized = false;
    
    /**
     * 初始化FTS管理器
     * @param appKey 应用密钥
     * @param userId 用户ID
     * @param sourceDbPath 源数据库路径
     * @param ftsDbPath FTS数据库路径
     * @return 初始化结果
     */
    public boolean init(String appKey, String userId, String sourceDbPath, String ftsDbPath) {
        // Once this instance is initialized, later calls return true without reaching the native
        // layer. Any new appKey, userId or paths are ignored.
        if (initialized) {
            logger.warning("FTSManager already initialized");
            return true;
        }
        
        // 先尝试初始化，然后检查是否成功
        boolean result = nativeInit(appKey, userId, sourceDbPath, ftsDbPath);
        
        // 如果初始化失败，检查原生层是否实际上已经初始化
        if (!result) {
            // A false from nativeInit still counts as success when the native layer reports it is
            // already initialized. Only when both checks fail does init return false.
            if (!nativeIsInitialized()) {
                initialized = false;
                return false;
            } else {
                // 原生层已经初始化，认为本次调用成功
                result = true;
            }
        }
        
        initialized = result;
        return result;
    }
    
    /**
     * 使用配置参数初始化FTS管理器
     * @param appKey 应用密钥
     * @param userId 用户ID
     * @param sourceDbPath 源数据库路径
     * @param ftsDbPath FTS数据库路径
     * @param performanceMode 迁移性能模式
     * @param callback 进度回调函数
     * @return 初始化结果
     */
    public boolean initWithConfig(String appKey, String userId, String sourceDbPath, 
                                 String ftsDbPath, MigrationPerformanceMode performanceMode,
                                 ProgressCallback callback) {
        if (initialized) {
            logger.warning("FTSManager already initialized");
            return true;
        }
        
        try {
            // A null performanceMode throws NullPointerException here. The catch below turns that
            // into a false return, and initialized is left unchanged.
            boolean result = nativeInitWithConfig(appKey, userId, sourceDbPath, ftsDbPath, 
                                                performanceMode.getValue(), callback);
            
            // 如果初始化失败，检查原生层是否实际上已经初始化
            if (!result && !nativeIsInitialized()) {
                initialized = false;
            } else {
                initialized = true;
            }
            
            if (initialized) {
                logger.info("FTSManager initialized successfully with config");
            } else {
                logger.severe("Failed to initialize FTSManager with config");
            }
            return initialized;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception during FTSManager initialization with config", e);
            return false;
        }
    }
    
    /**
     * 更新或插入消息
     * @param message 消息对象
     * @return 操作结果
     */
    public boolean updateOrInsertMessage(FTSMessage message) {
        // This is the only null check among the forwarding methods. The others pass null arguments
        // straight to native code.
        if (message == null) {
            logger.warning("updateOrInsertMessage: message is null"); 
            return false;
        }
        return nativeUpdateOrInsertMessage(message);
    }
    
    /**
     * 批量插入消息
     * @param messages 消息数组
     * @return 操作结果
     */
    public boolean batchInsertMessages(FTSMessage[] messages) {
        return nativeBatchInsertMessages(messages);
    }
    
    /**
     * 搜索内容并返回extra_column6字段
     * @param terms 搜索关键词数组
     * @return extra_column6字段内容
     */
    public String searchContentsToExtraColumn6(String[] terms) {
        return nativeSearchContentsToExtraColumn6(terms);
    }
    
    /**
     * 按ID删除FTS消息
     * @param messageIds 消息ID数组
     * @return 操作结果
     */
    public boolean deleteFTSMessageByIds(long[] messageIds) {
        return nativeDeleteFTSMessageByIds(messageIds);
    }
    
    /**
     * 按会话ID和类型删除FTS消息
     * @param targetId 会话ID
     * @param categoryId 会话类型
     * @return 操作结果
     */
    public boolean deleteFTSMessageByTargetIdAndCategoryId(String targetId, int categoryId) {
        return nativeDeleteFTSMessageByTargetIdAndCategoryId(targetId, categoryId);
    }
    
    /**
     * 关闭FTS数据库
     * @return 操作结果
     */
    public boolean closeFtsDb() {
        return nativeCloseFtsDb();
    }
    
    /**
     * 删除FTS数据库文件
     * @return 操作结果
     */
    public boolean deleteFTSDatabaseFiles() {
        return nativeDeleteFTSDatabaseFiles();
    }
    
    /**
     * 清理资源
     */
    public void cleanup() {
        // The initialized flag is cleared after cleanup, so a later init or initWithConfig on this
        // instance calls the native layer again.
        nativeCleanup();
        initialized = false;
    }
    
    /**
     * 获取数据库版本
     * @return 版本号
     */
    public long getDatabaseVersion() {
        return nativeGetDatabaseVersion();
    }
    
    /**
     * 检查是否可以进行FTS搜索
     * @return 是否可以搜索
     */
    public boolean canFtsSearch() {
        return nativeCanFtsSearch();
    }
    
    /**
     * 获取文件创建时间
     * @param filePath 文件路径
     * @return 创建时间戳
     */
    public long getFileCreationTime(String filePath) {
        return nativeGetFileCreationTime(filePath);
    }
    
    /**
     * 数据一致性校验
     * @param srcCreateTime 源数据库创建时间
     * @return 验证结果
     */
    public boolean validateDataConsistency(long srcCreateTime) {
        return nativeValidateDataConsistency(srcCreateTime);
    }
    
    /**
     * 对齐源库与FTS数据库数据
     * @return 操作结果
     */
    public boolean alignCrossDatabase() {
        return nativeAlignCrossDatabase();
    }
    
    /**
     * 搜索消息
     * @param keyword 搜索关键词
     * @param contentTypes 内容类型数组
     * @param channelNum 频道号
     * @param channelId 频道ID
     * @param beginTime 开始时间
     * @param endTime 结束时间
     * @param limit 结果限制
     * @return 消息数组
     */
    public FTSMessage[] searchMessages(String keyword, String[] contentTypes, int channelNum,
                                      String channelId, long beginTime, long endTime, int limit) {
        // None of the search or write methods check the initialized flag. What happens before a
        // successful init is decided entirely by the native layer.
        return nativeSearchMessages(keyword, contentTypes, channelNum, channelId, beginTime, endTime, limit);
    }
    
    /**
     * 在指定时间范围内搜索会话列表（高级搜索，支持会话类型、消息类型、发送者筛选）
     * @param keyword 搜索关键词
     * @param categoryIds 会话类型数组
     * @param msgTypes 消息类型数组
     * @param senderIds 发送者ID数组
     * @param startTime 开始时间戳
     * @param endTime 结束时间戳
     * @param limit 结果限制
     * @return 会话搜索结果列表
     */
    public List<Map<String, String>> searchConversations(String keyword, int[] categoryIds, String[] msgTypes,
                                                        String[] senderIds, long startTime, long endTime, int limit) {
        return nativeSearchConversations(keyword, categoryIds, msgTypes, senderIds, startTime, endTime, limit);
    }
    
    /**
     * 在指定时间范围内搜索会话列表（高级搜索，支持会话类型、消息类型、发送者筛选）
     * 直接返回 ConversationSearchResult 对象数组
     * 
     * @param keyword 搜索关键词
     * @param categoryIds 会话类型数组
     * @param msgTypes 消息类型数组
     * @param senderIds 发送者ID数组
     * @param startTime 开始时间戳
     * @param endTime 结束时间戳
     * @param limit 结果限制
     * @return 会话搜索结果对象数组
     */
    public ConversationSearchResult[] searchConversationsAsObjects(String keyword, int[] categoryIds, String[] msgTypes,
                                                                   String[] senderIds, long startTime, long endTime, int limit) {
        return nativeSearchConversationsAsObjects(keyword, categoryIds, msgTypes, senderIds, startTime, endTime, limit);
    }
    
    /**
     * 直接搜索消息（按时间范围筛选）
     * @param keyword 搜索关键词
     * @param categoryId 会话类型
     * @param targetId 会话ID
     * @param searchCount 搜索数量
     * @param timeBegin 开始时间
     * @param timeEnd 结束时间
     * @param tableClazzs 表类名数组
     * @return 消息数组
     */
    public FTSMessage[] directSearchMessagesByTime(String keyword, int categoryId, String targetId,
                                                   int searchCount, long timeBegin, long timeEnd, String[] tableClazzs) {
        return nativeDirectSearchMessagesByTime(keyword, categoryId, targetId, searchCount, timeBegin, timeEnd, tableClazzs);
    }
    
    /**
     * 在时间范围内搜索会话列表（直接搜索，支持会话类型、消息类型、发送者筛选）
     * @param keyword 搜索关键词
     * @param startTime 开始时间戳
     * @param endTime 结束时间戳
     * @param categoryIds 会话类型数组
     * @param msgTypes 消息类型数组
     * @param senderIds 发送者ID数组
     * @param limit 结果限制
     * @return 会话搜索结果列表
     */
    public List<Map<String, String>> directSearchConversationsByTime(String keyword, long startTime, long endTime,
                                                                    int[] categoryIds, String[] msgTypes,
                                                                    String[] senderIds, int limit) {
        return nativeDirectSearchConversationsByTime(keyword, startTime, endTime, categoryIds, msgTypes, senderIds, limit);
    }
    
    /**
     * 在时间范围内搜索会话列表（直接搜索，支持会话类型、消息类型、发送者筛选）
     * 直接返回 ConversationSearchResult 对象数组
     * 
     * @param keyword 搜索关键词
     * @param startTime 开始时间戳
     * @param endTime 结束时间戳
     * @param categoryIds 会话类型数组
     * @param msgTypes 消息类型数组
     * @param senderIds 发送者ID数组
     * @param limit 结果限制
     * @return 会话搜索结果对象数组
     */
    public ConversationSearchResult[] directSearchConversationsByTimeAsObjects(String keyword, long startTime, long endTime,
                                                                              int[] categoryIds, String[] msgTypes,
                                                                              String[] senderIds, int limit) {
        // The parameter order differs from searchConversationsAsObjects: here the time range
        // follows the keyword instead of the filter arrays. Positional arguments of the same types
        // are easy to swap.
        return nativeDirectSearchConversationsByTimeAsObjects(keyword, startTime, endTime, categoryIds, msgTypes, senderIds, limit);
    }
    
    /**
     * 根据ID获取消息
     * @param messageIds 消息ID数组
     * @return 消息数组
     */
    public FTSMessage[] getMessagesByIds(long[] messageIds) {
        return nativeGetMessagesByIds(messageIds);
    }
    
    /**
     * 根据消息UID获取消息
     * @param messageUids 消息UID数组
     * @return 消息数组
     */
    public FTSMessage[] getMessagesByMessageUid(String[] messageUids) {
        return nativeGetMessagesByMessageUid(messageUids);
    }
    
    // ========== 日志管理方法 ==========
    
    /**
     * 设置日志级别
     * @param level 日志级别
     */
    public void setLogLevel(int level) {
        nativeSetLogLevel(level);
    }
    
    /**
     * 设置日志输出方式
     * @param output 日志输出选项
     * @return 操作结果
     */
    public boolean setLogOutput(int output) {
        return nativeSetLogOutput(output);
    }
    
    /**
     * 启用文件日志记录
     * @param logDir 日志目录路径
     * @param logPrefix 日志文件前缀
     * @return 操作结果
     */
    public boolean enableFileLogging(String logDir, String logPrefix) {
        return nativeEnableFileLogging(logDir, logPrefix);
    }
    
    /**
     * 启用文件日志记录（使用默认前缀）
     * @param logDir 日志目录路径
     * @return 操作结果
     */
    public boolean enableFileLogging(String logDir) {
        // Uses "fts_log" as the file prefix.
        return enableFileLogging(logDir, "fts_log");
    }
    
    /**
     * 禁用文件日志记录
     */
    public void disableFileLogging() {
        nativeDisableFileLogging();
    }
    
    /**
     * 检查文件日志是否已启用
     * @return 文件日志是否已启用
     */
    public boolean isFileLoggingEnabled() {
        return nativeIsFileLoggingEnabled();
    }
    
    /**
     * 获取日志文件列表
     * @return 日志文件路径数组
     */
    public String[] getLogFileList() {
        return nativeGetLogFileList();
    }
    
    /**
     * 获取日志文件总大小（字节）
     * @return 日志文件总大小
     */
    public long getTotalLogFileSize() {
        return nativeGetTotalLogFileSize();
    }
    
    /**
     * 轮转日志文件
     * @return 操作结果
     */
    public boolean rotateLogFile() {
        return nativeRotateLogFile();
    }
    
    /**
     * 清理旧的日志文件
     * @return 操作结果
     */
    public boolean cleanupOldLogFiles() {
        return nativeCleanupOldLogFiles();
    }
    
/**
  * Native方法声明
  */
 private native boolean nativeInit(String appKey, String userId, String sourceDbPath, String ftsDbPath);
 /**
  * The native method names, parameter types and return types must match the symbols exported by
  * the SKDB2 library. If they drift, the first call throws UnsatisfiedLinkError. The performance
  * mode crosses as its int value, 0 to 3.
  */
 private native boolean nativeInitWithConfig(String appKey, String userId, String sourceDbPath, String ftsDbPath, 
                                           int performanceMode, ProgressCallback callback);
 /**
  * This is consulted only by init and initWithConfig, to decide whether a failed native init
  * already counts as initialized.
  */
 private native boolean nativeIsInitialized();
    private native boolean nativeUpdateOrInsertMessage(FTSMessage message);
    private native boolean nativeBatchInsertMessages(FTSMessage[] messages);
    private native String nativeSearchContentsToExtraColumn6(String[] terms);
    private native boolean nativeDeleteFTSMessageByIds(long[] messageIds);
    private native boolean nativeDeleteFTSMessageByTargetIdAndCategoryId(String targetId, int categoryId);
    private native boolean nativeCloseFtsDb();
    private native boolean nativeDeleteFTSDatabaseFiles();
    private native void nativeCleanup();
    private native long nativeGetDatabaseVersion();
    private native boolean nativeCanFtsSearch();
    private native long nativeGetFileCreationTime(String filePath);
    private native boolean nativeValidateDataConsistency(long srcCreateTime);
    private native boolean nativeAlignCrossDatabase();
    private native FTSMessage[] nativeSearchMessages(String keyword, String[] contentTypes, int channelNum,
                                                     String channelId, long beginTime, long endTime, int limit);
    /**
     * The list and maps are built in native code. Java generics are not checked at runtime, so
     * wrongly typed entries would only fail when they are read.
     */
    private native List<Map<String, String>> nativeSearchConversations(String keyword, int[] categoryIds, String[] msgTypes,
                                                                     String[] senderIds, long startTime, long endTime, int limit);
    private native ConversationSearchResult[] nativeSearchConversationsAsObjects(String keyword, int[] categoryIds, String[] msgTypes,
                                                                               String[] senderIds, long startTime, long endTime, int limit);
    private native FTSMessage[] nativeDirectSearchMessagesByTime(String keyword, int categoryId, String targetId,
                                                                 int searchCount, long timeBegin, long timeEnd, String[] tableClazzs);
    private native List<Map<String, String>> nativeDirectSearchConversationsByTime(String keyword, long startTime, long endTime,
                                                                                  int[] categoryIds, String[] msgTypes,
                                                                                  String[] senderIds, int limit);
    private native ConversationSearchResult[] nativeDirectSearchConversationsByTimeAsObjects(String keyword, long startTime, long endTime,
                                                                                            int[] categoryIds, String[] msgTypes,
                                                                                            String[] senderIds, int limit);
    private native FTSMessage[] nativeGetMessagesByIds(long[] messageIds);
    private native FTSMessage[] nativeGetMessagesByMessageUid(String[] messageUids);
    
    // ========== 日志管理Native方法声明 ==========
    private native void nativeSetLogLevel(int level);
    private native boolean nativeSetLogOutput(int output);
    private native boolean nativeEnableFileLogging(String logDir, String logPrefix);
    private native void nativeDisableFileLogging();
    private native boolean nativeIsFileLoggingEnabled();
    private native String[] nativeGetLogFileList();
    private native long nativeGetTotalLogFileSize();
    private native boolean nativeRotateLogFile();
    private native boolean nativeCleanupOldLogFiles();
}
