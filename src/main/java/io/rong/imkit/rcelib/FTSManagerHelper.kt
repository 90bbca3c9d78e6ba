/*
 * Wraps one FTSManager full-text index over the signed-in user's chat messages and puts most calls
 * behind a permission check and an initialized flag. init() captures the app context, app key and
 * user id. startInitFTS then builds the index file next to the SDK's storage.db on a worker thread
 * and reports progress on the main thread. Message inserts, updates and deletes and all searches
 * run on ThreadManager's work thread. Searches post their results to callbacks through
 * mainHandler, while writes only log outcomes. The isInitialized and isInitializing flags are
 * written from both the worker and main threads and decide whether other calls proceed.
 */
package io.rong.imkit.rcelib

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log

import cn.rongcloud.BaseApplication
import cn.rongcloud.common.cache.CommonCacheUtil
import cn.rongcloud.common.manager.CacheManager
import cn.rongcloud.common.manager.ThreadManager
import cn.rongcloud.common.util.log.SLog
import cn.rongcloud.utils.GsonUtil

import com.brivario.SKDB2.FTSManager
import com.brivario.SKDB2.FTSMessage
import com.brivario.SKDB2.MigrationPerformanceMode
import com.brivario.SKDB2.ProgressCallback

import io.rong.imlib.model.Message
import io.rong.push.RongPushClient

import java.io.File
import java.util.Arrays
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.Consumer

/**
 * The constructor is private, so getInstance() is the only way to get the helper, and all FTS
 * state lives in this one object.
 */
class FTSManagerHelper private constructor() {
    /**
     * A new manager is created by each init() that passes its guards. Every other method reaches
     * the library through ?., so a call before init does nothing or returns a default.
     */
    private var ftsManager: FTSManager? = null
    @Volatile
    private var isInitialized = false
    private var context: Context? = null
    /**
     * appKey and userId are captured only by init() and read by startInitFTS and
     * getOriginSdkDBFile. They are not refreshed unless init() runs again.
     */
    private var appKey: String? = null
    private var userId: String? = null
    /**
     * Every progress report, search result and posted log line that must reach the main thread
     * goes through this handler.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    internal val lock = Any()
    /**
     * Blocks a second start while initWithConfig is still running. It is cleared on success, on
     * failure, on an exception, or by a negative progress report.
     */
    @Volatile
    private var isInitializing = false
    /**
     * Lets alignCrossDatabase admit one alignment at a time. compareAndSet raises it and a finally
     * block lowers it.
     */
    private val isAligning = AtomicBoolean(false)

    companion object {
        // File name of the SDK database the index is built from. The index file name is derived
        // from it as storage_fts.db.
        private const val DB_NAME_LIB = "storage.db"
        // Passed to setLogOutput only when a log directory could be prepared.
        private const val OUTPUT_ONE = 1
        private const val OUTPUT_TWO = 2
        private const val OUTPUT_ZERO = 0
        private const val TAG = "FTSManagerHelper"

        // @Volatile so a thread that skips the synchronized block still sees a fully constructed
        // helper.
        @Volatile
        private var instance: FTSManagerHelper? = null

        // Double-checked locking. The unsynchronized read serves the common case, and the second
        // check inside synchronized stops two racing first callers from each creating a helper.
        fun getInstance(): FTSManagerHelper {
            return instance ?: synchronized(this) {
                instance ?: FTSManagerHelper().also {
                    instance = it
                }
            }
        }
    }

    /**
     * Order matters here. Context, manager, app key and user id must be set before startInitFTS
     * reads them, and logging is set up on the new manager before the build starts. A fresh
     * FTSManager replaces the old one whenever the guards pass, for example after closeFtsDb
     * cleared isInitialized.
     */
    fun init() {
        // A call without permission, while a start is running, or after a successful start, does
        // nothing. Permission is checked again on every later call, so it can be lost after init.
        if (!getFTSPermission() || isInitialized || isInitializing) {
            return
        }
        context = BaseApplication.application
        ftsManager = FTSManager()
        appKey = CacheTask.getInstance().cacheAppkey
        userId = CacheManager.getInstance().userId
        setLogLevel(4)
        val filePath = getFTSLogFilePath()
        // On a null directory, both enableFileLogging and setLogOutput are skipped; setLogLevel
        // has already been applied.
        filePath?.let {
            enableFileLogging(it, "fts_log")
            setLogOutput(OUTPUT_ONE)
        }
        startInitFTS()
    }
    /**
     * Repeats init's flag checks and refuses to start without context, app key, user id or a
     * source file. isInitializing is raised only after all of these pass, so an early return
     * leaves both flags clear and a later init() can retry.
     */
    private fun startInitFTS(){
        SLog.d("Teams-Log", TAG, "FTS数据库初始化loginSuccess startInitFTS isInitialized: $isInitialized", true)
        // 已初始化则不再重复执行
        if (isInitialized) {
            SLog.d("Teams-Log", TAG, "FTS startInitFTS已完成初始化，无需重复执行", true)
            return
        }
        // 检查必要参数（避免后续异常）
        if (context == null) {
            SLog.d("Teams-Log", TAG, "FTS startInitFTS Context 为空，无法初始化", true)
            return
        }
        if (isInitializing) {
            SLog.d("Teams-Log", TAG, "FTS startInitFTS正在初始化中，跳过重复调用", true)
            return
        }
        val currentAppKey = appKey ?: run {
            SLog.d("Teams-Log", TAG, "FTS startInitFTS appKey 为空", true)
            return
        }
        val currentKey = userId ?: run {
            SLog.d("Teams-Log", TAG, "FTS userId 为空", true)
            return
        }
        // The returned File is not checked for existence here; whether the source is usable is
        // left to initWithConfig.
        val fromfile = getOriginSdkDBFile()?:return
        isInitializing = true
        val fromPath = fromfile.absolutePath
        // String.replace swaps every ".db" in the whole path, so a path ending in storage.db
        // yields a sibling file ending in storage_fts.db.
        val ftsPath = fromPath.replace(".db", "_fts.db")
        // 进度回调，在主线程处理
        val progressCallback = ProgressCallback { percentage, message ->
            mainHandler.post {
                if (percentage >= 0) {
                    SLog.d("Teams-Log", TAG, "FTS 创建进度: $percentage% - $message", true)
                    if (percentage == 100) {
                        isInitialized = true
                        isInitializing = false
                        SLog.d("Teams-Log", TAG, "FTS 初始化完成", true)
                        validateDataConsistency(200)
                    }
                } else {
                    isInitializing = false
                    SLog.d("Teams-Log", TAG, "FTS 创建错误: $message", true)
                }
            }
        }
        val defaultMode = MigrationPerformanceMode.BALANCED
        ThreadManager.getInstance().runOnWorkThread {
            try {
                // A true result is taken to mean the build has started, so isInitialized goes true
                // here before progress reaches 100. isInitialized() additionally asks
                // canFtsSearch() before reporting readiness. A null manager counts as false.
                val result = ftsManager?.initWithConfig(
                    currentAppKey,
                    currentKey,
                    fromPath,
                    ftsPath,
                    defaultMode,
                    progressCallback
                ) ?: false
                if (result) {
                    SLog.d("Teams-Log", TAG, "FTS 表创建任务已启动 - fromPath: $fromPath, ftsPath: $ftsPath", true)
                    handleResultShowMsg("FTS 表创建任务已启动")
                    isInitialized = true
                    isInitializing = false
                } else {
                    handleResultShowMsg("FTS 表创建任务启动失败")
                    isInitialized = false
                    isInitializing = false
                }
            } catch (e: Exception) {
                SLog.d("Teams-Log", TAG, "创建 FTS 表异常:${e.message}", true)
                isInitialized = false
                isInitializing = false
            }
        }
    }

    /**
     *
     * 方法描述:删除 FTS 会话
     *
     * @param targetId FTS 会话ID
     * @param categoryId FTS 会话分类ID
     */
    fun deleteFTSMessageByTargetIdAndCategoryId(targetId: String?, categoryId: Int) {
        if (!checkFtsPermissionAndInitialized()) {
            return
        }
        if (targetId.isNullOrEmpty()) {
            SLog.d("Teams-Log", TAG, "传入targetId为空，跳过删除")
            return
        }
        ThreadManager.getInstance().runOnWorkThread {
            try {
                ftsManager?.let { manager ->
                    manager.deleteFTSMessageByTargetIdAndCategoryId(targetId, categoryId)
                }
            } catch (e: Exception) {
                SLog.d(
                    "Teams-Log",
                    TAG,
                    "删除FTS 会话异常，会话id:$targetId  分类id:$categoryId ---${e.message}",
                    true
                )
            }
        }
    }

    /**
     * Looks up the permission in CommonCacheUtil and logs the answer on each call, so every gated
     * method writes one log line for this check.
     */
    private fun getFTSPermission(): Boolean {
        val hasPermission = CommonCacheUtil.getInstance().hasPermission("g:search:fts")
        SLog.d("Teams-Log", TAG, "是否存在FTS权限: $hasPermission", true)
        return hasPermission
    }

    // 目前仅检查并记录FTS权限
    fun alignmentMessageFTS() {
        getFTSPermission()
    }

    /**
     * @方法描述：退出群或者被踢群
     * @param targetId FTS 会话ID
     * @param from 来源代码 0 = 退出群, 1 = 被踢出
     * */
    fun exitGroupOrKickedOut(targetId: String?, from: Int){
        Log.d(TAG,"群组exitGroupOrKickedOut: targetId:$targetId,from:$from")
        if (!checkFtsPermissionAndInitialized()) {
            return // 权限无效或未初始化时直接返回
        }
        if (targetId.isNullOrEmpty()) {
            SLog.d("Teams-Log", TAG, "传入targetId为空，跳过删除")
            return
        }
        ThreadManager.getInstance().runOnWorkThread {
            try {
                val result = ftsManager?.deleteFTSMessageByTargetIdAndCategoryId(
                    targetId,
                    RongPushClient.ConversationType.GROUP.value
                ) ?: false
                val resultMsg = if (result) {
                    if (from == 0) "退出群成功,会话id:$targetId" else "被踢出群成功,会话id:$targetId"
                } else {
                    if (from == 0) "退出群失败,会话id:$targetId" else "被踢出群失败,会话id:$targetId"
                }
                SLog.d("Teams-Log", TAG, "群组FTS exitGroupOrKickedOut:$resultMsg", true)
            } catch (e: Exception) {
                SLog.d(
                    "Teams-Log",
                    TAG,
                    "FTS exitGroupOrKickedOut退出群或者被踢出群异常(0 退出群 1 被踢出群)from:$from，会话id:$targetId ---${e.message}",
                    true
                )
            }
        }
    }

    /**
     * @方法描述：批量插入消息（每批100条）
     * @param messages 待插入的融云消息列表
     */
    fun batchInsertMessages(messages: List<Message>?) {
        if (!checkFtsPermissionAndInitialized()) {
            return
        }
        if (messages.isNullOrEmpty()) {
            SLog.d("Teams-Log", TAG, "传入消息为空，跳过更新")
            return
        }

        ThreadManager.getInstance().runOnWorkThread {
            try {
                messages.chunked(100).forEach { chunk ->
                    // 仅保留有可搜索内容且messageId有效的消息
                    val ftsMessages = chunk.filter { message ->
                        message.content?.searchableWord != null && message.messageId > 0
                    }.map { message ->
                        var ftsMessage: FTSMessage? = null

                        // A conversion failure gives null for that one message instead of aborting
                        // the chunk.
                        try {
                            ftsMessage = createFTSMessage(message)
                        } catch (e: Exception) {
                            SLog.w("Teams-Log", TAG, "创建 FTSMessage 消息失败: ${message.messageId}, error: ${e.message}", true)
                            ftsMessage = null
                        }
                        ftsMessage
                    }
                    val isSuccess = ftsManager?.batchInsertMessages(ftsMessages.toTypedArray()) ?: false
                    // 批量插入结果
                    SLog.d("Teams-Log", TAG,"${if (isSuccess) "批量更新 FTS 消息成功" else "批量更新 FTS 消息失败"}")
                }
            } catch (e: Exception) {
                SLog.d("Teams-Log", TAG, "更新单条/批量消息异常:${e.message}", true)
            }
        }
    }
    /**
     * @方法描述：更新或插入单条消息
     */
        fun updateOrInsertMessage(message: Message?) {
            if (!checkFtsPermissionAndInitialized()) {
                return
            }
            if (message == null) {
                SLog.d("Teams-Log", TAG,"FTS updateFTSMessage 传入消息为空，跳过更新", true)
                return
            }
            if (message.content == null) {
                SLog.d("Teams-Log", TAG, "FTS updateFTSMessage传入消息内容为空，跳过更新", true)
                return
            }

            // Each field must be positive or non-empty. For example, a message with messageId 0 or
            // an empty senderUserId is logged with all six values and skipped.
            val isValid = message.messageId > 0 &&
                    message.sentTime > 0 &&
                    message.objectName.isNotEmpty() &&
                    message.conversationType.value > 0 &&
                    message.targetId.isNotEmpty() &&
                    message.senderUserId.isNotEmpty()
            if (!isValid) {
                SLog.d("Teams-Log", TAG, "FTS updateFTSMessage传入消息有字段为空，跳过更新," +
                        "messageId:${message.messageId} ," +
                        "sentTime:${message.sentTime} ," +
                        "objectName:${message.objectName} ," +
                        "conversationType:${message.conversationType.value} ," +
                        "targetId:${message.targetId} ," +
                        "senderUserId:${message.senderUserId}",
                    true)
                return
            }
            // Built before the task is queued, so the success, failure and exception logs on the
            // worker thread all name the same message.
            val logMessage = "(当前消息messageId为${message.messageId} " +
                    ",targetId为${message.targetId} " +
                    ",categoryId为${message.conversationType.value} )"

            ThreadManager.getInstance().runOnWorkThread {
                try {
                    val ftsMessage = createFTSMessage(message)
                    val isSuccess = ftsManager?.updateOrInsertMessage(ftsMessage) ?: false
                    SLog.d("Teams-Log", TAG,"FTS:${if (isSuccess) "FTS updateFTSMessage 更新 FTS消息成功" else "FTS updateFTSMessage 更新 FTS 消息失败$logMessage"}", true)
                } catch (e: Exception) {
                    SLog.d("Teams-Log", TAG, "更新 FTS消息异常$logMessage:${e.message}", true)
                }
            }

    }

        /**
         * 从融云 Message 对象转换为 FTSMessage
         */
        private fun createFTSMessage(message: Message): FTSMessage {
            val ftsMessage = FTSMessage()
            ftsMessage.messageId = message.messageId.toLong()
            ftsMessage.targetId = message.targetId
            ftsMessage.categoryId = message.conversationType.value
            ftsMessage.messageDirection = message.messageDirection == Message.MessageDirection.SEND
            ftsMessage.readStatus = message.receivedStatus.flag
            ftsMessage.receiveTime = message.receivedTime
            ftsMessage.sendTime = message.sentTime
            ftsMessage.clazzName = message.objectName
            ftsMessage.content = message.content?.searchableWord?.toString()
            // 处理发送状态
            ftsMessage.sendStatus = message.sentStatus.value

            ftsMessage.senderId = message.senderUserId
            ftsMessage.extraContent = message.extra
            // 处理ReadReceiptInfo
            val readReceiptInfo = message.readReceiptInfo
            val receiptInfo = readReceiptInfo?.toString() ?: ""
            ftsMessage.extraColumn4 = receiptInfo
            ftsMessage.extraColumn5 = message.uId
            ftsMessage.extraColumn6 = message.content?.searchableWord?.toString()
            ftsMessage.channelId = message.channelId
            ftsMessage.hasChanged = message.isHasChanged
            return ftsMessage
        }

        /**
         * @方法描述：根据id删除FTS消息
         * @param messageId FTS消息 id
         */
        fun deleteFTSMessageByIds(messageId: Int?) {
            if (!checkFtsPermissionAndInitialized()) {
                return // 权限无效或未初始化时直接返回
            }
            // 作用域判空处理
            if (messageId == null || messageId <= 0) {
                val errorMsg = "FTS deleteFTSMessage对应消息id为null或者小于0"
                SLog.d("Teams-Log", TAG, errorMsg, true)
                handleResultShowMsg(errorMsg)
                return
            }
            ThreadManager.getInstance().runOnWorkThread {
                try {
                    val result = ftsManager?.deleteFTSMessageByIds(longArrayOf(messageId.toLong())) ?: false
                    val resultMsg = if (result) {
                        "FTS deleteFTSMessage删除 FTS 消息成功"
                    } else {
                        "FTS deleteFTSMessage删除 FTS 消息失败,当前消息messageId为$messageId"
                    }
                    handleResultShowMsg(resultMsg)
                } catch (e: Exception) {
                    val errorMsg = e.message
                    SLog.d(
                        "Teams-Log",
                        TAG,
                        "FTS deleteFTSMessage删除 FTS 消息失败(当前消息messageId为$messageId):${errorMsg}",
                        true
                    )
                    handleResultShowMsg("删除 FTS 消息失败")
                }
            }

    }
    /**
     * @方法描述：根据多个消息id批量删除FTS消息
     * @param messageIds FTS消息 id数组
     */
    fun deleteFTSMessagesByIds(messageIds: IntArray?) {
        if (!checkFtsPermissionAndInitialized()) {
            return
        }
        if (messageIds == null || messageIds.isEmpty()) {
            SLog.d("Teams-Log", TAG, "FTS batchDeleteFTSMessages传入消息为空，跳过删除", true)
            return
        }

        ThreadManager.getInstance().runOnWorkThread {
            try {
                val longIds = messageIds.map { it.toLong() }
                longIds.chunked(10).forEach { chunkedIds ->
                    val result = ftsManager?.deleteFTSMessageByIds(chunkedIds.toLongArray()) ?: false
                    val resultMsg = if (result) {
                        "FTS batchDeleteFTSMessages 批量删除  消息成功${chunkedIds.toLongArray().joinToString(",")}"
                    } else {
                        "FTS batchDeleteFTSMessages 批量删除 FTS 消息失败${chunkedIds.toLongArray().joinToString(",")}"
                    }
                    handleResultShowMsg(resultMsg)
                }

            } catch (e: Exception) {

                val idsJson = GsonUtil.getInstance().objToJson(messageIds)
                SLog.d(
                    "Teams-Log",
                    TAG,
                    "FTS batchDeleteFTSMessages 批量删除 FTS 消息失败(当前消息messageIds为$idsJson):${e.message}",
                    true
                )
                handleResultShowMsg("批量删除 FTS 消息失败")
            }
        }
    }

    //根据关键字及会话类型、消息类型、发送者、时间条件全局搜索会话
    fun searchConversations(
        searchTerm: String?,
        conversationTypes: IntArray?,
        messageTypes: Array<String>?,
        senderIds: Array<String>?,
        startTime: Long,
        endTime: Long,
        limit: Int,
        callback: ConversationSearchMessagesCallback
    ) {
        if (searchTerm.isNullOrEmpty()) {
            SLog.d("Teams-Log", TAG, "FTS searchConversations传入搜索关键字为空，跳过搜索", true)
            callback.onError("传入搜索关键字为空，跳过搜索")
            return
        }
        if (!getFTSPermission()) {
            SLog.d("Teams-Log", TAG, "FTS 当前用户没有FTS全文搜索权限,当前搜索关键字为$searchTerm", true)
            callback.onError("FTS 当前用户没有FTS全文搜索权限")
            return
        }
        if (!isInitialized()) {
            SLog.d("Teams-Log", TAG, "FTS searchConversations管理器未初始化,当前搜索关键字为$searchTerm", true)
            callback.onError("FTS 管理器初始化失败，无法搜索消息")
            return
        }

        val safeConversationTypes = if (conversationTypes == null || conversationTypes.isEmpty()) {
            intArrayOf(1, 3, 7, 8)
        } else {
            conversationTypes
        }
        val safeMessageTypes = if (messageTypes.isNullOrEmpty()) {
            arrayOf(
                "RC:TxtMsg",
                "RC:ImgTextMsg",
                "RCE:GrpNoticeNtfy",
                "RCE:ReferenceMsg",
                "SK:WORK_NOTICE",
                "SK:RichTextMsg",
                "RC:FileMsg",
                "SK:OgUrlMsg",
                "SK:Markdown"
            )
        } else {
            messageTypes
        }
        ThreadManager.getInstance().runOnWorkThread {
            try {
                val messages = ftsManager?.searchConversations(
                    searchTerm,
                    safeConversationTypes,
                    safeMessageTypes,
                    senderIds,
                    startTime,
                    endTime,
                    limit
                )
                mainHandler.post {
                    if (messages.isNullOrEmpty()) {
                        SLog.d(
                            "Teams-Log",
                            TAG,
                            "FTS searchConversations全局搜索,当前搜索关键字为$searchTerm 搜索完成，未找到相关消息",
                            true
                        )
                        callback.onError("未找到相关消息")
                    } else {
                        SLog.d(
                            "Teams-Log",
                            TAG,
                            "FTS searchConversations全局搜索,当前搜索关键字为$searchTerm 搜索完成：${GsonUtil.getInstance().objToJson(messages)}",
                            true
                        )
                        callback.onSuccess(messages)
                    }
                }
            } catch (e: Exception) {
                mainHandler.post {
                    SLog.d("Teams-Log", TAG, "FTS searchConversations全局搜索,当前搜索关键字为$searchTerm 搜索异常，未找到相关消息", true)
                    callback.onError("未找到相关消息")
                }
            }
        }
    }

    //根据关键字及时间、会话类型、消息类型、发送者条件全局搜索会话
    fun directSearchConversationsByTime(
        searchTerm: String?,
        startTime: Long,
        endTime: Long,
        conversationTypes: IntArray?,
        messageTypes: Array<String>?,
        senderIds: Array<String>?,
        limit: Int,
        callback: ConversationSearchMessagesCallback
    ) {
        if (!getFTSPermission()) {
            SLog.d("Teams-Log", TAG, "FTS 当前用户没有FTS全文搜索权限", true)
            callback.onError("FTS 当前用户没有FTS全文搜索权限")
            return
        }
        if (!isInitialized()) {
            SLog.d("Teams-Log", TAG, "FTS searchConversations管理器未初始化", true)
            callback.onError("FTS 管理器初始化失败，无法搜索消息")
            return
        }
        if (searchTerm.isNullOrEmpty()) {
            SLog.d("Teams-Log", TAG, "FTS searchConversations传入搜索关键字为空，跳过搜索")
            callback.onError("传入搜索关键字为空，跳过搜索")
            return
        }
        val safeConversationTypes = if (conversationTypes == null || conversationTypes.isEmpty()) {
            intArrayOf(1, 3, 7, 8)
        } else {
            conversationTypes
        }
        val safeMessageTypes = if (messageTypes.isNullOrEmpty()) {
            arrayOf(
                "RC:TxtMsg",
                "RC:ImgTextMsg",
                "RCE:GrpNoticeNtfy",
                "RCE:ReferenceMsg",
                "SK:WORK_NOTICE",
                "SK:RichTextMsg",
                "RC:FileMsg",
                "SK:OgUrlMsg",
                "SK:Markdown"
            )
        } else {
            messageTypes
        }
        ThreadManager.getInstance().runOnWorkThread {
            try {
                val messages = ftsManager?.directSearchConversationsByTime(
                    searchTerm,
                    startTime,
                    endTime,
                    safeConversationTypes,
                    safeMessageTypes,
                    senderIds,
                    limit
                )
                mainHandler.post {
                    if (messages.isNullOrEmpty()) {
                        callback.onError("未找到相关消息")
                    } else {
                        SLog.d(
                            "Teams-Log",
                            TAG,
                            "FTS searchConversations全局搜索 搜索完成：${GsonUtil.getInstance().objToJson(messages)}",
                            true
                        )
                        callback.onSuccess(messages)
                    }
                }
            } catch (e: Exception) {
                mainHandler.post {
                    callback.onError("未找到相关消息")
                }
            }
        }

    }

    //根据关键字、会话类型、targetId、条数及时间条件搜索对应会话中的消息
    fun directSearchMessagesByTime(
        searchTerm: String?,
        categoryId: Int,
        targetId: String?,
        limit: Int,
        startTime: Long,
        endTime: Long,
        messageTypes: Array<String>?,
        callback: SearchFTSMessagesCallback
    ) {
        if (!getFTSPermission()) {
            SLog.d("Teams-Log", TAG, "FTS 当前用户没有FTS全文搜索权限", true)
            callback.onError("FTS 当前用户没有FTS全文搜索权限")
            return
        }
        if (!isInitialized()) {
            SLog.d("Teams-Log", TAG, "FTS searchConversations管理器未初始化", true)
            callback.onError("FTS 管理器初始化失败，无法搜索消息")
            return
        }
        if (searchTerm.isNullOrEmpty()) {
            SLog.d("Teams-Log", TAG, "FTS searchConversations传入搜索关键字为空，跳过搜索")
            callback.onError("传入搜索关键字为空，跳过搜索")
            return
        }
        // 仅允许以下会话类型
        val limitTypeList = intArrayOf(1, 3, 7, 8)
        // For example, categoryId 2 is rejected here while 1 passes.
        if (categoryId !in limitTypeList) {
            SLog.d("Teams-Log", TAG, "FTS searchConversations传入categoryId不符合要求，跳过搜索")
            callback.onError("传入categoryId不符合要求，跳过搜索")
            return
        }
        val safeMessageTypes = if (messageTypes.isNullOrEmpty()) {
            arrayOf(
                "RC:TxtMsg",
                "RC:ImgTextMsg",
                "RCE:GrpNoticeNtfy",
                "RCE:ReferenceMsg",
                "SK:WORK_NOTICE",
                "SK:RichTextMsg",
                "RC:FileMsg",
                "SK:OgUrlMsg",
                "SK:Markdown"
            )
        } else {
            messageTypes
        }
        ThreadManager.getInstance().runOnWorkThread {
            try {
                val messages = ftsManager?.directSearchMessagesByTime(
                    searchTerm,
                    categoryId,
                    targetId,
                    limit,
                    startTime,
                    endTime,
                    safeMessageTypes
                )
                mainHandler.post {
                    if (messages.isNullOrEmpty()) {
                        callback.onError("未找到相关消息")
                    } else {
                        SLog.d(
                            "Teams-Log",
                            TAG,
                            "FTS searchConversations全局搜索 搜索完成：${GsonUtil.getInstance().objToJson(messages)}",
                            true
                        )
                        callback.onSuccess(messages)
                    }
                }
            } catch (e: Exception) {
                mainHandler.post {
                    callback.onError("未找到相关消息")
                }
            }
        }

    }

    //根据传入的 消息类型 targetId keyword 条数 时间搜索条件 进行搜索对应会话中的消息
    fun searchMessages(
        searchTerm: String?,
        messageTypes: Array<String>?,
        categoryId: Int,
        targetId: String?,
        limit: Int,
        startTime: Long,
        endTime: Long,
        callback: SearchFTSMessagesCallback
    ) {
        if (searchTerm.isNullOrEmpty()) {
            SLog.d("Teams-Log", TAG, "传入搜索关键字为空，跳过搜索")
            callback.onError("传入搜索关键字为空，跳过搜索")
            return
        }
        if (!getFTSPermission()) {
            SLog.d("Teams-Log", TAG, "FTS 当前用户没有FTS全文搜索权限，当前搜索关键字为$searchTerm", true)
            callback.onError("FTS 当前用户没有FTS全文搜索权限")
            return
        }
        if (!isInitialized()) {
            SLog.d("Teams-Log", TAG, "FTS 管理器未初始化，当前搜索关键字为$searchTerm", true)
            callback.onError("FTS 管理器初始化失败，无法搜索消息")
            return
        }
        if (TextUtils.isEmpty(targetId)) {
            SLog.d("Teams-Log", TAG, "传入目标ID为空，跳过搜索，当前搜索关键字为$searchTerm", true)
            callback.onError("传入目标ID为空，跳过搜索")
            return
        }
        ThreadManager.getInstance().runOnWorkThread {
            try {
                val messages = ftsManager?.searchMessages(
                    searchTerm,
                    messageTypes,
                    categoryId,
                    targetId,
                    startTime,
                    endTime,
                    limit
                )

                mainHandler.post {
                    if (!messages.isNullOrEmpty()) {
                        callback.onSuccess(messages)
                    } else {
                        SLog.d("Teams-Log", TAG, "搜索 FTS 消息, 未找到相关消息，当前搜索关键字为$searchTerm:", true)
                        callback.onError("未找到相关消息")
                    }
                }
            } catch (e: Exception) {
                SLog.d(
                    "Teams-Log",
                    TAG,
                    "搜索 FTS 消息异常，当前搜索关键字为$searchTerm:${e.message}",
                    true
                )
                mainHandler.post {
                    callback.onError("未找到相关消息")
                }
            }
        }
    }

    //根据多个id数组搜索对应的面板消息 messageIds ：要搜索的messageId 数组
    fun getMessagesByIds(messageIds: LongArray?, callback: SearchFTSMessagesCallback) {
        if (!getFTSPermission()) {
            SLog.d("Teams-Log", TAG, "FTS 当前用户没有FTS全文搜索权限", true)
            callback.onError("FTS 当前用户没有FTS全文搜索权限")
            return
        }
        if (!isInitialized()) {
            SLog.d("Teams-Log", TAG, "FTS getMessagesByIds管理器未初始化")
            callback.onError("FTS getMessagesByIds管理器初始化失败，无法搜索消息")
            return
        }
        if (messageIds == null || messageIds.isEmpty()) {
            SLog.d("Teams-Log", TAG, "FTS getMessagesByIds传入消息id集合为空，跳过搜索")
            callback.onError("传入消息id集合为空，跳过搜索")
            return
        }
        val chunks = messageIds.toList().chunked(10) // 每10个ID为一组
        val errors = mutableListOf<Exception>()
        val completedChunks = AtomicInteger(0)
        val allMessages = ArrayList<FTSMessage>()
        Log.d(TAG, "FTS getMessagesByIds搜索 FTS messageIds个数:${messageIds.size}")
        ThreadManager.getInstance().runOnWorkThread {
            chunks.forEach { chunk ->
                fetchMessagesChunkForId(chunk.toLongArray()) { result, error ->
                    // 记录当前批次的结果
                    if (error != null) {
                        errors.add(error)
                    } else if (result != null) {
                        allMessages.addAll(result)
                    }
                    // 所有批次都已返回时回调合并后的结果
                    if (completedChunks.incrementAndGet() == chunks.size) {
                        SLog.d("Teams-Log", TAG, "FTS getMessagesByIds搜索 搜索 FTS messages,合并后的消息个数${allMessages.size}")
                        mainHandler.post {
                            if (allMessages.isNotEmpty()) {
                                callback.onSuccess(allMessages.toTypedArray())
                            } else {
                                callback.onError("未找到相关消息")
                            }
                        }
                    }
                }
            }
        }

    }
    /**
     * @方法描述：按批次查询FTS消息，并通过回调返回结果
     * @param ids 当前批次的消息id
     * @param callback 批次查询结果回调
     */
    private fun fetchMessagesChunkForId(ids: LongArray, callback: (Array<FTSMessage>?, Exception?) -> Unit) {
        try {
            val result = ftsManager?.getMessagesByIds(ids)
            callback(result, null)
        } catch (e: Exception) {
            SLog.d("Teams-Log", TAG, "FTS getMessagesByIds搜索 消息异常,当前传入消息id集合为${Arrays.toString(ids)}:${e.message}", true)
            callback(null, e)
        }
    }

    /**
     * @param callback  : 搜索结果回调
     * 根据多个uid搜索对应的面板消息
     * */
    fun getMessagesByUIds(messageUIds: List<String>?, callback: SearchFTSMessagesCallback) {
        if (!getFTSPermission()) {
            SLog.d("Teams-Log", TAG, "FTS 当前用户没有FTS全文搜索权限", true)
            callback.onError("FTS 当前用户没有FTS全文搜索权限")
            return
        }
        if (!isInitialized()) {
            SLog.d("Teams-Log", TAG, "FTS getMessagesByUIds管理器未初始化")
            callback.onError("FTS getMessagesByUIds管理器初始化失败，无法搜索消息")
            return
        }
        if (messageUIds.isNullOrEmpty()) {
            SLog.d("Teams-Log", TAG, "FTS getMessagesByUIds传入消息id集合为空，跳过搜索")
            callback.onError("传入消息id集合为空，跳过搜索")
            return
        }
        val chunks = messageUIds.toList().chunked(10) // 每10个ID为一组
        val errors = mutableListOf<Exception>()
        val completedChunks = AtomicInteger(0)
        val allMessages = ArrayList<FTSMessage>()
        if (chunks.size > 1) ThreadManager.getInstance().runOnWorkThread {
            chunks.forEach { chunk ->
                fetchMessagesChunkForUid(chunk) { result, error ->
                    // 记录当前批次的结果
                    if (error != null) {
                        errors.add(error)
                    } else if (result != null) {
                        allMessages.addAll(result)
                    }
                    // 所有批次都已返回时回调合并后的结果
                    if (completedChunks.incrementAndGet() == chunks.size) {
                        SLog.d("Teams-Log", TAG, "FTS getMessagesByUIds搜索 搜索 FTS messages,合并后的消息个数${allMessages.size}")
                        mainHandler.post {
                            if (allMessages.isNotEmpty()) {
                                callback.onSuccess(allMessages.toTypedArray())
                            } else {
                                callback.onError("未找到相关消息")
                            }
                        }
                    }
                }
            }
        }
        // With a single chunk, this task looks up all uids in one call instead of the chunked pass
        // above, so the callback gets one result.
        if (chunks.size == 1) ThreadManager.getInstance().runOnWorkThread {
            try {
                val searchMessages = ftsManager?.getMessagesByMessageUid(messageUIds.toTypedArray())
                mainHandler.post {
                    if(!searchMessages.isNullOrEmpty()){
                        SLog.d("Teams-Log", TAG, "FTS getMessagesByUIds搜索 FTS 有结果:")
                        callback.onSuccess(searchMessages)
                    }else{
                        SLog.d("Teams-Log", TAG, "FTS getMessagesByUIds搜索 FTS 无结果:")
                        callback.onError("未找到相关消息")
                    }
                }
            } catch (e: Exception) {
                SLog.d("Teams-Log", TAG, "FTS getMessagesByUIds搜索消息异常:${e.message}")
                mainHandler.post {
                    callback.onError("未找到相关消息")
                }
            }
        }
    }

    /**
     * @方法描述：按批次根据uid查询FTS消息，并通过回调返回结果
     * @param ids 当前批次的消息uid
     * @param callback 批次查询结果回调
     */
    private fun fetchMessagesChunkForUid(ids: List<String>, callback: (Array<FTSMessage>?, Exception?) -> Unit) {
        try {
            val result = ftsManager?.getMessagesByMessageUid(ids.toTypedArray())
            callback(result, null)
        } catch (e: Exception) {
            SLog.d("Teams-Log", TAG, "FTS getMessagesByUid搜索 消息异常,当前传入消息uid集合为${GsonUtil.getInstance().objToJson(ids)}:${e.message}", true)
            callback(null, e)
        }
    }

    // 由 FTSManager 将搜索内容转换为 extraColumn6
    fun searchContentsToExtraColumn6(searchContents: Array<String>?): String? {
        if (!checkFtsPermissionAndInitialized()) {
            return null // 权限无效或未初始化时直接返回
        }
        // Runs on the caller's thread. Returns null when there is no manager or the conversion
        // throws; that exception is dropped without a log line.
        try {
            ftsManager?.let { manager ->
                return manager.searchContentsToExtraColumn6(searchContents)
            }
        } catch (_: Exception) {
        }
        return null

    }

    /**
     * @方法描述：数据一致性检测
     * @param sampleCount 抽样数量
     */
    private fun validateDataConsistency(sampleCount: Long): Boolean {
        if (!checkFtsPermissionAndInitialized()) {
            return false
        }
        try {
            ftsManager?.let { manager ->
                val isValid = manager.validateDataConsistency(sampleCount)
                return isValid
            }
        } catch (_: Exception) {
        }
        return false
    }

    /**
     * 检查FTS是否有权限并初始化成功
     * @return 有权限且初始化成功返回true，否则返回false
     */
    private fun checkFtsPermissionAndInitialized(): Boolean {
        if (!getFTSPermission()) {
            SLog.d("Teams-Log", TAG, "FTS 当前用户没有FTS全文搜索权限", true)
            return false
        }
        if (!isInitialized()) {
            SLog.d("Teams-Log", TAG, "FTS 管理器未初始化")
            return false
        }
        return true
    }
    /**
     * 方法描述:主动关闭FTS
     */
    fun closeFtsDb() {
        if (!checkFtsPermissionAndInitialized()) {
            return // 权限无效或未初始化时直接返回
        }
        try {
            val isValid = ftsManager?.closeFtsDb() ?: false
            if(isValid){
                isInitialized = false
                SLog.d("Teams-Log", TAG, "关闭 FTS 数据库成功")
            }else{
                SLog.d("Teams-Log", TAG, "关闭 FTS 数据库失败")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            SLog.d("Teams-Log", TAG, "关闭 FTS 数据库失败:${e.message}")
        }
    }
    /**
     * Gated wrapper that runs the manager's cleanup() on the worker thread. It changes neither
     * flag, so gated calls still pass afterwards until something clears isInitialized.
     */
    fun cleanUp() {
        if (!checkFtsPermissionAndInitialized()) {
            return // 权限无效或未初始化时直接返回
        }
        ThreadManager.getInstance().runOnWorkThread {
            try {
                ftsManager?.let { manager ->
                    manager.cleanup()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                SLog.d("Teams-Log", TAG, "关闭 FTS 数据库失败:${e.message}")
            }
        }

    }
    /**
     * 方法描述:删除 FTS 数据库文件
     */
    fun deleteFTSDatabaseFiles() {
        try {
            val isValid = ftsManager?.deleteFTSDatabaseFiles() ?: false
            if(isValid){
                isInitialized = false
                SLog.d("Teams-Log", TAG, "删除 FTS 数据库文件成功")
            }else{
                SLog.d("Teams-Log", TAG, "删除 FTS 数据库文件失败")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            SLog.d("Teams-Log", TAG, "删除 FTS 数据库文件失败:${e.message}")
        }
    }
    /**
     * 清理资源
     */
    fun cleanup() {
        ftsManager?.cleanup()
    }

    /**
     * 获取 sdk 源数据库文件
     * */
    private fun getOriginSdkDBFile(): File? {
        val appContext = context ?: return null
        var envAppKey = appKey
        if (envAppKey == null) {
            envAppKey = getAppEnvironment() ?: return null
        }
        val envUserId = userId ?: return null

        val currentSdkDBPath =
            "${appContext.filesDir.absolutePath}/$envAppKey/$envUserId/$DB_NAME_LIB"
        SLog.d("Teams-Log", TAG, "FTS 数据库初始化 currentSdkDBPath: $currentSdkDBPath")

        return File(currentSdkDBPath)
    }

    // 获取 FTS 日志目录路径，目录不存在时尝试创建，失败返回 null
    private fun getFTSLogFilePath(): String? {
        // 获取应用专属的外部存储files目录
        val externalFilesDir: File? = context?.getExternalFilesDir(null)

        // 构造log目录路径（在外部存储的files目录下）
        val logDir = File(externalFilesDir, "FTSLog")
        return try {
            if (logDir.exists()) {
                // 目录已存在，直接返回路径
                val path = logDir.absolutePath
                Log.i("FileCreation", "FTS File already exists: ${logDir.absolutePath}")
                return path
            } else {
                // 目录不存在，尝试创建
                val created = logDir.mkdirs()
                if (created) {
                    // 创建成功，返回路径
                    val path = logDir.absolutePath
                    Log.i("FileCreation", "FTS File created successfully: ${logDir.absolutePath}")
                    return path
                } else {
                    // 创建失败（可能没有权限或其他原因）
                    Log.e(
                        "FileCreation",
                        "FTSFailed to create file (unknown reason): ${logDir.absolutePath}"
                    )
                    return null
                }
            }
        } catch (e: Exception) {
            // 处理I/O错误（如权限不足）
            Log.e("FileCreation", "Failed to create file due to I/O error", e)
            null
        }
    }

    /**
     * Reads the same cached app key that init() stores in appKey.
     */
    private fun getAppEnvironment(): String? {
        return CacheTask.getInstance().cacheAppkey
    }

    /**
     * Returns 0 when no manager has been created yet.
     */
    fun getDatabaseVersion(): Long {
        return ftsManager?.databaseVersion ?: 0L
    }

    /**
     * Only writes a log line, posted so it is emitted on the main thread in order with the other
     * posted work.
     */
    private fun handleResultShowMsg(msg: String) {
        mainHandler.post {
            SLog.d("Teams-Log", TAG, msg, true)
        }
    }

    /**
     * Readiness has two steps: the flag must be set, and the library must report that searching is
     * possible. ftsManager is non-null whenever the flag is true, because only startInitFTS sets
     * the flag and it runs after init() assigns the manager.
     */
    fun isInitialized(): Boolean {
        if (!isInitialized) {
            return false
        }
        return ftsManager!!.canFtsSearch()
    }

    /**
     * init() calls this with 4 before the index build starts.
     */
    private fun setLogLevel(logLevel: Int) {
        ftsManager?.setLogLevel(logLevel)
    }

    /**
     * Success or failure is only logged; init() continues either way.
     */
    private fun setLogOutput(output: Int) {
        val result = ftsManager?.setLogOutput(output) ?: false
        if (result) {
            SLog.d("Teams-Log", TAG,"FTS设置 FTS 日志输出方式成功")
        } else {
            SLog.d("Teams-Log", TAG,"FTS设置 FTS 日志输出方式失败")
        }
    }

    /**
     * @param callback 异步回调，返回对齐结果（true=成功，false=失败）
     *
     * FTS 全文索引跨库消息数据对齐
     */
    private fun alignCrossDatabase(callback: (Boolean) -> Unit) {
        // 前置校验：权限与初始化状态
        val hasPermission = checkFtsPermissionAndInitialized()
        if (!hasPermission) {
            callback(false)
            return
        }

        // 并发控制
        if (!isAligning.compareAndSet(false, true)) {
            SLog.d("Teams-Log", TAG, "FTS 正在进行对齐操作")
            callback(false)
            return
        }

        ThreadManager.getInstance().runOnWorkThread {
            try {
                val managerResult = try {
                    ftsManager?.alignCrossDatabase() ?: false
                } catch (e: Exception) {
                    SLog.d("Teams-Log", TAG, "FTS 对齐操作异常:${e.message}", true)
                    false
                }
                if (managerResult) {
                    callback(true)
                    SLog.d("Teams-Log", TAG,"FTS 对齐操作成功")
                } else {
                    callback(false)
                    SLog.d("Teams-Log", TAG,"FTS 对齐操作失败")
                }
            }finally {
                isAligning.set(false)
            }
        }
    }

    /**
     * Asks the manager to write log files with the given prefix into the directory; the outcome is
     * only logged.
     */
    private fun enableFileLogging(logDirectory: String, logFilePrefix: String) {
        val result = ftsManager?.enableFileLogging(logDirectory, logFilePrefix) ?: false
        if (result) {
            SLog.d("Teams-Log", TAG,"FTS启用 FTS 日志文件输出成功")
        } else {
            SLog.d("Teams-Log", TAG,"FTS启用 FTS 日志文件输出失败")
        }
    }

    /**
     * 供 Java 调用的跨库对齐入口
     */
    fun alignCrossDatabase(callback: Consumer<Boolean>) {
        alignCrossDatabase(callback::accept)
    }

    interface SearchMessagesCallback {
        fun onSuccess(messageIds: LongArray)
        fun onError(error: String)
    }

    interface SearchMessagesListCallback {
        fun onSuccess(messageIds: Array<Map<String, String>>)
        fun onError(error: String)
    }

    /**
     * onSuccess is called only with a non-empty list, on the main thread. Validation failures
     * reach onError on the caller's thread.
     */
    interface ConversationSearchMessagesCallback {
        fun onSuccess(conversations: List<Map<String, String>>?)
        fun onError(error: String)
    }

    /**
     * Used by the message searches and the id and uid lookups. onSuccess is called only with a
     * non-empty array, on the main thread.
     */
    interface SearchFTSMessagesCallback {
        fun onSuccess(ftsMessages: Array<FTSMessage>?)
        fun onError(error: String)
    }

}
