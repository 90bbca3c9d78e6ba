package com.elnerel.sase.http

/**
 * Outcome of an SDK request: the parsed response, or an error code (an ErrorEnum code or the HTTP
 * status) with its message.
 */
sealed class ApiResult<out T> {
    data class Success<out T>(val data: T) : ApiResult<T>()
    data class Failure(val code: Int, val msg: String) : ApiResult<Nothing>()
}
