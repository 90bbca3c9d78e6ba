package com.brivario.microapplication.ai.bean

/**
 * 具体分析类型的输出结构
 */
data class TingwuTaskResult(
    val Transcription: String? = null,          // 音视频转写
    val AutoChapters: String? = null,           // 智能章节
    val MeetingAssistance: String? = null,      // 会议助手
    val Summarization: String? = null,          // 通用摘要
    val Translation: String? = null,            // 翻译
    val PptExtraction: String? = null,          // PPT提取
    val TextPolish: String? = null,             // 口语书面化
    val CustomPrompt: String? = null,            // 自定义内容总结
    val ServiceInspection: String? = null,       // 服务质检
    val IdentityRecognition: String? = null,     // 身份识别
    val ContentExtraction : String? = null,      // 重点内容 提取
)
