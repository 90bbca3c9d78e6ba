package com.brivario.microapplication.ai.bean

/**
 * 任务数据对象
 */
data class TingwuTaskData(
    val TaskId: String? = null,         // 任务ID
    val TaskKey: String? = null,        // 任务Key
    val TaskStatus: String? = null,     // 任务状态
    val OutputMp3Path: String? = null,  // MP3 输出路径
    val OutputMp4Path: String? = null,  // MP4 输出路径
    val OutputThumbnailPath: String? = null, // 封面图路径
    val OutputSpectrumPath: String? = null,  // 音频声纹图路径
    val ErrorCode: String? = null,      // 错误码
    val ErrorMessage: String? = null,   // 错误信息
    val Result: TingwuTaskResult? = null // 任务结果
)
