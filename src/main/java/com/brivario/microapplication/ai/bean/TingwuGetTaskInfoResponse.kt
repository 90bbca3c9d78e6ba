package com.brivario.microapplication.ai.bean

/**
 * 获取任务信息响应结构
 */
data class TingwuGetTaskInfoResponse(
    val RequestId: String? = null,
    val Code: String? = null,
    val Message: String? = null,
    val Data: TingwuTaskData? = null
)
