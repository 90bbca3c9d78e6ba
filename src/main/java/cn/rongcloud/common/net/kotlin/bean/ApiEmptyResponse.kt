/*
 * Marks a call that returned no code or no usable payload.
 */
package cn.rongcloud.common.net.kotlin.bean

class ApiEmptyResponse<T> : ApiResponse<T>()
