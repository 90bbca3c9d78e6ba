/*
 * Appends timestamped lines to a log file in dirPath on one background thread, and rotates the
 * file once it grows past maxFileSize. log takes the timestamp on the caller's thread and then
 * queues the write. Because the executor has a single thread, entries are written in call order
 * and rotation never overlaps an append. shutdown stops the queue and waits briefly for pending
 * writes.
 */
package com.elnerel.sase.tool

import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * 文件日志工具类
 * 将日志信息写入文件
 *
 * 特性：
 * - 异步写入日志文件
 * - 日志轮转（默认保留三个备份文件，每个最多15MB）
 */
class FileLogger(
    private val dirPath: String,
    private val baseFileName: String = "manager.log",
    private val maxFileSize: Long = 15 * 1024 * 1024, // 单文件最大15MB
    private val maxBackupFiles: Int = 3               // 最多三个备份文件
) {
    // 日志写入线程池
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * SimpleDateFormat is not thread-safe and log can be called from any thread, so every format
     * call locks on sdf.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())

    init {
        // 初始化日志目录
        val dir = File(dirPath)
        if (!dir.exists()) {
            // The result of mkdirs is ignored. If the directory cannot be created, each later
            // write fails with an IOException that the write task prints.
            dir.mkdirs()
        }
    }

    private fun getLogFile(index: Int = 0): File {
        // Index 0 is the live file, and backups append ".N", as in manager.log.1.
        return File(dirPath, if (index == 0) baseFileName else "$baseFileName.$index")
    }

    /**
     * 记录日志
     */
    fun log(msg: String) {
        val logEntry = "[time]:${synchronized(sdf) { sdf.format(System.currentTimeMillis()) }} - [msg]:$msg\n"
        executor.execute {
            try {
                // Rotation is checked before each append, so the live file can pass the limit by
                // one entry before it is moved.
                rotateIfNeeded()
                FileWriter(getLogFile(), true).use { writer ->
                    writer.append(logEntry)
                    writer.flush()
                }
            } catch (e: IOException) {
                System.err.println("Error writing to log file: ${e.message}")
                e.printStackTrace()
            }
        }
    }

    /**
     * 检查并轮转日志文件
     */
    private fun rotateIfNeeded() {
        val currentFile = getLogFile()
        if (currentFile.exists() && currentFile.length() > maxFileSize) {
            // 删除最老的日志文件
            val oldestFile = getLogFile(maxBackupFiles)
            if (oldestFile.exists()) {
                oldestFile.delete()
            }

            // 重命名现有日志文件
            for (i in maxBackupFiles - 1 downTo 0) {
                val src = getLogFile(i)
                if (src.exists()) {
                    val dst = getLogFile(i + 1)
                    if (!src.renameTo(dst)) {
                        System.err.println("Failed to rename log file from ${src.name} to ${dst.name}")
                    }
                }
            }
        }
    }

    /**
     * 关闭日志器
     */
    fun shutdown() {
        executor.shutdown()
        try {
            // Tasks already queued still run during the five-second wait. Any log call made after
            // shutdown is rejected by the executor.
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow()
            }
        } catch (e: InterruptedException) {
            executor.shutdownNow()
            Thread.currentThread().interrupt()
        }
    }

}
