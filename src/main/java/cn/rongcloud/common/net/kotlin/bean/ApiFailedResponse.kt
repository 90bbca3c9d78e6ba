/*
 * Failure result that copies its error code and message into the base code and msg.
 */
package cn.rongcloud.common.net.kotlin.bean

import cn.rongcloud.common.net.client.ErrorCodeResult

data class ApiFailedResponse<T>(
    val errorCode: Int?,
    val errorMsg: String?,
    val errorCodeResult: ErrorCodeResult? = null
) : ApiResponse<T>(
    code = errorCode,
    msg = errorMsg
)
