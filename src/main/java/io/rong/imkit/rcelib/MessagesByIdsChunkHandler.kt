/*
 * Handles the reply for one chunk of a search by numeric message ids. It adds that chunk's
 * messages or exception to lists shared by every chunk of the same search, and counts finished
 * chunks in a shared counter. The handler that makes the count equal chunks.size reports once on
 * the main thread. Messages take priority over errors, so a search where some chunks failed still
 * succeeds if any chunk returned rows.
 */
package io.rong.imkit.rcelib

import cn.rongcloud.common.util.log.SLog
import cn.rongcloud.utils.GsonUtil

import com.brivario.SKDB2.FTSMessage

import java.util.concurrent.atomic.AtomicInteger

/**
 * allMessages, errors, completedChunks and chunks must be the same instances for every chunk of
 * one search, or the count never matches and the callback never fires.
 */
private class MessagesByIdsChunkHandler(
    private val chunk: List<Long>,
    private val helper: FTSManagerHelper,
    private val allMessages: ArrayList<FTSMessage>,
    private val errors: MutableList<Exception>,
    private val completedChunks: AtomicInteger,
    private val chunks: List<List<Long>>,
    private val callback: FTSManagerHelper.SearchFTSMessagesCallback,
) : Function2<Array<FTSMessage>?, Exception?, Unit> {
    override fun invoke(result: Array<FTSMessage>?, error: Exception?) {
        SLog.d("Teams-Log", "FTSManagerHelper", "FTS chunk size: ${chunk.size}, result size: ${result?.size}, error: $error")

        // helper.lock is taken by every chunk handler, so list additions and the completion check
        // run as one step against other chunks.
        synchronized(helper.lock) {
            // A null result with no error adds nothing but is still counted below, so the search
            // can still finish.
            if (error == null && result != null) {

                // 如果当前chunk任务正常拿到数据，添加到总结果列表
                allMessages.addAll(result)
            } else {
                if (error != null) {

                    //如果当前chunk任务有异常，添加至异常收集器
                    errors.add(error)
                }
            }
            // 更新已完成任务数
            val done = completedChunks.incrementAndGet()

            // 如果任务数正确，进入结果获取流程
            if (done == chunks.size) {
                // Example: with 3 chunks, where one fails and two return messages, done hits 3 on
                // the last reply and onSuccess gets the two chunks' messages; the error is
                // dropped.
                helper.mainHandler.post {
                    when {
                        // allMessages 不为空，说明有正常结果，返回正常结果
                        allMessages.isNotEmpty() -> {
                            SLog.d("Teams-Log", "FTSManagerHelper", "FTS最终 allMessages 总数: ${allMessages.size}")
                            SLog.d("Teams-Log", "FTSManagerHelper", "FTS getMessagesByIds搜索 FTS 有结果:${GsonUtil.getInstance().objToJson(allMessages)}")
                            SLog.d("Teams-Log", "FTSManagerHelper",
                                "FTS getMessagesByIds搜索 FTS 有结果,搜索结束:${System.currentTimeMillis()}")
                            callback.onSuccess(allMessages.toTypedArray())
                        }
                        // erros 不为空，说明chunk任务中有异常，往外层抛出异常错误
                        errors.isNotEmpty() -> {
                            // Only the first collected exception is reported; any others are
                            // discarded.
                            val errorMessage = errors.first().toString()
                            callback.onError(errorMessage)
                            SLog.d("Teams-Log", "FTSManagerHelper", "FTS getMessagesByIds搜索 消息异常:${errorMessage}")
                        }
                        // 若都不是说明，未搜索到结果，返回未找到消息的提醒
                        else -> {
                            // Reached when every chunk returned an empty array, or null without an
                            // exception.
                            SLog.d("Teams-Log", "FTSManagerHelper", "FTS getMessagesByIds搜索 FTS 无结果:")
                            callback.onError("未找到相关消息")
                        }
                    }
                }
            }
        }
    }
}
